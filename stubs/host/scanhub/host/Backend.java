package scanhub.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ScanHub cloud backend, a server that can't be had: HTTPS on 127.0.0.1:443 for
 * the host names the app calls (the hosts file and trust store of the build point them here). It
 * keeps users, their files and an outbox of mails in memory and answers as the app's services
 * read: 200 with JSON on success, a 4xx status otherwise.
 */
public final class Backend {

    public static final class User {
        final int id;
        final String name, password, email;
        String token = "";
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        User(int id, String name, String password, String email) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
        }

        String dir() {
            return "https://www.scanhub.cloud/files/" + id + "/";
        }
    }

    /** Each mail sent, as its fields: to, subject and, for sendMail, the form's fields. */
    public static final List<Map<String, String>> outbox = new ArrayList<>();
    /** Files sent to /fileUpload/, by their "name" part. */
    public static final Map<String, byte[]> uploads = new HashMap<>();
    static final List<User> users = new ArrayList<>();
    /** What a test does to each 200 reply before it goes out; nothing by default. */
    public static UnaryOperator<String> replies = UnaryOperator.identity();
    private static HttpsServer server;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "backend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("backend.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
    }

    public static synchronized User user(String name) {
        for (User user : users) {
            if (user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** Forgets every user, file and mail. */
    public static synchronized void reset() {
        users.clear();
        outbox.clear();
        uploads.clear();
        replies = UnaryOperator.identity();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), form, parts);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        int status = 200;
        String reply = "{\"response\":1,\"message\":\"OK\"}";
        if (path.equals("/api/signUp")) {
            String name = form.getOrDefault("username", ""), email = form.getOrDefault("email", "");
            String password = form.getOrDefault("password", "");
            if (name.isEmpty() || email.isEmpty() || password.isEmpty() || !password.equals(form.get("password2"))) {
                status = 400;
            } else if (user(name) != null || users.stream().anyMatch(u -> u.email.equals(email))) {
                status = 409;
            } else {
                users.add(new User(users.size() + 1, name, password, email));
            }
        } else if (path.equals("/api/login")) {
            User user = user(form.getOrDefault("username", ""));
            if (user == null || !user.password.equals(form.get("password"))) {
                status = 401;
            } else {
                user.token = UUID.randomUUID().toString();
                reply = "{\"response\":1,\"message\":\"OK\",\"id\":" + user.id + ",\"username\":\"" + user.name
                        + "\",\"email\":\"" + user.email + "\",\"userType\":1,\"dir\":\"" + user.dir()
                        + "\",\"token\":\"" + user.token + "\"}";
            }
        } else if (path.equals("/api/recoverPassword")) {
            String email = form.getOrDefault("email", "");
            if (users.stream().anyMatch(u -> u.email.equals(email))) {
                outbox.add(Map.of("to", email, "subject", "Password recovery"));
            } else {
                status = 404;
            }
        } else if (path.equals("/Api/fileUpload")) {
            User user = byToken(form.get("token"));
            if (user == null || parts.isEmpty()) {
                status = 401;
            } else {
                user.files.putAll(parts);
            }
        } else if (path.startsWith("/api/getFiles/")) {
            User user = byToken(token);
            if (user == null || !path.equals("/api/getFiles/" + user.id)) {
                status = 401;
            } else {
                StringBuilder list = new StringBuilder("[");
                int id = 1;
                for (Map.Entry<String, byte[]> file : user.files.entrySet()) {
                    list.append(list.length() > 1 ? "," : "").append("{\"id\":").append(id++).append(",\"name\":\"")
                            .append(file.getKey()).append("\",\"size\":\"").append(file.getValue().length).append("\"}");
                }
                reply = list.append("]").toString();
            }
        } else if (path.equals("/api/sendMail/")) {
            User user = byToken(token);
            String file = form.getOrDefault("file", "");
            if (user == null) {
                status = 401;
            } else if (form.getOrDefault("emailTo", "").isEmpty() || form.getOrDefault("password", "").isEmpty()
                    || form.getOrDefault("subject", "").isEmpty()) {
                status = 400;
            } else if (!file.startsWith(user.dir()) || !user.files.containsKey(file.substring(user.dir().length()))) {
                status = 404;
            } else {
                Map<String, String> mail = new HashMap<>(form);
                mail.put("to", form.get("emailTo"));
                outbox.add(mail);
            }
        } else if (path.equals("/fileUpload/")) {
            String name = form.get("name");
            if (name == null || parts.isEmpty()) {
                status = 400;
            } else {
                uploads.put(name, parts.values().iterator().next());
                reply = "{\"success\":\"true\"}";
            }
        } else {
            status = 404;
        }
        byte[] out = status == 200 ? replies.apply(reply).getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static User byToken(String token) {
        for (User user : users) {
            if (!user.token.isEmpty() && user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    /** Splits a multipart body: parts with a file name go to files, the others to fields. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        return at < 0 ? null : headers.substring(at + key.length() + 3, headers.indexOf('"', at + key.length() + 3));
    }
}
