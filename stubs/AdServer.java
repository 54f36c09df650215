// A stand-in for the ad service, for local runs and tests; not the real server.
// JDK only. Run: java stubs/AdServer.java <http-port> <notify-port> <data-folder>
//
// HTTP under /GamesData/ADok/:
//   getVideo.php      the campaign after lastCampId, or campid when given: one line of JSON; "-1" when none.
//                     Campaigns are <data>/campaigns/<campId>.json; "{files}" in them becomes this server's Files/ address.
//   AddUser.php       a pid per imei, with Name, email and phoneno echoed as plname, plemail, plphone.
//   addToUserApp.php  {"shareCode": ...} made from pkgName and playerId.
//   CrashReport.php   stores the posted report as <data>/reports/<Identifier>_<fileName>, answers 1.
//   Files/<name>      the files of <data>/Files, as application/octet-stream.
// The notify port reads the client's hello line ({"playerId":..,"pkgs":[..]}), sends one line per
// <data>/notifications/*.json whose pkgNameAndroid is in pkgs, then a keep-alive line every 10 s.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private final File data;
    private final HttpServer http;
    private final ServerSocket notify;
    private final List<Socket> clients = new ArrayList<>();
    private final Map<String, String> players = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("ad server on 127.0.0.1:" + server.httpPort() + ", notifications on 127.0.0.1:" + server.notifyPort());
    }

    public AdServer(int httpPort, int notifyPort, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/GamesData/ADok/", this::handle);
        http.start();
        notify = new ServerSocket(notifyPort, 50, java.net.InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptNotifyClients);
        accept.setDaemon(true);
        accept.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int notifyPort() {
        return notify.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        notify.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/GamesData/ADok/".length());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/GamesData/ADok/Files";
        if (path.startsWith("Files/")) {
            File file = new File(new File(data, "Files"), path.substring("Files/".length()));
            if (path.indexOf('/', "Files/".length()) >= 0 || path.contains("..") || !file.isFile()) {
                reply(exchange, 404, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
            return;
        }
        switch (path) {
            case "getVideo.php":
                reply(exchange, 200, campaign(params.get("campid"), params.getOrDefault("lastCampId", "-1")).replace("{files}", files));
                break;
            case "AddUser.php":
                String pid = players.computeIfAbsent(params.getOrDefault("imei", ""), imei -> String.valueOf(1000 + players.size()));
                reply(exchange, 200, "{\"pid\":\"" + pid + "\",\"plname\":\"" + params.getOrDefault("Name", "") + "\",\"plemail\":\""
                        + params.getOrDefault("email", "") + "\",\"plphone\":\"" + params.getOrDefault("phoneno", "") + "\"}");
                break;
            case "addToUserApp.php":
                String code = Integer.toHexString((params.get("pkgName") + ":" + params.get("playerId")).hashCode());
                reply(exchange, 200, "{\"shareCode\":\"" + code + "\"}");
                break;
            case "CrashReport.php":
                File reports = new File(data, "reports");
                reports.mkdirs();
                String name = (params.get("Identifier") + "_" + params.get("fileName")).replace('/', '_');
                Files.writeString(new File(reports, name).toPath(), params.getOrDefault("report", ""));
                reply(exchange, 200, "1");
                break;
            default:
                reply(exchange, 404, "");
        }
    }

    // the campaign named campid, else the first after lastCampId in id order, wrapping round; "-1" when none
    private String campaign(String campid, String lastCampId) throws IOException {
        TreeMap<Long, File> campaigns = new TreeMap<>();
        File[] found = new File(data, "campaigns").listFiles((dir, name) -> name.matches("\\d+\\.json"));
        for (File f : found == null ? new File[0] : found) {
            campaigns.put(Long.parseLong(f.getName().replace(".json", "")), f);
        }
        File chosen;
        if (campid != null) {
            chosen = campid.matches("\\d+") ? campaigns.get(Long.parseLong(campid)) : null;
        } else {
            Map.Entry<Long, File> next = campaigns.higherEntry(lastCampId.matches("\\d+") ? Long.parseLong(lastCampId) : -1L);
            chosen = next != null ? next.getValue() : campaigns.isEmpty() ? null : campaigns.firstEntry().getValue();
        }
        return chosen == null ? "-1" : Files.readString(chosen.toPath()).replace("\n", "").replace("\r", "");
    }

    private void acceptNotifyClients() {
        while (!notify.isClosed()) {
            try {
                Socket client = notify.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> serveNotifications(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveNotifications(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String hello = in.readLine();
            Matcher list = Pattern.compile("\"pkgs\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(hello == null ? "" : hello);
            List<String> pkgs = new ArrayList<>();
            Matcher pkg = Pattern.compile("\"([^\"]*)\"").matcher(list.find() ? list.group(1) : "");
            while (pkg.find()) {
                pkgs.add(pkg.group(1));
            }
            File[] queued = new File(data, "notifications").listFiles((dir, name) -> name.endsWith(".json"));
            for (File f : queued == null ? new File[0] : queued) {
                String line = Files.readString(f.toPath()).replace("\n", "").replace("\r", "");
                Matcher target = Pattern.compile("\"pkgNameAndroid\"\\s*:\\s*\"([^\"]*)\"").matcher(line);
                if (target.find() && pkgs.contains(target.group(1))) {
                    out.println(line);
                }
            }
            while (!out.checkError()) {
                out.println("alive");
                Thread.sleep(10000);
            }
        } catch (IOException | InterruptedException e) {
            // the client has gone
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
