// Rate server: a stand-in for the Yahoo Finance currency quote web service and for
// Mega Bank's two exchange-rate pages, which cannot be reached from this machine.
// It serves answers computed from the rate table in rates.txt beside it.
package rateserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prices never move while the server runs, unlike the live Yahoo Finance quote service, because
 * every figure comes from the fixed table read once at start. Each Yahoo quote repeats the table
 * price with the current time as its timestamp. The bank rate page does not take rates from a
 * market either: it derives four figures for each currency from its cross rate against TWD, set at
 * 0.5% and 1.5% below and above that rate.
 */
public final class RateServer {
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final String SESSION = "ASP.NET_SessionId=";

    private final ServerSocket socket;
    private final Map<String, String> table;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private RateServer(ServerSocket socket, Map<String, String> table) {
        this.socket = socket;
        this.table = table;
    }

    public static RateServer start(int port, String tablePath) throws IOException {
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(tablePath), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                Double.parseDouble(parts[1]); // fail early on a bad figure
                table.put(parts[0], parts[1]);
            }
        }
        RateServer server = new RateServer(
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), table);
        Thread acceptor = new Thread(server::acceptLoop, "rate-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        RateServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089,
                args.length > 1 ? args[1] : "stubs/rateserver/rates.txt");
        System.out.println("rate server on http://localhost:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> handle(client), "rate-server-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // socket closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return; // connection opened and closed without a request
            }
            String[] request = requestLine.split(" ");
            String cookie = "";
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Cookie:", 0, 7)) {
                    cookie = line.substring(7).trim();
                }
            }
            OutputStream out = client.getOutputStream();
            String path = request.length < 2 ? "" : pathOf(request[1]);
            if (!request[0].equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/plain", "", "only GET\n");
            } else if (path.equals("/webservice/v1/symbols/allcurrencies/quote")) {
                respond(out, "200 OK", "application/json", "", yahooQuotes());
            } else if (path.equals("/mega/index")) {
                String id = randomHex();
                sessions.add(id);
                String cookies = "Set-Cookie: " + SESSION + id + "; path=/; HttpOnly\r\n"
                        + "Set-Cookie: TS01=" + randomHex() + "; Path=/\r\n";
                respond(out, "200 OK", "text/html; charset=utf-8", cookies,
                        "<html><body>Mega Bank exchange rates</body></html>\n");
            } else if (path.equals("/mega/rates") && hasSession(cookie)) {
                respond(out, "200 OK", "text/plain; charset=utf-8", "", megaRates());
            } else if (path.equals("/mega/rates")) {
                respond(out, "403 Forbidden", "text/plain", "", "no session\n");
            } else {
                respond(out, "404 Not Found", "text/plain", "", "not found\n");
            }
        } catch (IOException e) {
            // client went away or sent nothing; nothing to do
        }
    }

    private static String pathOf(String target) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int query = target.indexOf('?');
        return query < 0 ? target : target.substring(0, query);
    }

    private boolean hasSession(String cookie) {
        return Arrays.stream(cookie.split(";")).map(String::trim).anyMatch(part ->
                part.startsWith(SESSION) && sessions.contains(part.substring(SESSION.length())));
    }

    private String yahooQuotes() {
        Instant now = Instant.now();
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            if (!e.getKey().equals("USD")) {
                entries.add("{\"resource\":{\"fields\":{\"name\":\"USD/" + e.getKey()
                        + "\",\"price\":\"" + e.getValue() + "\",\"symbol\":\"" + e.getKey()
                        + "=X\",\"ts\":\"" + now.getEpochSecond()
                        + "\",\"utctime\":\"" + UTC_TIME.format(now) + "\"}}}");
            }
        }
        return "{\"list\":{\"resources\":[" + String.join(",", entries) + "]}}";
    }

    private String megaRates() {
        double twd = Double.parseDouble(table.get("TWD"));
        List<String> records = new ArrayList<>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            String code = e.getKey();
            if (!code.equals("TWD")) {
                double mid = twd / Double.parseDouble(e.getValue());
                records.add("id=" + (records.size() + 1) + ";tb=" + fmt(mid * (1 - 0.005))
                        + ";cs=" + fmt(mid * (1 + 0.015)) + ";nm=" + code + " [" + code + "]"
                        + ";cb=" + fmt(mid * (1 - 0.015)) + ";ts=" + fmt(mid * (1 + 0.005)));
            }
        }
        return String.join("#", records);
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** Writes one response; extraHeaders is empty or whole header lines, each ending in CRLF. */
    private static void respond(OutputStream out, String status, String type,
            String extraHeaders, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n" + extraHeaders
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
