package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the DRM licence server (licensing.example/RightsManager.asmx). It always refuses:
 * every licence challenge gets a SOAP fault with HTTP 500.
 */
public final class LicenceServer {

    private LicenceServer() {
    }

    static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String fault = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>Licence refused</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        StandIns.reply(exchange, 500, "text/xml; charset=utf-8", fault.getBytes(StandardCharsets.UTF_8));
    }
}
