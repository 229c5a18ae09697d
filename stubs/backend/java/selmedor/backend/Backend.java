// Part of the replacement backend that stands in for the app's server, which can't be had:
// the HTTP plumbing (JDK com.sun.net.httpserver), the app's AES request/answer encryption,
// multipart uploads and the images it serves itself. The shop's state and endpoints are in Shop.
package selmedor.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {
    static final String KEY = "S3lm3d0rShopKeyForApiRequest2026";
    static final String IV = "S3lm3d0rIvVec016";

    private final HttpServer server;
    private final ExecutorService pool;
    private final File imgDir;
    /** Uploaded files, by the path they are served under ("/uploads/..."). */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> uploadTypes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> lastRequests = new ConcurrentHashMap<>();
    /** The shop: all state and every encrypted endpoint. Tests may read it. */
    public final Shop shop;

    private Backend(int port, File dataFile) throws IOException {
        shop = new Shop(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        imgDir = new File(dataFile.getAbsoluteFile().getParentFile(), "img");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        // Started from a daemon thread, so the dispatcher thread is a daemon too: a test that
        // never calls stop() doesn't keep its JVM alive (main() keeps running by itself).
        Thread starter = new Thread(server::start, "backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server on the port (0 = a free one), loading the data file named by the
     *  system property backend.data, else stubs/backend/data.json under the working directory. */
    public static Backend start(int port) {
        try {
            return new Backend(port, new File(System.getProperty("backend.data", "stubs/backend/data.json")));
        } catch (IOException e) {
            throw new RuntimeException("backend start failed: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code "sent" to this phone (any type), or null. */
    public String lastSmsCode(String phone) { return shop.lastSmsCode(phone); }

    /** The decrypted body of the last request to this endpoint path, or null. */
    public JsonObject lastRequest(String path) { return lastRequests.get(path); }

    /** What appUpdate answers as the newest version (the app's own versionCode is 1). */
    public void setNewestVersion(int versionCode, String url, boolean coerce) { shop.setNewestVersion(versionCode, url, coerce); }

    /** Payment provider's notify stand-in: marks an unpaid order paid (payType 1 Alipay, 2 WeChat). */
    public boolean markPaid(String sn, int payType) { return shop.markPaid(sn, payType); }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend on " + b.base());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = path(ex.getRequestURI().toString());
            // Image URLs are built on the Host the request came to when it is an address this
            // machine can reach (the app's own host names don't resolve here), else on base().
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = host != null && host.matches("(localhost|[0-9.]+|\\[[0-9a-fA-F:.]+\\])(:\\d+)?") ? "http://" + host : base();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/img/") || path.startsWith("/uploads/")) {
                serveFile(ex, path);
            } else if (path.equals("/tmpFlag.php")) {
                // The maker's licence switch: always refused (1 would let the splash continue).
                send(ex, 200, "application/json", "{\"code\":0}");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
            } else if (path.equals("/api/v1/uploads")) {
                send(ex, 200, "application/json", upload(ex, body, origin));
            } else if (!Shop.handles(path)) {
                send(ex, 404, "text/plain", "no such endpoint: " + path);
            } else {
                JsonObject req;
                try {
                    req = Shop.GSON.fromJson(decrypt(new String(body, StandardCharsets.UTF_8)), JsonObject.class);
                    if (req == null) req = new JsonObject();
                } catch (Exception e) {
                    send(ex, 400, "text/plain", "body is not an encrypted JSON object");
                    return;
                }
                lastRequests.put(path, req);
                JsonElement answer = Shop.absolute(shop.call(path, req), origin);
                if (path.equals("/api/v1/aliPayApp")) {
                    // RAW: the Alipay order string as it is, not encrypted.
                    send(ex, 200, "text/plain", answer.isJsonPrimitive() ? answer.getAsString() : answer.toString());
                } else {
                    send(ex, 200, "text/plain", encrypt(answer.toString()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The request's path only (the host the app names is ignored), with "//" collapsed. */
    static String path(String uri) {
        int q = uri.indexOf('?');
        if (q >= 0) uri = uri.substring(0, q);
        if (uri.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) {
            int slash = uri.indexOf('/', uri.indexOf("://") + 3);
            uri = slash < 0 ? "/" : uri.substring(slash);
        }
        return ("/" + uri).replaceAll("/+", "/");
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = null;
        String type = "image/png";
        if (path.startsWith("/uploads/")) {
            data = uploads.get(path);
            type = uploadTypes.getOrDefault(path, "application/octet-stream");
        } else {
            String name = path.substring(5);
            File f = new File(imgDir, name);
            if (name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") && f.isFile()) {
                data = Files.readAllBytes(f.toPath());
                if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** multipart/form-data with a "file" part and a "filePath" part; answers plain JSON. */
    private String upload(HttpExchange ex, byte[] body, String origin) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) return "{\"code\":1}";
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        String fileName = "", fileType = "application/octet-stream", folder = "upload";
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int cs = headEnd + 4, ce = next - 2; // content ends before the CRLF preceding the delimiter
            byte[] content = new byte[Math.max(0, ce - cs)];
            System.arraycopy(body, cs, content, 0, content.length);
            String name = headerParam(head, "name");
            if ("file".equals(name)) {
                file = content;
                fileName = headerParam(head, "filename");
                for (String line : head.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) fileType = line.substring(13).trim();
            } else if ("filePath".equals(name)) {
                folder = new String(content, StandardCharsets.UTF_8).trim().replaceAll("[^A-Za-z0-9_-]", "");
                if (folder.isEmpty()) folder = "upload";
            }
            pos = next;
        }
        if (file == null || file.length == 0) return "{\"code\":1}";
        String ext = fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
        String url = "/uploads/" + folder + "/" + UUID.randomUUID().toString().replace("-", "") + ext.toLowerCase();
        uploads.put(url, file);
        if (file.length > 3 && (file[0] & 0xff) == 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G') fileType = "image/png";
        else if (file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8) fileType = "image/jpeg";
        uploadTypes.put(url, fileType);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("real_url", origin + url);
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.add("data", data);
        return o.toString();
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    // ---------------------------------------------------------------- crypto (as utils/Aes + HumaUtils)

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** AES then Base64 (one line; Android's decoder takes it). */
    public static String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 as Android's flag 0 writes it (lines of 76 with \n) or one line, then AES. */
    public static String decrypt(String b64) throws Exception {
        byte[] raw = Base64.getMimeDecoder().decode(b64.trim());
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(raw), StandardCharsets.UTF_8);
    }
}
