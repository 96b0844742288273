/*
 * Stand-in for Tumblr's OAuth and API servers, which can't be reached here. It runs in-process on
 * free loopback ports; the JVM's http and https proxy settings point the app's requests at it, and it
 * routes them by the host of the absolute URI (or the Host header). Like the real servers, the OAuth
 * and API hosts answer only over TLS (a certificate made for this run by keytool, which the JVM
 * trusts) and redirect plain HTTP there. One user, whose dashboard is posts.json beside this file;
 * post images are PNGs made at the size that their URL names.
 */
package tumblrstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class TumblrServer implements HttpHandler {
    public static final String USER = "stubreader";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern IMAGE = Pattern.compile("_(\\d+)x(\\d+)\\.png$");
    private static final Pattern BLOG = Pattern.compile("^/v2/blog/([^/]+)\\.tumblr\\.com/(post/reblog|avatar/\\d+)$");

    private static SSLContext tls;
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    /** The user's dashboard, newest first; a test may change it. */
    public final JSONArray posts;
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    /** What the app did, for its tests (read from their thread): ids liked now, the user's reblogs, each dashboard offset asked. */
    public final Set<String> liked = Collections.synchronizedSet(new HashSet<>());
    public final List<JSONObject> reblogs = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> dashboardOffsets = Collections.synchronizedList(new ArrayList<>());

    public TumblrServer() throws Exception {
        posts = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/tumblr/posts.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tlsServer.createContext("/", this);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel);
        accept.setDaemon(true);
        accept.start();
    }

    /** One TLS context per run, its key and certificate (for both hosts) made by the JDK's keytool. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("tumblrstub", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "tumblr", "-keyalg", "EC", "-dname", "CN=api.tumblr.com",
                    "-ext", "SAN=dns:api.tumblr.com,dns:www.tumblr.com", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "tumblrstub").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "tumblrstub".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "tumblrstub".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return tls;
    }

    /** The https proxy: answers each CONNECT and pipes the connection to the TLS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; ) {
                    last = (last << 8) | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort());
                pipe(in, target.getOutputStream(), target);
                pipe(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket closeAfter) {
        Thread copy = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // the other side closed
            }
            try {
                closeAfter.close();
            } catch (IOException e) {
                // already closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /** Points this JVM's HTTP and HTTPS at the stand-in, and has HTTPS trust its certificate. */
    public void useAsProxy() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Grants a new access token and secret, as /oauth/access_token does after the user approves. */
    public synchronized String[] grantAccess() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return new String[] {token, UUID.randomUUID().toString()};
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = uri.getPath();
            Map<String, String> q = params(uri.getRawQuery(), "&", Pattern.compile("([^=&]+)=([^&]*)"));
            // Only the token, verifier and callback are read from the Authorization header and the
            // query. Tumblr checks each request's OAuth 1.0a signature and consumer key, but this
            // stub checks neither.
            Map<String, String> auth = params(ex.getRequestHeaders().getFirst("Authorization"), ",", PARAM);
            if ((host.equals("www.tumblr.com") || host.equals("api.tumblr.com")) && !(ex instanceof HttpsExchange)) {
                ex.getResponseHeaders().set("Location", "https://" + host + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                send(ex, 301, "text/plain", new byte[0]);
            } else if (host.equals("www.tumblr.com")) {
                oauth(ex, path, q, auth);
            } else if (host.equals("api.tumblr.com")) {
                Matcher blog = BLOG.matcher(path);
                if (blog.matches() && blog.group(2).startsWith("avatar")) {
                    png(ex, 48, 48);
                } else if (!accessTokens.contains(auth.get("oauth_token"))) {
                    json(ex, 401, new JSONArray());
                } else {
                    api(ex, path, blog, q);
                }
            } else {
                Matcher m = IMAGE.matcher(path);
                if (m.find()) {
                    png(ex, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                } else {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void oauth(HttpExchange ex, String path, Map<String, String> q, Map<String, String> auth) throws Exception {
        if (path.equals("/oauth/request_token")) {
            String token = UUID.randomUUID().toString();
            callbacks.put(token, auth.getOrDefault("oauth_callback", q.get("oauth_callback")));
            form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(q.get("oauth_token"))) {
            String token = q.get("oauth_token");
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            String callback = callbacks.get(token);
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/oauth/access_token") && auth.get("oauth_verifier") != null
                && auth.get("oauth_verifier").equals(verifiers.remove(auth.get("oauth_token")))) {
            callbacks.remove(auth.get("oauth_token"));
            String[] access = grantAccess();
            form(ex, 200, "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]);
        } else {
            form(ex, 401, "oauth_problem=token_rejected");
        }
    }

    /**
     * No request method is checked here, so a GET likes, unlikes or reblogs, while Tumblr's like,
     * unlike and reblog calls take only POST.
     */
    private void api(HttpExchange ex, String path, Matcher blog, Map<String, String> q) throws Exception {
        if (path.equals("/v2/user/info")) {
            json(ex, 200, new JSONObject().put("user", new JSONObject().put("name", USER)));
        } else if (path.equals("/v2/user/dashboard")) {
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            dashboardOffsets.add(offset);
            JSONArray page = new JSONArray();
            for (int i = 0, seen = 0; i < posts.length() && page.length() < limit; i++) {
                JSONObject post = posts.getJSONObject(i);
                if ((!q.containsKey("type") || post.getString("type").equals(q.get("type"))) && seen++ >= offset) {
                    page.put(post);
                }
            }
            json(ex, 200, new JSONObject().put("posts", page));
        } else {
            JSONObject post = find(q.get("id"), q.get("reblog_key"));
            if (post == null) {
                json(ex, 404, new JSONArray());
            } else if (path.equals("/v2/user/like")) {
                liked.add(post.getString("id"));
                json(ex, 200, new JSONArray());
            } else if (path.equals("/v2/user/unlike")) {
                liked.remove(post.getString("id"));
                json(ex, 200, new JSONArray());
            } else if (blog.matches() && blog.group(1).equals(USER)) {
                JSONObject reblog = new JSONObject(post.toString()).put("blog_name", USER)
                        .put("id", 2000000000L + reblogs.size()).put("reblogged_from_name", post.getString("blog_name"));
                reblogs.add(reblog);
                json(ex, 201, new JSONObject().put("id", reblog.get("id")));
            } else {
                json(ex, 404, new JSONArray());
            }
        }
    }

    private JSONObject find(String id, String reblogKey) throws Exception {
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            if (post.getString("id").equals(id) && post.getString("reblog_key").equals(reblogKey)) {
                return post;
            }
        }
        return null;
    }

    private static Map<String, String> params(String text, String separator, Pattern pair) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String part : text.replaceFirst("^OAuth ", "").split(separator)) {
                Matcher m = pair.matcher(part.trim());
                if (m.matches()) {
                    map.put(URLDecoder.decode(m.group(1), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void json(HttpExchange ex, int status, Object response) throws Exception {
        JSONObject body = new JSONObject().put("meta", new JSONObject().put("status", status)).put("response", response);
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void form(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void png(HttpExchange ex, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0x5080C0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
