// Stand-in for the vendor web API (a host): an HTTP server on 127.0.0.1 that keeps accounts and device registrations in memory, answers the app's form-encoded actions and serves a firmware zip it builds.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
    /** The system property the app's network.ApiClient reads its base URL from. */
    public static final String BASE_URL_PROPERTY = "capsule360.api.baseUrl";

    /** email → the register form's fields (name, surname, email, password, country, language, platform). */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** device address (as the app sends it) → the registerDevice form's fields. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** The setUserAndDevice reports, in arrival order. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** product ("capsule", "sliderv2") → the firmware version offered, e.g. 117 for 1.17. */
    public final Map<String, Integer> firmwareVersions = new ConcurrentHashMap<>();

    private final HttpServer server;
    public final String baseUrl;
    private final Gson gson = new Gson();

    private ApiServer() throws IOException {
        firmwareVersions.put("capsule", 117);
        firmwareVersions.put("sliderv2", 201);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts a server on a free port and points the app at it. */
    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.server.start();
            System.setProperty(BASE_URL_PROPERTY, s.baseUrl);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops answering; the app's base URL stays pointed here, so its requests now fail. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/firmware/") && path.endsWith(".zip")) {
                send(ex, 200, "application/zip", firmwareZip(path.substring(10, path.length() - 4)));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !"/".equals(path)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
            Object answer = answer(form);
            if (answer == null) {
                send(ex, 400, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Object answer(Map<String, String> f) {
        String action = String.valueOf(f.get("action"));
        switch (action) {
            case "login": {
                Map<String, String> account = accounts.get(lower(f.get("email")));
                if (account == null) return response(0, "Email is not registered", null);
                if (!account.get("password").equals(f.get("password"))) return response(0, "Password is wrong", null);
                return response(1, "Welcome " + account.get("name"), null);
            }
            case "register": {
                if (empty(f.get("name"))) return response(0, "Name is required", null);
                if (empty(f.get("surname"))) return response(0, "Surname is required", null);
                if (empty(f.get("email")) || !f.get("email").contains("@")) return response(0, "Email is not valid", null);
                if (empty(f.get("password"))) return response(0, "Password is required", null);
                synchronized (accounts) {
                    if (accounts.containsKey(lower(f.get("email")))) return response(0, "Email is already registered", null);
                    accounts.put(lower(f.get("email")), f);
                }
                return response(1, "Registration successful", null);
            }
            case "checkDevice": {
                Map<String, String> device = devices.get(String.valueOf(f.get("address")));
                if (device == null) return response(3, "Device is not registered", null);
                return response(1, "Device is registered", device.get("email"));
            }
            case "registerDevice":
                if (empty(f.get("address")) || !accounts.containsKey(lower(f.get("email")))) return response(0, "Unknown user", null);
                devices.put(f.get("address"), f);
                return response(1, "Device registered", f.get("email"));
            case "setUserAndDevice":
                reports.add(f);
                return firmware(1, null, null);
            case "checkFirmware": {
                Integer version = firmwareVersions.get(String.valueOf(f.get("product")));
                if (version == null) return firmware(0, null, null);
                return firmware(1, version, baseUrl + "firmware/" + f.get("product") + ".zip");
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> response(int id, String message, String data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responseId", id);
        m.put("responseString", message);
        m.put("responseData", data);
        return m;
    }

    private static Map<String, Object> firmware(int id, Integer version, String url) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("responseId", id);
        m.put("newVersion", version);
        m.put("description", version == null ? null : "Firmware " + version / 100 + "." + String.format("%02d", version % 100));
        m.put("downloadZipURL", url);
        return m;
    }

    /** A DFU package: manifest.json naming the application image and its init packet (whose text ends in the image size). */
    public static byte[] firmwareZip(String product) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"" + product + ".bin\",\"dat_file\":\"" + product + ".dat\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] image = firmwareImage(product);
            zip.putNextEntry(entry(product + ".dat"));
            zip.write((product + " image " + image.length).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry(product + ".bin"));
            zip.write(image);
        }
        return bytes.toByteArray();
    }

    /** The application image in the product's zip. */
    public static byte[] firmwareImage(String product) {
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31 + product.hashCode());
        return image;
    }

    /** Entries carry a fixed time, so the same product always gives the same bytes. */
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1700000000000L);
        return e;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }
}
