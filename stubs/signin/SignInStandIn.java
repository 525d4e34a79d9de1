/*
 * Stand-in for the Facebook sign-in service and graph, used to run the phone app's logon on this
 * machine. Serves on 127.0.0.1:PORT (the app's facebook_dialog_base_url and
 * facebook_graph_base_url point here):
 *   /dialog/oauth?redirect_uri=URI[&user=ID]  the login dialog: signs in the user given at start
 *       with that id (the first one when none is named) under a new access token and redirects to
 *       URI#access_token=TOKEN&expires_in=SECONDS
 *   /me?access_token=TOKEN  the graph's "me": id, name, first_name and last_name of the token's user
 *   /ID/picture  the graph's profile picture of a user given at start: a PNG square of one colour
 *
 * Run: java stubs/signin/SignInStandIn.java --port 8090 --user ID:First:Last [--user ID:First:Last ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class SignInStandIn {

    private static final int EXPIRES_IN = 3600;

    /** Users given at start, by id: {id, first name, last name}. */
    private static final Map<String, String[]> users = new LinkedHashMap<>();
    /** Users by the access tokens the dialog gave out. */
    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--user") && args[i + 1].split(":").length == 3) {
                String[] user = args[i + 1].split(":");
                users.put(user[0], user);
            }
        }
        if (port == 0 || users.isEmpty()) {
            System.err.println("usage: java SignInStandIn.java --port PORT --user ID:First:Last [--user ID:First:Last ...]");
            System.exit(2);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dialog/oauth", SignInStandIn::dialog);
        server.createContext("/me", SignInStandIn::me);
        server.createContext("/", SignInStandIn::picture);
        server.start();
        log("sign-in service on http://127.0.0.1:" + port + "/dialog/oauth, graph on http://127.0.0.1:" + port
                + "/me, users " + users.keySet());
    }

    private static void dialog(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String[] user = users.get(query.getOrDefault("user", users.keySet().iterator().next()));
        if (user == null) {
            answer(exchange, 404, "text/plain", "no such user: " + query.get("user"));
            return;
        }
        String token = String.format("%032x", new BigInteger(128, random));
        tokens.put(token, user);
        String location = query.get("redirect_uri") + "#access_token=" + token + "&expires_in=" + EXPIRES_IN;
        log("dialog (client_id " + query.get("client_id") + ", scope " + query.get("scope") + "): signed in "
                + user[0] + " " + user[1] + " " + user[2] + ", redirect to " + location);
        exchange.getResponseHeaders().set("Location", location);
        answer(exchange, 302, "text/plain", "");
    }

    private static void me(HttpExchange exchange) throws IOException {
        String token = query(exchange.getRequestURI()).get("access_token");
        String[] user = token == null ? null : tokens.get(token);
        if (user == null) {
            log("me: unknown access token " + token);
            answer(exchange, 400, "application/json",
                    "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
            return;
        }
        log("me: token " + token + " is " + user[0] + " " + user[1] + " " + user[2]);
        answer(exchange, 200, "application/json", "{\"id\":\"" + json(user[0]) + "\",\"name\":\""
                + json(user[1] + " " + user[2]) + "\",\"first_name\":\""
                + json(user[1]) + "\",\"last_name\":\"" + json(user[2]) + "\"}");
    }

    private static void picture(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 3 || !path[2].equals("picture") || !users.containsKey(path[1])) {
            answer(exchange, 404, "text/plain", "not found: " + exchange.getRequestURI());
            return;
        }
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[50 * 50];
        Arrays.fill(pixels, 0x3B5998);
        image.setRGB(0, 0, 50, 50, pixels, 0, 50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        log("picture of " + path[1]);
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        answer(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
