// Stand-in for the store's web services, which can't be reached from here: a small HTTP server that
// answers the app's search, details, ads and download requests from catalog.txt and the files beside it
// (PACKAGE.apk, PACKAGE.png). Links it hands out point back at it, from the request's Host.
// Run: java stubs/store/StoreServer.java PORT stubs/store
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreServer {

    public static HttpServer start(int port, File folder) throws IOException {
        List<String> lines = Files.readAllLines(new File(folder, "catalog.txt").toPath());
        String[] columns = lines.get(0).split("\\|");
        List<Map<String, String>> catalog = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> app = new LinkedHashMap<>();
            app.put("id", String.valueOf(catalog.size() + 1));
            String[] values = line.split("\\|", -1);
            for (int i = 0; i < columns.length; i++)
                app.put(columns[i], values[i]);
            catalog.add(app);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, catalog, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<Map<String, String>> catalog, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String pkg = query == null ? "" : query.substring(query.indexOf('=') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Map<String, String> app = null;
        for (Map<String, String> each : catalog)
            if (each.get("package").equals(pkg))
                app = each;
        String json = null;
        if (path.equals("/downloader")) {
            json = app == null
                    ? "{\"response\":{\"success\":false,\"message\":" + quote("No app found for " + pkg) + "}}"
                    : "{\"response\":{\"success\":true,\"message\":\"Found\",\"data\":{\"app_name\":" + quote(app.get("name"))
                    + ",\"app_version\":" + quote(app.get("version")) + ",\"media\":{\"app_icon\":" + quote(base + pkg + ".png")
                    + ",\"apk\":{\"direct_download_link\":" + quote(base + "dl-apk.php?package=" + pkg)
                    + ",\"size_in_mbs\":" + quote(app.get("size")) + "}}}}}";
        } else if (path.equals("/get-details.php")) {
            json = "";
            if (app != null) {
                Map<String, String> details = new LinkedHashMap<>(app);
                details.put("apk", base + "dl-apk.php?package=" + pkg);
                details.put("apk_size", app.get("size"));
                details.put("icon", base + pkg + ".png");
                json = object(details);
            }
        } else if (path.equals("/get-ads-new.php")) {
            List<String> ads = new ArrayList<>();
            for (Map<String, String> each : catalog) {
                Map<String, String> ad = new LinkedHashMap<>();
                ad.put("name", each.get("name"));
                ad.put("package", each.get("package"));
                ad.put("icon", base + each.get("package") + ".png");
                ad.put("rating", each.get("rating"));
                ads.add(object(ad));
            }
            json = "{\"results\":[" + String.join(",", ads) + "]}";
        }
        File file = new File(folder, path.equals("/dl-apk.php") ? pkg + ".apk" : path.substring(1));
        byte[] body = json != null ? json.getBytes(StandardCharsets.UTF_8)
                : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private static String object(Map<String, String> fields) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet())
            pairs.add(quote(field.getKey()) + ":" + quote(field.getValue()));
        return "{" + String.join(",", pairs) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Store stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
