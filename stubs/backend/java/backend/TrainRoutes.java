/*
 * Part of the backend stand-in (see StandInServer): train PNR status, station coordinates and the
 * PNR confirmation prediction, from trains.json and places.json.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Data.array;
import static backend.Data.object;

final class TrainRoutes {

    private static final String ZONE = "Asia/Kolkata";
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");

    private final Data data;

    TrainRoutes(Data data) {
        this.data = data;
    }

    void register(StandInServer server) {
        server.route("GET", "/rest/trip/train/pnr_status", this::pnrStatus);
        server.route("GET", "/action/content/trainstation", this::stationLatLon);
        server.route("POST", "/pnrprediction/", this::prediction);
    }

    /**
     * The PNR as a trip holding one TRAIN itinerary, in the shape and keys the sync parser
     * reads, times from the train's stops.
     */
    private StandInServer.Reply pnrStatus(StandInServer.Req req) throws Exception {
        ObjectNode pnr = Data.find(data.trains.path("pnrs"), "pnr", req.q("pnr"));
        if (pnr == null) {
            return StandInServer.Reply.status(404);
        }
        ObjectNode train = Data.find(data.trains.path("trains"), "number", pnr.path("train").asText());
        LocalDate start = Data.day(pnr.path("startDay").asInt(), ZONE);
        JsonNode from = stop(train, pnr.path("from").asText());
        JsonNode boarding = stop(train, pnr.path("boarding").asText());
        JsonNode upto = stop(train, pnr.path("upto").asText());
        JsonNode to = stop(train, pnr.path("to").asText());
        ObjectNode boardingStation = data.station(boarding.path("code").asText());
        ObjectNode uptoStation = data.station(upto.path("code").asText());
        int delay = pnr.path("delayMin").asInt();
        ObjectNode answer = object().put("type", "TRAIN").put("typeVersion", 1)
                .put("pnr", pnr.path("pnr").asText()).put("deleted", false)
                .put("trainNumber", train.path("number").asText()).put("trainName", train.path("name").asText())
                .put("departStationCode", from.path("code").asText())
                .put("departStationName", data.station(from.path("code").asText()).path("name").asText())
                .put("boardingStationCode", boarding.path("code").asText())
                .put("boardingStationName", boardingStation.path("name").asText())
                .put("arriveStationCode", to.path("code").asText())
                .put("arriveStationName", data.station(to.path("code").asText()).path("name").asText())
                .put("deboardingStationCode", upto.path("code").asText())
                .put("deboardingStationName", uptoStation.path("name").asText())
                .put("scheduledDepartTime", time(start, from, "dep"))
                .put("scheduledBoardTime", time(start, boarding, "dep"))
                .put("scheduledDeboardTime", time(start, upto, "arr"))
                .put("scheduledArriveTime", time(start, to, "arr"))
                .put("departPlatform", boarding.path("platform").asInt())
                .put("arrivePlatform", upto.path("platform").asInt())
                .put("boardingStationHasWifi", boardingStation.path("wifi").asBoolean())
                .put("deboardingStationHasWifi", uptoStation.path("wifi").asBoolean())
                .put("trainBoardCity", boardingStation.path("city").asText())
                .put("trainEmbarkCity", uptoStation.path("city").asText())
                .put("fare", pnr.path("fare").asInt()).put("fareClass", pnr.path("class").asText())
                .put("quota", pnr.path("quota").asText())
                .put("chartPrepared", pnr.path("chartPrepared").asBoolean()).put("scheduleUpdated", upto.has("arr"))
                .put("runningStatus", delay == 0 ? "On time"
                        : String.format("Late by %02d Hour(s) %02d Minute(s)", delay / 60, delay % 60))
                .put("userEmail", "").put("creationSrc", "APP").put("lastUpdate", System.currentTimeMillis());
        ArrayNode passengers = answer.putArray("passengers");
        int n = 1;
        for (JsonNode pax : pnr.path("passengers")) {
            passengers.addObject().put("name", "Passenger " + n++).put("seat", pax.path("booking").asText())
                    .put("status", pax.path("current").asText());
        }
        ObjectNode trip = object().put("version", 1);
        trip.putArray("itineraries").add(answer);
        return StandInServer.Reply.json(trip);
    }

    private static JsonNode stop(JsonNode train, String code) {
        return Data.find(train.path("stops"), "code", code);
    }

    /** The time of a stop ("arr" or "dep", the other one where it has none) on the run that started on start. */
    private static long time(LocalDate start, JsonNode stop, String which) {
        String time = stop.has(which) ? stop.path(which).asText() : stop.path("arr".equals(which) ? "dep" : "arr").asText();
        return Data.epoch(start.plusDays(stop.path("day").asInt() - 1), time, ZONE);
    }

    /** The station's coordinates as strings, [] when unknown. */
    private StandInServer.Reply stationLatLon(StandInServer.Req req) throws Exception {
        ArrayNode answer = array();
        ObjectNode station = data.station(req.q("value"));
        if (station != null) {
            answer.addObject().put("lat", station.path("lat").asText()).put("lon", station.path("lon").asText());
        }
        return StandInServer.Reply.json(answer);
    }

    /**
     * One prediction per item, in order, from its current status: confirmed 1, cancelled 0, a
     * waiting-list or RAC number n gives 10/(n+10), halved once the chart is prepared.
     */
    private StandInServer.Reply prediction(StandInServer.Req req) throws Exception {
        JsonNode request;
        try {
            request = StandInServer.JSON.readTree(req.form().get("data"));
        } catch (Exception e) {
            request = null;
        }
        if (request == null || !request.path("items").isArray()) {
            return StandInServer.Reply.json(object().put("e", true));
        }
        ObjectNode answer = object().put("e", false);
        ArrayNode predictions = answer.putArray("predictions");
        boolean chartPrepared = request.path("chartPrepared").asBoolean();
        for (JsonNode item : request.path("items")) {
            String status = item.path("currentStatus").asText().toUpperCase();
            Matcher number = NUMBER.matcher(status);
            double chance;
            if (status.startsWith("CNF")) {
                chance = 1;
            } else if (status.startsWith("CAN")) {
                chance = 0;
            } else if (number.find()) {
                int n = Integer.parseInt(number.group(1));
                chance = 10.0 / (n + 10) / (chartPrepared ? 2 : 1);
            } else {
                predictions.addObject().put("e", true).put("text", "No prediction for " + status);
                continue;
            }
            predictions.addObject().put("e", false)
                    .put("color", chance >= 0.8 ? "green" : chance >= 0.6 ? "orange" : "red")
                    .put("confirmChance", chance)
                    .put("currentStatus", item.path("currentStatus").asText())
                    .put("class", item.path("class").asText()).put("date", item.path("date").asText())
                    .put("text", Math.round(chance * 100) + "% chance of confirmation");
        }
        return StandInServer.Reply.json(answer);
    }
}
