/*
 * Working replacement for the GartaRa ride server (SafeConstants.HOST, http://rides.example),
 * which cannot be had here. JDK only (com.sun.net.httpserver): riders come from riders.csv in its
 * data folder, their photos from img/ there, missions are kept in memory, and every answer is
 * worked out from the request. Runs on its own from the project folder:
 *   java stubs/server/rides/RideServer.java [port (80)] [data folder (stubs/server/rides)]
 * and tests start it in-process.
 */
package rides;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Riders are loaded once from the CSV into an insertion-ordered map, and every request then goes
 * through one synchronized handler. That handler splits the path on slashes and dispatches by
 * segment count and prefix to a method for each route. Missions sit in a second ordered map, keyed
 * by a number taken from its size, so tracking picks the last match. The ratings stored on
 * missions feed the mean that both the nearby list and rate report. Every reply is hand-built
 * JSON, and a bad number met during dispatch becomes a 400.
 */
public class RideServer {

    static class Rider {
        String id, name, plate, phone;
        double lat, lon, rate;
    }

    static class Mission {
        int id, status = 1;
        String userID;
        Rider rider;
        Double rating;
    }

    private static final Map<String, Integer> ANSWERS = Map.of("ack", 2, "busy", -2, "pickup", 3, "done", -3, "abort", -4);

    private final Path dataDir;
    private final Map<String, Rider> riders = new LinkedHashMap<>();
    private final Map<Integer, Mission> missions = new LinkedHashMap<>();
    private HttpServer server;

