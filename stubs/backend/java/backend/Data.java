/*
 * Part of the backend stand-in (see StandInServer): its data files, read once at start, with
 * lookups and the time arithmetic the routes share. Dates in the data are day offsets from today,
 * so the trips stay upcoming whenever the stand-in runs.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

final class Data {

    final JsonNode places;
    final JsonNode flights;
    final JsonNode trains;
    final JsonNode market;
    final JsonNode users;
    private final File dataDir;
    private final File rawDir;

    Data(File dataDir, File rawDir) throws IOException {
        this.dataDir = dataDir;
        this.rawDir = rawDir;
        places = read("places.json");
        flights = read("flights.json");
        trains = read("trains.json");
        market = read("market.json");
        users = read("users.json");
    }

    private JsonNode read(String name) throws IOException {
        return StandInServer.JSON.readTree(new File(dataDir, name));
    }

    /** The element of places/flights/trains list whose field equals value, ignoring case; null if none. */
    static ObjectNode find(JsonNode list, String field, String value) {
        if (value != null) {
            for (JsonNode item : list) {
                if (value.equalsIgnoreCase(item.path(field).asText())) {
                    return (ObjectNode) item;
                }
            }
        }
        return null;
    }

    ObjectNode airport(String iata) {
        return find(places.path("airports"), "iata", iata);
    }

    ObjectNode station(String code) {
        return find(places.path("stations"), "code", code);
    }

    ObjectNode airline(String iata) {
        return find(places.path("airlines"), "iata", iata);
    }

    ObjectNode schedule(String carrier, String number) {
        for (JsonNode schedule : flights.path("schedules")) {
            if (schedule.path("carrier").asText().equalsIgnoreCase(carrier)
                    && schedule.path("number").asText().equals(number)) {
                return (ObjectNode) schedule;
            }
        }
        return null;
    }

    /** The status row of a flight on the given day offset (a row without one: every day), or null. */
    ObjectNode status(String carrier, String number, int dayOffset) {
        for (JsonNode status : flights.path("status")) {
            if (status.path("carrier").asText().equalsIgnoreCase(carrier)
                    && status.path("number").asText().equals(number)
                    && (!status.has("dayOffset") || status.path("dayOffset").asInt() == dayOffset)) {
                return (ObjectNode) status;
            }
        }
        return null;
    }

    static ObjectNode object() {
        return StandInServer.JSON.createObjectNode();
    }

    static ArrayNode array() {
        return StandInServer.JSON.createArrayNode();
    }

    static LocalDate day(int offset, String zone) {
        return LocalDate.now(ZoneId.of(zone)).plusDays(offset);
    }

    /** Epoch ms of a local "HH:mm" time on a date in a zone. */
    static long epoch(LocalDate date, String time, String zone) {
        return date.atTime(LocalTime.parse(time)).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
    }

    /** A file the app ships in src/main/res/raw, or 404. */
    StandInServer.Reply rawFile(String name) throws IOException {
        File file = new File(rawDir, name);
        return file.isFile() ? new StandInServer.Reply(200, "application/json; charset=utf-8",
                StandInServer.readFile(file)) : StandInServer.Reply.status(404);
    }

    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        TYPES.put("html", "text/html; charset=utf-8");
        TYPES.put("js", "application/javascript; charset=utf-8");
        TYPES.put("json", "application/json; charset=utf-8");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
    }

    /** A file under data/static by its path, or 404. */
    StandInServer.Reply staticFile(String path) throws IOException {
        File root = new File(dataDir, "static");
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            return StandInServer.Reply.status(404);
        }
        String type = TYPES.get(path.substring(path.lastIndexOf('.') + 1));
        return new StandInServer.Reply(200, type == null ? "application/octet-stream" : type,
                StandInServer.readFile(file));
    }
}
