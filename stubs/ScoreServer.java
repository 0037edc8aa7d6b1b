/*
 * Stand-in for the game's global score server, which can't be had. A small HTTP server that
 * answers ScoreCanvas's request (/backend/globalhighscore1.asp?...&name=..&email=..) with the rows
 * of a text file beside it (scores.txt, one "name,score" a line), ranked by score, highest first,
 * in the form ScoreCanvas reads: each row "name,place-score" ended by "~~", then "{" and the number
 * of rows. It prints the name and email each request carries.
 *
 * Start: java stubs/ScoreServer.java [port, default 8080] [rows file, default stubs/scores.txt]
 * The game reaches it through the JVM's proxy properties (see README.md).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoreServer {

    /** The query of the last request, decoded, as "name=..&email=..". */
    public static volatile String lastQuery;

    public static HttpServer start(int port, final File rows) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/globalhighscore1.asp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                lastQuery = "name=" + param(query, "name") + "&email=" + param(query, "email");
                System.out.println("score request: " + lastQuery);
                byte[] body = answer(Files.readAllLines(rows.toPath(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String param(String query, String name) throws IOException {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    static String answer(List<String> lines) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : lines) {
            int comma = line.lastIndexOf(',');
            if (comma > 0) {
                rows.add(new String[] {line.substring(0, comma).trim(), line.substring(comma + 1).trim()});
            }
        }
        Collections.sort(rows, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Integer.parseInt(b[1]) - Integer.parseInt(a[1]);
            }
        });
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            out.append(rows.get(i)[0]).append(',').append(i + 1).append('-').append(rows.get(i)[1]).append("~~");
        }
        return out.append('{').append(rows.size()).toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File rows = new File(args.length > 1 ? args[1] : "stubs/scores.txt");
        start(port, rows);
        System.out.println("score server on 127.0.0.1:" + port + ", rows from " + rows);
    }
}
