/*
 * Part of the backend stand-in (see StandInServer): flight PNR lookup, flight status, route
 * schedules, airport search and retrieve booking, from flights.json and places.json; and the pages
 * of the outside sites (airline suggest, the two airline booking sites) the app's HTTP client sends
 * here in the LOCAL environment.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Data.array;
import static backend.Data.object;

final class FlightRoutes {

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final Data data;
    /** Secrets handed out by the Air India reservations page. */
    private final Set<String> secrets = ConcurrentHashMap.newKeySet();
    /** Malaysia Airlines sessions: cookie value to PNR. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    FlightRoutes(Data data) {
        this.data = data;
    }

    void register(StandInServer server) {
        server.route("GET", "/rest/trip/flight/pnr_status", this::pnrStatus);
        server.route("POST", "/rest/trip/flight/pnr_status", this::pnrStatus);
        server.route("GET", "/api/flights/track/number", this::flightStatus);
        server.route("GET", "/api/flights/schedule/route/arrive", this::routeSchedule);
        server.route("GET", "/api/flights/locations/search", this::airportSearch);
        server.route("GET", "/api/flights/retrieve/", this::retrieveBooking);
        server.route("GET", "/go/Suggest/airlineSuggest.do", this::airlineSuggest);
        server.route("GET", "/itd/itd/lang/en/reservations", this::airIndiaHome);
        server.route("POST", "/itd/itd/lang/en/reservations/guestlogon", this::airIndiaLogon);
        server.route("POST", "/MHOnline/ReservationRetrieveRemote.do", this::malaysianRetrieve);
        server.route("GET", "/MHOnline/ConfirmationForward.do", this::malaysianConfirmation);
    }

    private ObjectNode booking(String pnr) {
        return Data.find(data.flights.path("bookings"), "pnr", pnr);
    }

    /** The booking by pnr (and airline, and last name unless "dummy"); the POST body is only logged. */
    private StandInServer.Reply pnrStatus(StandInServer.Req req) throws Exception {
        ObjectNode booking = booking(req.q("pnr"));
        String airline = req.q("airlineCode");
        String lastName = req.q("lastName");
        if (booking == null || airline != null && !airline.equalsIgnoreCase(booking.path("carrier").asText())
                || lastName != null && !"dummy".equals(lastName)
                && !lastName.equalsIgnoreCase(booking.path("lastName").asText())) {
            return StandInServer.Reply.status(404);
        }
        ObjectNode answer = object().put("pnr", booking.path("pnr").asText());
        ArrayNode passengers = answer.putArray("passengers");
        for (JsonNode pax : booking.path("passengers")) {
            passengers.add(pax.path("firstName").asText() + " " + pax.path("lastName").asText());
        }
        ArrayNode segments = answer.putArray("segments");
        for (JsonNode leg : booking.path("legs")) {
            segments.add(segment(leg));
        }
        return StandInServer.Reply.json(answer);
    }

    private ObjectNode segment(JsonNode leg) {
        String carrier = leg.path("carrier").asText();
        String number = leg.path("number").asText();
        int dayOffset = leg.path("dayOffset").asInt();
        ObjectNode schedule = data.schedule(carrier, number);
        ObjectNode from = data.airport(schedule.path("from").asText());
        ObjectNode to = data.airport(schedule.path("to").asText());
        ObjectNode airline = data.airline(carrier);
        LocalDate date = Data.day(dayOffset, from.path("tz").asText());
        long departure = Data.epoch(date, schedule.path("dep").asText(), from.path("tz").asText());
        long arrival = Data.epoch(date.plusDays(schedule.path("arrDayAdj").asInt()),
                schedule.path("arr").asText(), to.path("tz").asText());
        ObjectNode status = data.status(carrier, number, dayOffset);
        ObjectNode segment = object()
                .put("origin", from.path("city").asText()).put("destination", to.path("city").asText())
                .put("departAirportCode", from.path("iata").asText()).put("departAirport", from.path("name").asText())
                .put("departureTerminal", schedule.path("depTerminal").asText())
                .put("departTimezone", from.path("tz").asText())
                .put("arriveAirportCode", to.path("iata").asText()).put("arriveAirport", to.path("name").asText())
                .put("arrivalTerminal", schedule.path("arrTerminal").asText())
                .put("arriveTimezone", to.path("tz").asText())
                .put("aircraft", schedule.path("equipment").path("name").asText())
                .put("airlineName", airline.path("name").asText()).put("airlineCode", carrier)
                .put("flightNumber", number)
                .put("scheduledDeparture", departure).put("scheduledArrival", arrival)
                .put("stops", 0)
                .put("delay", status == null ? 0 : status.path("depDelayMin").asInt())
                .put("updated", false).put("delayInfoAvailable", status != null)
                .put("bookingClass", leg.path("bookingClass").asText())
                .put("checkinUrl", airline.path("checkinUrl").asText())
                .put("airlinePhone", airline.path("phone").asText());
        if (status != null) {
            long departed = departure + status.path("depDelayMin").asLong() * 60000L;
            long arrived = arrival + status.path("arrDelayMin").asLong() * 60000L;
            segment.put(status.path("departed").asBoolean() ? "actualDeparture" : "estimatedDeparture", departed);
            segment.put(status.path("arrived").asBoolean() ? "actualArrival" : "estimatedArrival", arrived);
        }
        return segment;
    }

    /** The status row of the flight on the date of departDt (yyyyMMdd...). */
    private StandInServer.Reply flightStatus(StandInServer.Req req) throws Exception {
        ObjectNode answer = object();
        ArrayNode statuses = answer.putArray("flightStatuses");
        ObjectNode appendix = answer.putObject("appendix");
        ArrayNode airports = appendix.putArray("airports");
        ArrayNode airlines = appendix.putArray("airlines");
        String carrier = req.q("airlineCode");
        String number = req.q("flightNo");
        String departDt = req.q("departDt");
        ObjectNode schedule = data.schedule(carrier, number);
        if (schedule == null || departDt == null || departDt.length() < 8) {
            return StandInServer.Reply.json(answer);
        }
        ObjectNode from = data.airport(schedule.path("from").asText());
        ObjectNode to = data.airport(schedule.path("to").asText());
        LocalDate date = LocalDate.parse(departDt.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        int dayOffset = (int) (date.toEpochDay() - Data.day(0, from.path("tz").asText()).toEpochDay());
        ObjectNode status = data.status(carrier, number, dayOffset);
        if (status == null) {
            return StandInServer.Reply.json(answer);
        }
        // a schedule without "dep" flies at the requested time (departDt, to the minute), durationMin long
        boolean anyTime = !schedule.has("dep") && departDt.length() >= 12;
        long departure = Data.epoch(date, anyTime ? departDt.substring(8, 10) + ":" + departDt.substring(10, 12)
                : schedule.path("dep").asText(), from.path("tz").asText());
        long arrival = anyTime ? departure + schedule.path("durationMin").asLong() * 60000L
                : Data.epoch(date.plusDays(schedule.path("arrDayAdj").asInt()), schedule.path("arr").asText(), to.path("tz").asText());
        int depDelay = status.path("depDelayMin").asInt();
        int arrDelay = status.path("arrDelayMin").asInt();
        ObjectNode times = object();
        times.set("scheduledGateDeparture", local(departure, from));
        times.set(status.path("departed").asBoolean() ? "actualGateDeparture" : "estimatedGateDeparture",
                local(departure + depDelay * 60000L, from));
        times.set(status.path("arrived").asBoolean() ? "actualGateArrival" : "estimatedGateArrival",
                local(arrival + arrDelay * 60000L, to));
        ObjectNode flightStatus = statuses.addObject()
                .put("carrierFsCode", carrier).put("flightNumber", number)
                .put("departureAirportFsCode", from.path("iata").asText())
                .put("arrivalAirportFsCode", to.path("iata").asText())
                .put("status", status.path("code").asText());
        flightStatus.set("operationalTimes", times);
        flightStatus.putObject("delays").put("departureGateDelayMinutes", depDelay)
                .put("arrivalGateDelayMinutes", arrDelay);
        flightStatus.putObject("airportResources")
                .put("departureTerminal", schedule.path("depTerminal").asText())
                .put("arrivalTerminal", schedule.path("arrTerminal").asText());
        for (ObjectNode airport : new ObjectNode[] {from, to}) {
            airports.addObject().put("iata", airport.path("iata").asText()).put("name", airport.path("name").asText());
        }
        airlines.addObject().put("iata", carrier).put("name", data.airline(carrier).path("name").asText());
        return StandInServer.Reply.json(answer);
    }

    private static ObjectNode local(long epoch, ObjectNode airport) {
        return object().put("dateLocal",
                LOCAL_TIME.format(Instant.ofEpochMilli(epoch).atZone(ZoneId.of(airport.path("tz").asText()))));
    }

    /** The non-stop flights of the route, with the airports, airlines and aircraft they name. */
    private StandInServer.Reply routeSchedule(StandInServer.Req req) throws Exception {
        ObjectNode answer = object();
        ArrayNode flights = answer.putArray("flights");
        ObjectNode appendix = answer.putObject("appendix");
        ArrayNode airlines = appendix.putArray("airlines");
        ArrayNode airports = appendix.putArray("airports");
        ArrayNode equipments = appendix.putArray("equipments");
        for (JsonNode schedule : data.flights.path("schedules")) {
            if (!schedule.has("dep") || !schedule.path("from").asText().equalsIgnoreCase(req.q("departAirportCode"))
                    || !schedule.path("to").asText().equalsIgnoreCase(req.q("arriveAirportCode"))) {
                continue;
            }
            String carrier = schedule.path("carrier").asText();
            String dep = schedule.path("dep").asText() + ":00.000";
            // a schedule without "arr" gives its flight no arrival time
            String arr = schedule.has("arr") ? schedule.path("arr").asText() + ":00.000" : null;
            ObjectNode flight = flights.addObject().put("flightType", "NON_STOP");
            ObjectNode leg = flight.putArray("flightLegs").addObject()
                    .put("flightNumber", schedule.path("number").asText())
                    .put("carrierFsCode", carrier)
                    .put("departureAirportFsCode", schedule.path("from").asText())
                    .put("arrivalAirportFsCode", schedule.path("to").asText())
                    .put("departureTime", dep).put("arrivalTime", arr)
                    .put("departureDateAdjustment", 0)
                    .put("arrivalDateAdjustment", schedule.path("arrDayAdj").asInt())
                    .put("departureTerminal", schedule.path("depTerminal").asText())
                    .put("arrivalTerminal", schedule.path("arrTerminal").asText());
            leg.putArray("equipmentCodes").add(schedule.path("equipment").path("iata").asText());
            // the appendix names only the airlines places.json knows
            if (Data.find(airlines, "fs", carrier) == null && data.airline(carrier) != null) {
                airlines.addObject().put("fs", carrier).put("name", data.airline(carrier).path("name").asText());
            }
            if (Data.find(equipments, "iata", schedule.path("equipment").path("iata").asText()) == null) {
                equipments.add(schedule.path("equipment"));
            }
            for (String code : new String[] {schedule.path("from").asText(), schedule.path("to").asText()}) {
                if (Data.find(airports, "iata", code) == null) {
                    ObjectNode airport = data.airport(code);
                    airports.addObject().put("iata", code).put("name", airport.path("name").asText())
                            .put("city", airport.path("city").asText())
                            .put("cityCode", airport.path("cityCode").asText())
                            .put("timeZoneRegionName", airport.path("tz").asText());
                }
            }
        }
        return StandInServer.Reply.json(answer);
    }

    /** Airports whose code, city or name holds q. */
    private StandInServer.Reply airportSearch(StandInServer.Req req) throws Exception {
        ObjectNode answer = object();
        ArrayNode results = answer.putArray("r");
        String q = req.q("q") == null ? "" : req.q("q").toLowerCase();
        for (JsonNode airport : data.places.path("airports")) {
            String city = airport.path("city").asText();
            String name = airport.path("name").asText();
            if (results.size() < 10 && (airport.path("iata").asText() + " " + city + " " + name).toLowerCase().contains(q)) {
                results.addObject().put("c", airport.path("iata").asText())
                        .put("n", city + ", " + airport.path("country").asText() + " - " + name);
            }
        }
        return StandInServer.Reply.json(answer);
    }

    /** The booking's segments, passengers and each passenger's status per segment; unknown: no data. */
    private StandInServer.Reply retrieveBooking(StandInServer.Req req) throws Exception {
        ObjectNode booking = booking(req.q("trip-id"));
        if (booking == null || booking.has("providerId")
                && !booking.path("providerId").asText().equals(req.q("provider"))) {
            return StandInServer.Reply.json(object());
        }
        ObjectNode bookingData = object().put("cabinType", booking.path("cabinType").asText());
        ArrayNode segments = bookingData.putObject("flights").putArray("flightList").addObject()
                .putObject("segments").putArray("segmentList");
        JsonNode legs = booking.path("legs");
        for (int i = 0; i < legs.size(); i++) {
            ObjectNode schedule = data.schedule(legs.get(i).path("carrier").asText(), legs.get(i).path("number").asText());
            segments.addObject().put("departAirportCode", schedule.path("from").asText())
                    .put("arriveAirportCode", schedule.path("to").asText())
                    .put("airlineCode", schedule.path("carrier").asText())
                    .put("flightNumber", schedule.path("number").asInt()).put("segmentIndex", i);
        }
        ArrayNode paxInfo = bookingData.putArray("paxInfoList");
        ArrayNode paxPricing = bookingData.putArray("paxPricingInfoList");
        JsonNode passengers = booking.path("passengers");
        for (int i = 0; i < passengers.size(); i++) {
            JsonNode pax = passengers.get(i);
            paxInfo.addObject().put("index", i).put("title", pax.path("title").asText())
                    .put("firstName", pax.path("firstName").asText()).put("lastName", pax.path("lastName").asText());
            ArrayNode bookingInfo = paxPricing.addObject().put("paxInfoIndex", i).putArray("bookingInfoList");
            for (int j = 0; j < legs.size(); j++) {
                bookingInfo.addObject().put("segmentIndex", j).put("bookingStatus", pax.path("status").asText());
            }
        }
        ObjectNode answer = object();
        answer.set("data", bookingData);
        return StandInServer.Reply.json(answer);
    }

    /** O1: airlines whose code or name holds term; the match is starred in the label, as the site marks it. */
    private StandInServer.Reply airlineSuggest(StandInServer.Req req) throws Exception {
        ArrayNode answer = array();
        String term = req.q("term") == null ? "" : req.q("term");
        int max = req.q("desiredResults") == null ? 10 : Integer.parseInt(req.q("desiredResults"));
        for (JsonNode airline : data.places.path("airlines")) {
            String label = airline.path("name").asText() + " (" + airline.path("iata").asText() + ")";
            int at = label.toLowerCase().indexOf(term.toLowerCase());
            if (at >= 0 && answer.size() < max) {
                answer.addObject().put("id", airline.path("iata").asText()).put("label", label.substring(0, at)
                        + "*" + label.substring(at, at + term.length()) + "*" + label.substring(at + term.length()));
            }
        }
        return StandInServer.Reply.json(answer);
    }

    /** O3, first page: the guest logon form with a fresh hidden secret. */
    private StandInServer.Reply airIndiaHome(StandInServer.Req req) {
        String secret = UUID.randomUUID().toString();
        secrets.add(secret);
        return StandInServer.Reply.text("text/html", "<html><body><form method=post action=\"reservations/guestlogon\">"
                + "<input type=\"hidden\" class=\"hidden\" name=\"secret\" value=\"" + secret + "\">"
                + "<input name=\"forename\"><input name=\"surname\"><input name=\"reference\">"
                + "<input type=\"submit\" name=\"viewButton\" value=\"View\"></form></body></html>");
    }

    /** O3, logon: the booking page for a known secret, reference and surname. */
    private StandInServer.Reply airIndiaLogon(StandInServer.Req req) {
        Map<String, String> form = req.form();
        if (!secrets.remove(String.valueOf(form.get("secret")))) {
            return StandInServer.Reply.status(403);
        }
        ObjectNode booking = booking(form.get("reference"));
        if (booking == null || !booking.path("lastName").asText().equalsIgnoreCase(form.get("surname"))) {
            return StandInServer.Reply.status(404);
        }
        return bookingPage(booking);
    }

    /** O4, retrieve: opens a session (cookie) on the booking of reference and last name. */
    private StandInServer.Reply malaysianRetrieve(StandInServer.Req req) {
        Map<String, String> form = req.form();
        ObjectNode booking = booking(form.get("bookingReference"));
        if (booking == null || !booking.path("lastName").asText()
                .equalsIgnoreCase(form.get("remoteSearchCriteria.travelerLastName"))) {
            return StandInServer.Reply.status(404);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, booking.path("pnr").asText());
        StandInServer.Reply reply = StandInServer.Reply.text("application/json", "{\"status\":\"OK\"}");
        reply.headers.put("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        return reply;
    }

    /** O4, confirmation: the booking page of the session's booking. */
    private StandInServer.Reply malaysianConfirmation(StandInServer.Req req) {
        String session = req.cookie("JSESSIONID");
        String pnr = session == null ? null : sessions.get(session);
        return pnr == null ? StandInServer.Reply.status(404) : bookingPage(booking(pnr));
    }

    private StandInServer.Reply bookingPage(ObjectNode booking) {
        StringBuilder page = new StringBuilder("<html><body><h1>Booking " + booking.path("pnr").asText()
                + "</h1><table>");
        for (JsonNode pax : booking.path("passengers")) {
            page.append("<tr><td>Passenger</td><td>").append(pax.path("title").asText()).append(' ')
                    .append(pax.path("firstName").asText()).append(' ').append(pax.path("lastName").asText())
                    .append("</td></tr>");
        }
        for (JsonNode leg : booking.path("legs")) {
            ObjectNode segment = segment(leg);
            page.append("<tr><td>Flight</td><td>").append(segment.path("airlineCode").asText()).append(' ')
                    .append(segment.path("flightNumber").asText()).append(' ')
                    .append(segment.path("departAirportCode").asText()).append('-')
                    .append(segment.path("arriveAirportCode").asText()).append(' ')
                    .append(LOCAL_TIME.format(Instant.ofEpochMilli(segment.path("scheduledDeparture").asLong())
                            .atZone(ZoneId.of(segment.path("departTimezone").asText()))))
                    .append("</td></tr>");
        }
        return StandInServer.Reply.text("text/html", page.append("</table></body></html>").toString());
    }
}