    public RideServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(dataDir.resolve("riders.csv"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            Rider r = new Rider();
            r.id = f[0];
            r.name = f[1];
            r.plate = f[2];
            r.phone = f[3];
            r.lat = Double.parseDouble(f[4]);
            r.lon = Double.parseDouble(f[5]);
            r.rate = Double.parseDouble(f[6]);
            riders.put(r.id, r);
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/rides");
        new RideServer(dir).start(port);
        System.out.println("ride server on 127.0.0.1:" + port + " with riders from " + dir);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        String route = p.length >= 3 ? p[0] + "/" + p[1] + "/" + p[2] : p[0];
        try {
            if (p.length == 2 && p[0].equals("img")) {
                Path photo = dataDir.resolve("img").resolve(p[1]);
                if (Files.isRegularFile(photo)) {
                    send(ex, 200, "image/png", Files.readAllBytes(photo));
                } else {
                    failed(ex, 404, "no photo " + p[1]);
                }
            } else if (p.length == 4 && p[0].equals("data") && p[1].equals("bodas")) {
                near(ex, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            } else if (p.length == 6 && route.equals("data/book/mission") && ex.getRequestMethod().equals("POST")) {
                book(ex, p[3], p[4], p[5]);
            } else if (p.length == 5 && route.equals("data/track/mission")) {
                track(ex, p[3], p[4]);
            } else if (p.length == 5 && route.equals("data/response/mission")) {
                answer(ex, p[3], p[4]);
            } else if (p.length == 4 && route.equals("gartara/ci_boda/call_another_driver")) {
                answer(ex, p[3], "abort");
            } else if (p.length == 6 && route.equals("data/rate/boda")) {
                rate(ex, p[3], p[4], p[5], ex.getRequestHeaders().getFirst("Mission-ID"));
            } else {
                failed(ex, 404, "no such route " + ex.getRequestURI().getPath());
            }
        } catch (NumberFormatException e) {
            failed(ex, 400, "not a number: " + e.getMessage());
        }
    }

    private void near(HttpExchange ex, double lat, double lon) throws IOException {
        List<Rider> sorted = new ArrayList<>(riders.values());
        sorted.sort(Comparator.comparingDouble(r -> metres(lat, lon, r.lat, r.lon)));
        StringBuilder data = new StringBuilder();
        for (Rider r : sorted) {
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(q(r.id))
                    .append(",\"name\":").append(q(r.name)).append(",\"plate\":").append(q(r.plate))
                    .append(",\"phone\":").append(q(r.phone)).append(",\"lat\":").append(q(String.valueOf(r.lat)))
                    .append(",\"lon\":").append(q(String.valueOf(r.lon))).append(",\"rate\":").append(q(rateOf(r)))
                    .append(",\"distance\":").append(q(String.valueOf(Math.round(metres(lat, lon, r.lat, r.lon)))))
                    .append(",\"photo\":").append(q("./img/" + r.id + ".png")).append("}");
        }
        json(ex, 200, "{\"status\":\"success\",\"data\":[" + data + "]}");
    }

    private void book(HttpExchange ex, String userID, String bodaID, String phone) throws IOException {
        Rider r = riders.get(bodaID);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (r == null || !r.phone.equals(phone)) {
            failed(ex, 200, "no boda " + bodaID + " with phone " + phone);
        } else if (!md5(phone + userID + bodaID).equals(ex.getRequestHeaders().getFirst("User-Agent"))) {
            failed(ex, 200, "booking token refused");
        } else {
            double lat = Double.parseDouble(field(body, "userLat")), lon = Double.parseDouble(field(body, "userLon"));
            Mission m = new Mission();
            m.id = missions.size() + 1;
            m.userID = userID;
            m.rider = r;
            missions.put(m.id, m);
            String directions = r.name + " is " + Math.round(metres(r.lat, r.lon, lat, lon)) + " m "
                    + compass(lat, lon, r.lat, r.lon) + " of you";
            json(ex, 200, "{\"status\":\"success\",\"data\":{\"missionID\":" + q(String.valueOf(m.id))
                    + ",\"directions\":" + q(directions) + "}}");
        }
    }

    private void track(HttpExchange ex, String userID, String bodaID) throws IOException {
        Mission latest = null;
        for (Mission m : missions.values()) {
            if (m.userID.equals(userID) && m.rider.id.equals(bodaID)) {
                latest = m;
            }
        }
        if (latest == null) {
            failed(ex, 200, "no mission of " + userID + " with boda " + bodaID);
        } else {
            json(ex, 200, "{\"status\":\"success\",\"details\":{\"id\":" + q(String.valueOf(latest.id))
                    + ",\"status\":" + q(String.valueOf(latest.status)) + "}}");
        }
    }

    private void answer(HttpExchange ex, String missionID, String answer) throws IOException {
        Mission m = missions.get(Integer.valueOf(missionID));
        Integer status = ANSWERS.get(answer);
        if (m == null || status == null) {
            failed(ex, 200, m == null ? "no mission " + missionID : "no answer " + answer);
        } else {
            m.status = status;
            json(ex, 200, "{\"status\":\"success\",\"details\":" + q("mission " + m.id + " with " + m.rider.name + ": " + answer) + "}");
        }
    }

    private void rate(HttpExchange ex, String userID, String bodaID, String rate, String missionID) throws IOException {
        Mission m = missionID == null ? null : missions.get(Integer.valueOf(missionID));
        double score = Double.parseDouble(rate);
        if (m == null || !m.userID.equals(userID) || !m.rider.id.equals(bodaID)) {
            failed(ex, 200, "no mission " + missionID + " of " + userID + " with boda " + bodaID);
        } else if (score < 1 || score > 5) {
            failed(ex, 200, "a rate is from 1 to 5");
        } else {
            m.rating = score;
            json(ex, 200, "{\"status\":\"success\",\"details\":" + q(m.rider.name + " is now rated " + rateOf(m.rider)) + "}");
        }
    }

    // the mean of the rider's ratings, or the rate it came with while it has none
    private String rateOf(Rider r) {
        double sum = 0;
        int n = 0;
        for (Mission m : missions.values()) {
            if (m.rider == r && m.rating != null) {
                sum += m.rating;
                n++;
            }
        }
        return String.format(Locale.ROOT, "%.1f", n == 0 ? r.rate : sum / n);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // the compass point from the first position towards the second
    static String compass(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] points = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        return points[(int) Math.round(bearing / 45) % 8];
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        if (!m.find()) {
            throw new NumberFormatException("no " + name + " in " + json);
        }
        return m.group(1);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // the app reads a failure's reason as "data" (booking) or as "details" (the other answers)
    private static void failed(HttpExchange ex, int code, String why) throws IOException {
        json(ex, code, "{\"status\":\"failed\",\"data\":" + q(why) + ",\"details\":" + q(why) + "}");
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
