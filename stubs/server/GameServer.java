/*
 * Stand-in for the game server, on the JDK's sockets so that headers keep the case they are
 * written in. Pages game/top/index and game/shop/buyfinish give a new session cookie and a new
 * X-Open-Social-Id to a request that has none; game/sound/list and game/sound/<name> serve the
 * files of stubs/server/sound; POST game/shop/callback answers the header Status: 200 when the
 * receipt (URL-safe Base64 of a purchase JSON with productId and purchaseToken), the signature and
 * the paymentId are there, else Status: 400. Each request is printed.
 * Run: java stubs/server/GameServer.java [port], from the project's folder; the port is 8080 by
 * default.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class GameServer {
    static final File SOUND = new File("stubs/server/sound");

    /** Each request as printed: method, path, headers and body. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket serverSocket;
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        System.out.println("GameServer: http://localhost:" + port + "/");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    System.out.println("GameServer: stopped");
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = reader.readLine().split(" ");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            char[] form = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0, r = 0; n < form.length && r >= 0; n += r) r = reader.read(form, n, form.length - n);
            String method = request[0], path = request[1].replaceFirst("\\?.*", "");
            String entry = method + " " + path + " " + headers + (form.length > 0 ? " " + new String(form) : "");
            System.out.println(entry);
            requests.add(entry);

            int code = 200;
            String type = "text/html; charset=utf-8", extra = "";
            byte[] body = ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/game/top/index") || path.equals("/game/shop/buyfinish")) {
                if (!headers.getOrDefault("cookie", "").contains("session=")) {
                    extra += "Set-Cookie: session=" + UUID.randomUUID() + "; Path=/\r\n";
                }
                if (!headers.containsKey("x-open-social-id")) {
                    extra += "X-Open-Social-Id: " + (10000000 + random.nextInt(90000000)) + "\r\n";
                }
            } else if (path.equals("/game/sound/list")) {
                String[] names = SOUND.list();
                Arrays.sort(names);
                body = String.join("\n", names).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (path.equals("/game/sound/" + name) && new File(SOUND, name).isFile()) {
                body = Files.readAllBytes(new File(SOUND, name).toPath());
                type = "application/octet-stream";
            } else if (method.equals("POST") && path.equals("/game/shop/callback")) {
                extra = "Status: " + (receiptAccepted(new String(form)) ? 200 : 400) + "\r\n";
            } else {
                code = 404;
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\n" + extra + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } catch (Exception e) {
            System.out.println("GameServer: " + e);
        }
    }

    static boolean receiptAccepted(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fields.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        try {
            String json = new String(Base64.getUrlDecoder().decode(fields.get("receipt")), StandardCharsets.UTF_8);
            return json.matches("(?s).*\"productId\"\\s*:\\s*\"[^\"]+\".*")
                    && json.matches("(?s).*\"purchaseToken\"\\s*:\\s*\"[^\"]+\".*")
                    && present(fields.get("signature")) && present(fields.get("paymentId"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean present(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }
}
