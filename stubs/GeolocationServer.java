/*
 * Stand-in for the OW2 geolocation server, which GeoClient reports installations to and which can't be had here.
 * It takes each PUT on the path of src/main/resources/url.properties, prints the report with the sender's address
 * as one line on its standard output, and answers 200 with a short body made from that report.
 * A request in proxy form (an absolute URI) is served the same way, so it can also stand where GeoClient's proxy would.
 *
 * Start: java stubs/GeolocationServer.java [port]    (default: the port in url.properties)
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeolocationServer
{
    private static int reports = 0;

    public static void main(String[] args) throws IOException
    {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/url.properties")) {
            properties.load(in);
        }
        URL url = new URL(properties.getProperty("url"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : url.getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(url.getPath(), GeolocationServer::report);
        server.start();
        System.out.println("Geolocation server stand-in listening on port " + port + ", path " + url.getPath());
    }

    private static synchronized void report(HttpExchange exchange) throws IOException
    {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String field : (query == null ? "" : query).split("&")) {
            String[] pair = field.split("=", 2);
            if (!pair[0].isEmpty()) {
                fields.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        reports++;
        System.out.println("report " + reports + " from " + exchange.getRemoteAddress().getAddress().getHostAddress()
                + ": " + fields);
        byte[] body = ("Report " + reports + " recorded: " + fields.get("product") + " " + fields.get("version"))
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
