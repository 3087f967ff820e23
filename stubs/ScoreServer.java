/*
 * Stand-in for the game's online score server, which is not part of this project: a small server
 * on the JDK's own HTTP server that keeps the scores it is sent, in memory, and answers the three
 * requests ResultScreen.postRequest makes. Start it with a port:
 *
 *     java stubs/ScoreServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    /** Each kept score: game id, name, score. */
    private static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/scoreuppost/signup.aspx", exchange -> answer(exchange, "ok"));
        server.createContext("/scoreuppost/recvGS.aspx", exchange -> {
            Map<String, String> form = form(exchange);
            int score = Integer.parseInt(form.get("userScore"));
            int rank = 1;
            synchronized (scores)
            {
                scores.add(new String[] {form.get("gameId"), form.get("userName"), String.valueOf(score)});
                for (String[] kept : scores)
                {
                    if (kept[0].equals(form.get("gameId")) && Integer.parseInt(kept[2]) > score) rank++;
                }
            }
            answer(exchange, String.valueOf(rank));
        });
        server.createContext("/scoreuppost/chart.aspx", exchange -> {
            Map<String, String> form = form(exchange);
            List<String[]> chart = new ArrayList<>();
            synchronized (scores)
            {
                for (String[] kept : scores)
                {
                    if (kept[0].equals(form.get("gameId"))) chart.add(kept);
                }
            }
            chart.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
            StringBuilder answer = new StringBuilder();
            for (int i = 0; i < chart.size() && i < Integer.parseInt(form.get("top")); i++)
            {
                answer.append(i + 1).append(' ').append(chart.get(i)[1]).append(' ').append(chart.get(i)[2]).append(' ');
            }
            answer(exchange, answer.toString());
        });
        server.start();
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&"))
        {
            int eq = field.indexOf('=');
            if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
