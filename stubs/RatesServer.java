// Stand-in for the public exchange-rates service that MainActivity fetches from; these machines can't reach it.
// It answers GET /v2/rates?base=usd&quotes=sar,bhd,mad with a JSON array, one object per quote, each rate computed
// from stubs/rates.txt (read anew on each request). Start it from the project root: java stubs/RatesServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class RatesServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/rates", exchange -> {
            // The table: a "date" line, then each currency's units per one unit of the reference currency.
            String date = "";
            Map<String, Double> units = new HashMap<>();
            for (String line : Files.readAllLines(Path.of("stubs/rates.txt"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length != 2) continue;
                if (fields[0].equals("date")) date = fields[1];
                else units.put(fields[0].toUpperCase(Locale.ROOT), Double.parseDouble(fields[1]));
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1].toUpperCase(Locale.ROOT) : "");
            }
            String base = query.getOrDefault("base", "USD");
            String quotes = query.getOrDefault("quotes", String.join(",", units.keySet()));
            int status = 200;
            StringJoiner body = new StringJoiner(",", "[", "]");
            for (String quote : quotes.split(",")) {
                String unknown = !units.containsKey(base) ? base : !units.containsKey(quote) ? quote : null;
                if (unknown != null) {
                    status = 404;
                    body = new StringJoiner("").add("unknown currency: " + unknown);
                    break;
                }
                double rate = Math.round(units.get(quote) / units.get(base) * 1e6) / 1e6;
                body.add(String.format(Locale.ROOT, "{\"date\":\"%s\",\"base\":\"%s\",\"quote\":\"%s\",\"rate\":%s}",
                        date, base, quote, rate));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("rates stand-in on http://127.0.0.1:" + args[0] + "/v2/rates");
    }
}
