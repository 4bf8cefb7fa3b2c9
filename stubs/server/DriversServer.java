// Stand-in for the drivers app's server, which can't be had here. A small HTTP server on this
// machine that keeps drivers, buses, checkpoints and tickets in memory, seeded from data.txt beside
// it, and answers the app's calls (DriverService and ReaderActivity.checkQRCode) from that state.
// It uses the JDK alone and is not part of the app. From the project's folder:
//     java stubs/server/DriversServer.java 8080 [stubs/server/data.txt]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DriversServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern DRIVER_PATH = Pattern.compile("driver/(\\d+)/");

    record Driver(int id, String email, String password, String settle, boolean active) {
    }

    record Checkpoint(int id, String name, String color) {
    }

    static final class Bus {
        int id;
        String reference;
        String cardlanUuid;
        boolean active;
        Checkpoint checkpoint;
        boolean operational;
    }

    static final class Ticket {
        String type;
        int totalTrips;
        int usedTrips;
        String expirationDate;
    }

    private static final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    private static final Map<Integer, Checkpoint> checkpoints = new LinkedHashMap<>();
    private static final Map<Integer, Bus> buses = new LinkedHashMap<>();
    private static final Map<String, Ticket> tickets = new HashMap<>();

    public static void main(String[] args) throws IOException {
        load(Path.of(args.length > 1 ? args[1] : "stubs/server/data.txt"));
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", DriversServer::handle);
        server.start();
        System.out.println("Server stand-in: point the app at http://127.0.0.1:" + port + "/api/v1/");
    }

    private static void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "driver" -> drivers.put(Integer.parseInt(f[1]),
                        new Driver(Integer.parseInt(f[1]), f[2], f[3], f[4], Boolean.parseBoolean(f[5])));
                case "checkpoint" -> checkpoints.put(Integer.parseInt(f[1]),
                        new Checkpoint(Integer.parseInt(f[1]), f[2], f[3]));
                case "bus" -> {
                    Bus bus = new Bus();
                    bus.id = Integer.parseInt(f[1]);
                    bus.reference = f[2];
                    bus.cardlanUuid = f[3];
                    bus.active = Boolean.parseBoolean(f[4]);
                    bus.checkpoint = checkpoints.get(Integer.parseInt(f[5]));
                    bus.operational = Boolean.parseBoolean(f[6]);
                    buses.put(bus.id, bus);
                }
                case "ticket" -> {
                    Ticket ticket = new Ticket();
                    ticket.type = f[2];
                    ticket.totalTrips = Integer.parseInt(f[3]);
                    ticket.usedTrips = Integer.parseInt(f[4]);
                    ticket.expirationDate = f[5];
                    tickets.put(f[1], ticket);
                }
                default -> throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Matcher driverPath = DRIVER_PATH.matcher(path);
        int status = 200;
        String body;

        if (method.equals("POST") && path.equals("driver/login/")) {
            Driver driver = drivers.values().stream()
                    .filter(d -> d.email().equals(form.get("username")) && d.password().equals(form.get("password")))
                    .findFirst().orElse(null);
            if (driver != null) {
                body = json(driver);
            } else {
                status = 401;
                body = "{\"detail\": \"Usuari o contrasenya incorrectes\"}";
            }
        } else if (method.equals("GET") && path.equals("driver/configuration/")) {
            body = "{\"buses\": [" + buses.values().stream().map(DriversServer::json).collect(Collectors.joining(", "))
                    + "], \"checkpoints\": [" + checkpoints.values().stream().map(DriversServer::json)
                    .collect(Collectors.joining(", ")) + "]}";
        } else if (method.equals("PATCH") && path.equals("driver/update/")) {
            Bus bus = buses.get(number(form.get("bus_id")));
            Checkpoint checkpoint = checkpoints.get(number(form.get("checkpoint_id")));
            if (bus != null && checkpoint != null) {
                bus.checkpoint = checkpoint;
                bus.operational = Boolean.parseBoolean(form.get("operational"));
                body = json(bus);
            } else {
                status = 404;
                body = "{\"detail\": \"Bus o parada desconeguts\"}";
            }
        } else if (method.equals("GET") && driverPath.matches()) {
            Driver driver = drivers.get(Integer.parseInt(driverPath.group(1)));
            status = driver != null ? 200 : 404;
            body = driver != null ? json(driver) : "{\"detail\": \"Conductor desconegut\"}";
        } else if (method.equals("GET") && path.equals("cardlan/validate/")) {
            Ticket ticket = tickets.get(parse(exchange.getRequestURI().getRawQuery()).get("code"));
            if (ticket != null) {
                body = validate(ticket);
            } else {
                status = 400;
                body = "{\"detail\": \"Codi desconegut\"}";
            }
        } else {
            status = 404;
            body = "{\"detail\": \"No trobat\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Uses a trip of the ticket when it has one left; a pass (no trips) is valid until its date. */
    private static String validate(Ticket ticket) {
        String type = "{\"type\": " + quote(ticket.type) + ", ";
        if (OffsetDateTime.parse(ticket.expirationDate, DATE).isBefore(OffsetDateTime.now())) {
            return type + "\"error\": \"El bitllet va caducar el " + ticket.expirationDate.substring(0, 10)
                    + "\", \"error_code\": 200}";
        }
        if (ticket.totalTrips > 0 && ticket.usedTrips >= ticket.totalTrips) {
            return type + "\"error\": \"No queden viatges\", \"error_code\": 100}";
        }
        if (ticket.totalTrips > 0) {
            ticket.usedTrips++;
        }
        boolean usedUp = ticket.totalTrips > 0 && ticket.usedTrips == ticket.totalTrips;
        return type + "\"total_trips\": \"" + ticket.totalTrips + "\", \"used_trips\": \"" + ticket.usedTrips
                + "\", \"used_up\": \"" + (usedUp ? 1 : 0) + "\", \"expiration_date\": " + quote(ticket.expirationDate) + "}";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Integer number(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String json(Driver driver) {
        return "{\"id\": " + driver.id() + ", \"email\": " + quote(driver.email()) + ", \"settle\": "
                + quote(driver.settle()) + ", \"active\": " + driver.active() + "}";
    }

    private static String json(Checkpoint checkpoint) {
        return checkpoint == null ? "null" : "{\"id\": " + checkpoint.id() + ", \"name\": " + quote(checkpoint.name())
                + ", \"color\": " + quote(checkpoint.color()) + "}";
    }

    private static String json(Bus bus) {
        return "{\"id\": " + bus.id + ", \"active\": " + bus.active + ", \"reference\": " + quote(bus.reference)
                + ", \"cardlan_uuid\": " + quote(bus.cardlanUuid) + ", \"checkpoint\": " + json(bus.checkpoint)
                + ", \"operational\": " + bus.operational + "}";
    }
}
