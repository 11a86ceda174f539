package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the IP location service (geo.location.example/api/mylocation). It checks the
 * request's SHA-512 hash of username + timestamp + password, the account the app's
 * LocationRequest names, and answers the country that its caller set for the caller's address.
 */
public final class LocationService {

    private static final String USERNAME = "YOUR_USERNAME";
    private static final String PASSWORD = "YOUR_PASSWORD";
    private static final Map<String, String> countries = new ConcurrentHashMap<>();

    private LocationService() {
    }

    /** The country code answered to requests from this address, such as "127.0.0.1". */
    public static void setCountry(String address, String countryCode) {
        countries.put(address, countryCode);
    }

    static void reset() {
        countries.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandIns.query(exchange);
        String timestamp = q.getOrDefault("timestamp", "");
        if (!exchange.getRequestURI().getPath().equals("/api/mylocation") || !USERNAME.equals(q.get("username"))
                || !sha512(USERNAME + timestamp + PASSWORD).equals(q.get("hash"))) {
            StandIns.reply(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        String country = countries.getOrDefault(address, "-");
        JSONObject body = new JSONObject();
        try {
            body.put("countryShort", country);
            body.put("countryLong", country);
        } catch (Exception e) {
            throw new IOException(e);
        }
        StandIns.reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha512(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
