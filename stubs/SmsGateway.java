/*
 * Stand-in for the SMS gateway that the app posts to (<server>/auth/...), for runs and tests on this
 * machine: a small working replacement on 127.0.0.1, on Java's own com.sun.net.httpserver.
 * Start: java stubs/SmsGateway.java PORT CELL:PASS [CELL:PASS ...]   (the registered users)
 * Each request it handles is printed as one line and kept in requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmsGateway {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> users = new HashMap<>();
    private final HttpServer server;
    private int lastId;

    public SmsGateway(int port, String... users) throws IOException {
        for (String user : users) {
            String[] cellPass = user.split(":", 2);
            this.users.put(cellPass[0], cellPass[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8";
        Map<String, String> form = new LinkedHashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            String[] nameValue = field.split("=", 2);
            if (nameValue.length == 2) form.put(URLDecoder.decode(nameValue[0], charset), URLDecoder.decode(nameValue[1], charset));
        }
        String page = exchange.getRequestURI().getPath().substring("/auth/".length());
        String pass = users.get(form.get("cell"));
        String auth = "<auth>" + (pass != null && pass.equals(form.get("pass")) ? "OK" : "KO") + "</auth>";
        String reply;
        switch (page) {
            case "send_message.aspx":
                reply = auth + "<mask>" + (users.containsKey(form.get("dest")) ? 1 : 0) + "</mask><id>" + ++lastId + "</id>";
                break;
            case "write_log.aspx":
                reply = "<auth>OK</auth>";
                break;
            case "sync_message.aspx":
                reply = auth;
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        String line = page + " " + form;
        System.out.println(line);
        requests.add(line);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("SMS gateway stub at " + gateway.url());
    }
}
