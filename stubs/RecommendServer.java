/*
 * Stand-in for the recommendation server, which cannot be had here: a small HTTP server on the
 * JDK's own server that answers what NetDataProvider and ImageLoader ask of it, from the
 * catalogue in catalogue.tsv and the icons in icons/.
 *
 *   GET /rui/refresh?curVersion=V  the apps that catalogue versions after V added
 *   GET /rui/icons/NAME.png        the icon NAME, 404 for an unknown one
 *
 * Run: java stubs/RecommendServer.java PORT [DIR]   (DIR defaults to stubs)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class RecommendServer {
    /** The columns of catalogue.tsv, one app a line. */
    private static final String[] COLUMNS = { "addedIn", "packageName", "className", "title",
            "category", "versionName", "iconUrl", "market" };

    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rui/refresh", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int curVersion = Integer.parseInt(query.substring(query.indexOf('=') + 1).trim());
            send(exchange, 200, refresh(catalogue(dir), curVersion).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/rui/icons/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File icon = new File(new File(dir, "icons"), name);
            if (icon.isFile()) {
                send(exchange, 200, Files.readAllBytes(icon.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static String[][] catalogue(File dir) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8);
        return lines.stream().filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .map(l -> l.split("\t")).toArray(String[][]::new);
    }

    /**
     * The latest version is the highest that added an app; a client at it or past it needs no
     * refresh.
     */
    static String refresh(String[][] apps, int curVersion) {
        int latest = 1;
        for (String[] app : apps) {
            latest = Math.max(latest, Integer.parseInt(app[0]));
        }
        if (curVersion >= latest) {
            return "{\"message\":{\"needRefresh\":\"false\"},\"apps\":[]}";
        }
        StringBuilder json = new StringBuilder("{\"message\":{\"needRefresh\":\"true\",\"latestVersion\":\"")
                .append(latest).append("\"},\"apps\":[");
        String separator = "";
        for (String[] app : apps) {
            if (Integer.parseInt(app[0]) > curVersion) {
                json.append(separator).append('{');
                for (int i = 1; i < COLUMNS.length; i++) {
                    boolean number = COLUMNS[i].equals("versionName") || COLUMNS[i].equals("market");
                    json.append(i > 1 ? "," : "").append('"').append(COLUMNS[i]).append("\":")
                            .append(number ? app[i] : '"' + app[i].replace("\\", "\\\\").replace("\"", "\\\"") + '"');
                }
                json.append('}');
                separator = ",";
            }
        }
        return json.append("]}").toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs"));
        System.out.println("Recommendation server on http://127.0.0.1:" + args[0]);
    }
}
