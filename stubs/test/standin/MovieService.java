package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the movie service's device API ("DeviceService.svc", HTTPS) and for the files it
 * links to (posters, packshots, trailers, language packs and movie files, HTTP on localhost). Only
 * the endpoints that the app calls are here. The catalogue comes from stubs/catalogue.json; it
 * starts with no accounts, vouchers or purchases: its callers add those.
 */
public final class MovieService {

    public static final String MASTER_API_KEY = "MASTER-KEY-0001";
    private static final String FILES = "http://localhost/files/";

    private static final List<String> territories = new ArrayList<>();
    private static final Map<Integer, JSONObject> movies = new LinkedHashMap<>();

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Integer> vouchers = new HashMap<>();
    private static final Map<String, Integer> downloadCodes = new HashMap<>();
    private static final Map<String, Integer> licenceCodes = new HashMap<>();
    private static final Map<String, Path> languagePacks = new HashMap<>();
    private static volatile int chunkDelayMillis;

    static {
        try {
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
            JSONArray list = catalogue.getJSONArray("territories");
            for (int i = 0; i < list.length(); i++) {
                territories.add(list.getString(i));
            }
            list = catalogue.getJSONArray("movies");
            for (int i = 0; i < list.length(); i++) {
                movies.put(list.getJSONObject(i).getInt("Id"), list.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        reset();
    }

    private MovieService() {
    }

    static class Account {
        String password;
        String temporaryPassword;
        int credits;
        final Map<Integer, int[]> redeemed = new LinkedHashMap<>();
    }

    static class Session {
        final String email;
        String nonce = UUID.randomUUID().toString();

        Session(String email) {
            this.email = email;
        }
    }

    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        vouchers.clear();
        downloadCodes.clear();
        licenceCodes.clear();
        languagePacks.clear();
        languagePacks.put("EN", Paths.get("src/main/assets/en.json"));
        chunkDelayMillis = 0;
    }

    public static String regionalKey(String territory) {
        return "REGION-" + territory;
    }

    public static synchronized void addAccount(String email, String password) {
        Account account = new Account();
        account.password = password;
        accounts.put(email, account);
    }

    /** A purchase made elsewhere: the account owns the movie, with its licences. */
    public static synchronized void addRedeemedMovie(String email, int movieId, int remainingLicences) {
        accounts.get(email).redeemed.put(movieId, new int[] {0, remainingLicences});
    }

    public static synchronized void addVoucher(String code, int credits) {
        vouchers.put(code, credits);
    }

    public static synchronized String temporaryPassword(String email) {
        return accounts.get(email).temporaryPassword;
    }

    public static synchronized String password(String email) {
        return accounts.get(email).password;
    }

    public static synchronized int credits(String email) {
        return accounts.get(email).credits;
    }

    public static synchronized int timesDownloaded(String email, int movieId) {
        return accounts.get(email).redeemed.get(movieId)[0];
    }

    /** A language pack file served for that language, in the UTF-16BE JSON form the app reads. */
    public static synchronized void setLanguagePack(String language, Path file) {
        languagePacks.put(language, file);
    }

    /** Paces movie files: a pause after each 64 KiB sent. */
    public static void setChunkDelayMillis(int millis) {
        chunkDelayMillis = millis;
    }

    static void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/DeviceService.svc/";
        JSONObject reply;
        if (!path.startsWith(prefix)) {
            StandIns.reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            synchronized (MovieService.class) {
                reply = call(path.substring(prefix.length()), StandIns.query(exchange));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (reply == null) {
            StandIns.reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        try {
            body = (reply.has("ResponseCode") ? reply : reply.put("ResponseCode", 0)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        StandIns.reply(exchange, 200, "application/json", body);
    }

    private static JSONObject code(int responseCode) throws Exception {
        return new JSONObject().put("ResponseCode", responseCode).put("ErrorMessage", "Error " + responseCode);
    }

    private static JSONObject call(String endpoint, Map<String, String> q) throws Exception {
        if (endpoint.equals("GetAPIKey")) {
            if (!MASTER_API_KEY.equals(q.get("MasterApiKey"))) {
                return code(1);
            }
            String territory = String.valueOf(q.get("Territory")).toUpperCase();
            return territories.contains(territory) ? new JSONObject().put("ApiKey", regionalKey(territory)) : code(28);
        }
        String key = String.valueOf(q.get("ApiKey"));
        if (!key.startsWith("REGION-") || !territories.contains(key.substring(7))) {
            return code(1);
        }
        switch (endpoint) {
            case "RequestSpecificWordingContentL":
                return languagePacks.containsKey(q.get("AppLanguage"))
                        ? new JSONObject().put("Content", FILES + "pack_" + q.get("AppLanguage") + ".json") : code(29);
            case "RequestMovieListL":
                return movieList();
            case "RequestMovieMetadataL":
                return metadata(Integer.parseInt(q.get("MovieId")));
            case "Login":
                return login(q.get("Email"), q.get("Password"));
            case "ForgottenPassword": {
                Account account = accounts.get(q.get("Email"));
                if (account == null) {
                    return code(10);
                }
                account.temporaryPassword = "T" + UUID.randomUUID().toString().substring(0, 8);
                return new JSONObject();
            }
            default:
                return sessionCall(endpoint, q);
        }
    }

    private static JSONObject movieList() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject movie : movies.values()) {
            list.put(new JSONObject().put("Id", movie.getInt("Id")).put("Title", movie.getString("Title"))
                    .put("ThumbnailURL", FILES + "poster" + movie.getInt("Id") + ".png")
                    .put("IsAvailable", movie.getBoolean("IsAvailable")));
        }
        return new JSONObject().put("Movies", list).put("LastUpdated", "2014-01-01T00:00:00");
    }

    private static JSONObject metadata(int movieId) throws Exception {
        JSONObject movie = movies.get(movieId);
        if (movie == null) {
            return code(20);
        }
        JSONArray packshots = new JSONArray()
                .put(new JSONObject().put("PackshotType", "Thumbnail").put("PackshotURL", FILES + "poster" + movieId + ".png").put("Width", 60).put("Height", 90))
                .put(new JSONObject().put("PackshotType", "Large").put("PackshotURL", FILES + "packshot" + movieId + ".png").put("Width", 120).put("Height", 180));
        JSONArray cast = new JSONArray();
        JSONArray names = movie.getJSONArray("Cast");
        for (int i = 0; i < names.length(); i++) {
            cast.put(new JSONObject().put("Name", names.getString(i)));
        }
        JSONArray crew = new JSONArray()
                .put(new JSONObject().put("Name", "Sam Cole").put("Role", "Producer"))
                .put(new JSONObject().put("Name", movie.getString("Director")).put("Role", "Director"));
        return new JSONObject().put("Title", movie.getString("Title")).put("Trailer", FILES + "trailer" + movieId + ".mp4")
                .put("Packshots", packshots).put("Rating", movie.getString("Rating")).put("Synopsis", movie.getString("Synopsis"))
                .put("Year", movie.getInt("Year")).put("Duration", movie.getString("Duration")).put("CastMembers", cast)
                .put("CrewMembers", crew).put("Copyright", movie.getString("Copyright"))
                .put("TotalBytes", movie.getLong("TotalBytes")).put("LastUpdated", "2014-01-01T00:00:00");
    }

    private static JSONObject login(String email, String password) throws Exception {
        Account account = accounts.get(email);
        if (account == null) {
            return code(10);
        }
        int responseCode;
        if (password != null && password.equals(account.temporaryPassword)) {
            responseCode = 21;
        } else if (password != null && password.equals(account.password)) {
            responseCode = 0;
        } else {
            return code(9);
        }
        String sessionId = UUID.randomUUID().toString();
        Session session = new Session(email);
        sessions.put(sessionId, session);
        return new JSONObject().put("ResponseCode", responseCode).put("AvailableDownloads", account.credits)
                .put("SessionId", sessionId).put("Nonce", session.nonce);
    }

    /** The calls of a logged-in session: each needs the session's current nonce and gets a new one. */
    private static JSONObject sessionCall(String endpoint, Map<String, String> q) throws Exception {
        Session session = sessions.get(q.get("SessionId"));
        if (session == null) {
            return code(12);
        }
        if (!session.nonce.equals(q.get("Nonce"))) {
            return code(11);
        }
        Account account = accounts.get(session.email);
        JSONObject reply = new JSONObject();
        switch (endpoint) {
            case "ChangeTemporaryPassword":
            case "ChangePassword": {
                String newPassword = q.get("NewPassword");
                if (newPassword == null || !newPassword.equals(q.get("ConfirmNewPassword"))) {
                    return code(3);
                }
                if (endpoint.equals("ChangePassword")) {
                    if (!account.password.equals(q.get("OldPassword"))) {
                        return code(9);
                    }
                    if (newPassword.equals(account.password)) {
                        return code(23);
                    }
                }
                account.password = newPassword;
                account.temporaryPassword = null;
                break;
            }
            case "RedeemVoucherCode": {
                Integer credits = vouchers.remove(q.get("VoucherCode"));
                if (credits == null) {
                    return code(14);
                }
                account.credits += credits;
                reply.put("AvailableDownloads", account.credits);
                break;
            }
            case "GetDownloadCredits":
                reply.put("AvailableDownloads", account.credits);
                break;
            case "RequestDownloadedMovies": {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, int[]> owned : account.redeemed.entrySet()) {
                    list.put(new JSONObject().put("Id", owned.getKey()).put("Title", movies.get(owned.getKey()).getString("Title"))
                            .put("NumberOfTimesDownloaded", owned.getValue()[0])
                            .put("NumberOfRemainingLicenses", owned.getValue()[1])
                            .put("LastDownloaded", owned.getValue()[0] == 0 ? "" : "2014-01-02T00:00:00"));
                }
                reply.put("Movies", list);
                break;
            }
            case "GetOneTimeDownloadRequestCode":
            case "GetOneTimeLicenseRequestCode": {
                int movieId = Integer.parseInt(q.get("MovieId"));
                if (!account.redeemed.containsKey(movieId)) {
                    return code(20);
                }
                String requestCode = UUID.randomUUID().toString().substring(0, 12);
                (endpoint.startsWith("GetOneTimeDownload") ? downloadCodes : licenceCodes).put(requestCode, movieId);
                reply.put("RequestCode", requestCode);
                break;
            }
            case "GetMovieLink": {
                Integer movieId = downloadCodes.remove(q.get("DownloadRequestCode"));
                if (movieId == null) {
                    return code(13);
                }
                reply.put("Url", FILES + "movie" + movieId + ".pmv");
                break;
            }
            case "ReportMovieDownloaded": {
                int[] counts = account.redeemed.get(Integer.parseInt(q.get("MovieId")));
                if (counts == null) {
                    return code(20);
                }
                counts[0]++;
                break;
            }
            case "GetLicenseUrl": {
                Integer movieId = licenceCodes.remove(q.get("LicenseRequestCode"));
                if (movieId == null) {
                    return code(13);
                }
                reply.put("Url", "http://licensing.example/licence?content=movie" + movieId + "&key=" + UUID.randomUUID()
                        + "&owner=" + session.email.replace("@", "%40") + "&note=stand+in");
                break;
            }
            default:
                return null;
        }
        session.nonce = UUID.randomUUID().toString();
        return reply.put("Nonce", session.nonce);
    }

    /** Files on localhost: posters and packshots from stubs/files, packs, trailers and movies. */
    static void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/files/", "");
        byte[] body;
        Path pack;
        synchronized (MovieService.class) {
            pack = name.startsWith("pack_") ? languagePacks.get(name.substring(5).replace(".json", "")) : null;
        }
        if (name.matches("movie\\d+\\.pmv") && movies.containsKey(Integer.parseInt(name.replaceAll("\\D", "")))) {
            sendMovie(exchange, Integer.parseInt(name.replaceAll("\\D", "")));
            return;
        } else if (pack != null) {
            body = Files.readAllBytes(pack);
        } else if (name.matches("trailer\\d+\\.mp4")) {
            // Trailers come back as a short text body naming the file, not the video data that a
            // real .mp4 would hold.
            body = ("trailer " + name).getBytes(StandardCharsets.UTF_8);
        } else if (name.matches("(poster|packshot)\\d+\\.png") && Files.exists(Paths.get("stubs/files", name))) {
            body = Files.readAllBytes(Paths.get("stubs/files", name));
        } else {
            StandIns.reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandIns.reply(exchange, 200, "application/octet-stream", body);
    }

    /** Byte i of movie m's file is (m + i) % 251; a "Range: bytes=N-" request gets the rest from N. */
    private static void sendMovie(HttpExchange exchange, int movieId) throws IOException {
        long total;
        try {
            total = movies.get(movieId).getLong("TotalBytes");
        } catch (Exception e) {
            throw new IOException(e);
        }
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form "bytes=N-" is honoured; any other Range, such as "bytes=N-M",
        // is ignored and the whole file goes out with 200, where an HTTP server that honours
        // ranges would send just that span with 206.
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, total - from);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long pos = from; pos < total; ) {
                int n = (int) Math.min(chunk.length, total - pos);
                for (int i = 0; i < n; i++) {
                    chunk[i] = (byte) ((movieId + pos + i) % 251);
                }
                out.write(chunk, 0, n);
                out.flush();
                pos += n;
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
