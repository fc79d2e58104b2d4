/*
 * Stand-in for the contact mailer that Contact posts its form to (EMAIL_LINK), which can't be had
 * here. It takes the posted fields name, phone, email and message, prints the message, appends it
 * to a mailbox file and answers {"status": true} when email and message are present, else
 * {"status": false}.
 *
 * Run it beside the app: java stubs/Mailer.java [port] [mailbox file], then start the app with
 * -Demail.link=http://127.0.0.1:<port>/contact.php
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Mailer {
    private final HttpServer server;
    private final Path mailbox;
    /** The fields of the last form received. */
    public volatile Map<String, String> last;

    public Mailer(int port, Path mailbox) throws IOException {
        this.mailbox = mailbox;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/contact.php", this::receive);
        server.start();
    }

    public String link() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/contact.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> form = new HashMap<>();
        for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        last = form;
        boolean status = !form.getOrDefault("email", "").isEmpty() && !form.getOrDefault("message", "").isEmpty();
        if (status) {
            String mail = "From: " + form.get("name") + " <" + form.get("email") + ">, phone " + form.get("phone")
                    + "\n" + form.get("message") + "\n\n";
            System.out.print(mail);
            Files.write(mailbox, mail.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] answer = ("{\"status\": " + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        Mailer mailer = new Mailer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "mailbox.txt"));
        System.out.println("Mailer listening at " + mailer.link());
    }
}
