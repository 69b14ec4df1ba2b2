/*
 * Stand-in for the SMS gateway the app talks to (the config host and the SMS hosts); not part of
 * the app. Run: java stubs/Gateway.java PORT [OUTBOX_DIR] [DATA_FILE]
 * GET /config/ and /status/ answer from the data file (stubs/gateway.properties); POST /<service>/
 * takes the form fields of HttpClient.sendSms: "sms" appends to OUTBOX_DIR/outbox.txt and counts
 * down the account's free messages, "check" tells them. A service marked captcha=true first
 * answers with a JPEG of random characters, which are also printed here.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

public class Gateway {

    private static final Properties data = new Properties();
    private static final Map<String, Integer> quotas = new HashMap<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Random random = new Random();
    private static String baseUrl;
    private static Path outbox;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        outbox = Path.of(args.length > 1 ? args[1] : ".").resolve("outbox.txt");
        String dataFile = args.length > 2 ? args[2] : Path.of("stubs", "gateway.properties").toString();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        baseUrl = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Gateway::handle);
        server.start();
        System.out.println("Gateway stand-in on " + baseUrl + ", outbox " + outbox);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/config/")) {
                reply(ex, "application/json", config());
            } else if (path.startsWith("/status/")) {
                reply(ex, "application/json", "{\"app_build\":" + quote(data.getProperty("app_build"))
                        + ",\"cfg_build\":" + quote(data.getProperty("cfg_build")) + "}");
            } else if ("POST".equals(ex.getRequestMethod())) {
                service(ex, path.replace("/", ""), form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static String config() {
        StringBuilder services = new StringBuilder();
        for (String id : data.getProperty("services").split(",")) {
            services.append(services.length() == 0 ? "" : ",").append("{\"id\":").append(quote(id))
                    .append(",\"name\":").append(quote(data.getProperty(id + ".name")))
                    .append(",\"shortcut\":").append(quote(data.getProperty(id + ".shortcut")))
                    .append(",\"maxchar\":").append(quote(data.getProperty(id + ".maxchar"))).append('}');
        }
        return "{\"build\":" + quote(data.getProperty("cfg_build")) + ",\"hosts\":[" + quote(baseUrl)
                + "],\"services\":[" + services + "],\"sms_server\":" + quote(data.getProperty("sms_server"))
                + ",\"sms_price\":" + quote(data.getProperty("sms_price"))
                + ",\"sms_syntax\":" + quote(data.getProperty("sms_syntax")) + "}";
    }

    private static synchronized void service(HttpExchange ex, String id, Map<String, String> f) throws IOException {
        String username = f.getOrDefault("username", "");
        String account = data.getProperty(id + ".account." + username);
        if (data.getProperty(id + ".name") == null) {
            reply(ex, "text/html", "Không có dịch vụ " + id + " .");
            return;
        }
        if (account == null || !account.split(",")[0].equals(f.get("password"))) {
            reply(ex, "text/html", "Sai tên đăng nhập hoặc mật khẩu .");
            return;
        }
        String key = id + "/" + username;
        quotas.putIfAbsent(key, Integer.parseInt(account.split(",")[1]));
        ex.getResponseHeaders().add("Set-Cookie", "session=" + Long.toHexString(random.nextLong()));
        if ("check".equals(f.get("action"))) {
            ex.getResponseHeaders().add("Quota", String.valueOf(quotas.get(key)));
            reply(ex, "text/html", "Tài khoản " + username + " còn " + quotas.get(key) + " tin miễn phí .");
            return;
        }
        if (!"sms".equals(f.get("action"))) {
            reply(ex, "text/html", "Không rõ yêu cầu .");
            return;
        }
        if (Boolean.parseBoolean(data.getProperty(id + ".captcha"))
                && (captchas.get(key) == null || !captchas.get(key).equalsIgnoreCase(f.get("captcha")))) {
            captchas.put(key, captchaText());
            System.out.println("captcha for " + key + ": " + captchas.get(key));
            reply(ex, "image/jpg", captchaImage(captchas.get(key)));
            return;
        }
        captchas.remove(key);
        boolean free = "1".equals(f.get("free"));
        if (free && quotas.get(key) <= 0) {
            ex.getResponseHeaders().add("Quota", "0");
            reply(ex, "text/html", "Hết tin miễn phí .");
            return;
        }
        if (free) {
            quotas.put(key, quotas.get(key) - 1);
        }
        Files.writeString(outbox, id + "\t" + username + "\t" + f.get("sendto") + "\t" + (free ? "free" : "paid")
                + "\t" + f.get("message").replace("\n", "\\n") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ex.getResponseHeaders().add("Quota", String.valueOf(quotas.get(key)));
        reply(ex, "text/html", "Đã gửi tin nhắn tới " + f.get("sendto") + " .");
    }

    private static String captchaText() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    private static byte[] captchaImage(String text) throws IOException {
        BufferedImage image = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 30);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(text, 10, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        reply(ex, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
