/*
 * Part of the backend stand-in (see StandInServer): named entities (image id, location), cab and
 * hotel availability, cross-sell ads and city deals, currency rates from places.json and
 * market.json; the remote config and providers documents from the raw files the app ships.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import static backend.Data.object;

final class ContentRoutes {

    private final Data data;

    ContentRoutes(Data data) {
        this.data = data;
    }

    void register(StandInServer server) {
        server.routePrefix("GET", "/rest/content/namedentity/retrieveByStationCode/", this::namedEntity);
        server.route("GET", "/rest/content/cabprovider/code", this::cabProvider);
        server.routePrefix("GET", "/rest/trains/hotelInfo/", this::hotelInfo);
        server.route("GET", "/api/v2/ads/crosssell", this::crossSell);
        server.route("GET", "/rest/ads/bbc", this::cityDeal);
        server.route("GET", "/action/content/currency", req -> StandInServer.Reply.json(data.market.path("currency")));
        server.route("GET", "/config/remote.json", req -> data.rawFile("remote_config_defaults.json"));
        server.route("GET", "/config/providers.json", req -> data.rawFile("providers.json"));
    }

    /** An airport (type A) or a station (type R) by code, or null. */
    private ObjectNode place(String type, String code) {
        return "A".equals(type) ? data.airport(code) : "R".equals(type) ? data.station(code) : null;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** keys=oid gives the image id, keys=point the location [lon, lat]; unknown: 404. */
    private StandInServer.Reply namedEntity(StandInServer.Req req) throws Exception {
        ObjectNode place = place(req.q("type"), last(req.path));
        if (place == null) {
            return StandInServer.Reply.status(404);
        }
        ObjectNode answer = object();
        if ("point".equals(req.q("keys"))) {
            answer.putArray("point").add(place.path("lon").asDouble()).add(place.path("lat").asDouble());
        } else {
            answer.putObject("_id").put("$oid", place.path("oid").asText());
        }
        return StandInServer.Reply.json(answer);
    }

    /** Status true with the place when cabs serve it. */
    private StandInServer.Reply cabProvider(StandInServer.Req req) throws Exception {
        ObjectNode place = place(req.q("c"), req.q("code"));
        boolean cabs = place != null && place.path("cabs").asBoolean();
        ObjectNode answer = object().put("status", cabs);
        if (cabs) {
            answer.putArray("data").addObject().put("code", req.q("code").toUpperCase());
        } else {
            answer.putArray("data");
        }
        return StandInServer.Reply.json(answer);
    }

    /** The hotels around a station; unknown: 404. */
    private StandInServer.Reply hotelInfo(StandInServer.Req req) throws Exception {
        ObjectNode station = data.station(last(req.path));
        if (station == null) {
            return StandInServer.Reply.status(404);
        }
        int hotels = station.path("hotelCount").asInt();
        ObjectNode answer = object();
        answer.putObject("trainRatingService").put("enabled", hotels > 0).put("hotelCount", hotels);
        return StandInServer.Reply.json(answer);
    }

    /** The entry of a market list for the route origin to destination, or null. */
    private JsonNode route(String list, StandInServer.Req req) {
        for (JsonNode entry : data.market.path(list)) {
            if (entry.path("origin").asText().equalsIgnoreCase(req.q("origin"))
                    && entry.path("destination").asText().equalsIgnoreCase(req.q("destination"))) {
                return entry;
            }
        }
        return null;
    }

    /** The ads of the route, [] when none. */
    private StandInServer.Reply crossSell(StandInServer.Req req) throws Exception {
        JsonNode entry = route("crosssell", req);
        ObjectNode answer = object();
        answer.putArray("data").addAll(entry == null ? Data.array() : (ArrayNode) entry.path("ads"));
        return StandInServer.Reply.json(answer);
    }

    /** The deal of the route, {} when none. */
    private StandInServer.Reply cityDeal(StandInServer.Req req) throws Exception {
        JsonNode entry = route("deals", req);
        ObjectNode answer = object();
        if (entry != null) {
            ObjectNode deal = answer.putObject("data");
            for (String key : new String[] {"originCity", "destinationCity", "avgPrice", "link", "deeplink", "appinstalllink"}) {
                deal.set(key, entry.path(key));
            }
        }
        return StandInServer.Reply.json(answer);
    }
}
