/*
 * Part of the backend stand-in (see StandInServer): login with a sign-in token from users.json,
 * trip sync (uploads kept in memory per user or per device, the login claim, downloads since a
 * time) and the install report (logged, answered with no content).
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Data.object;

final class AccountRoutes {

    private final Data data;
    /** Access token to user id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Owner (a user id, or "device:" + uuid) to its itineraries by type and PNR. */
    private final Map<String, Map<String, ObjectNode>> trips = new ConcurrentHashMap<>();

    AccountRoutes(Data data) {
        this.data = data;
    }

    void register(StandInServer server) {
        server.route("POST", "/api/v2/oauth/login", this::login);
        server.route("GET", "/rest/content/trip/sync", this::download);
        server.route("POST", "/rest/content/trip/sync", this::upload);
        server.route("POST", "/ixi-api/appInstalls/install", req -> StandInServer.Reply.status(204));
    }

    /**
     * The user of grant type and token gets a fresh access token; unknown: the error shape. The
     * Google and TrueCaller stand-ins' tokens are Base64 (URL-safe) of the account name (then a line
     * with the scope, for Google): users.json holds the account as those users' token.
     */
    private StandInServer.Reply login(StandInServer.Req req) throws Exception {
        Map<String, String> form = req.form();
        String grantType = form.get("grant_type");
        String signIn = form.get("token");
        if (("gp".equals(grantType) || "tc".equals(grantType)) && signIn != null) {
            try {
                signIn = new String(Base64.getUrlDecoder().decode(signIn), StandardCharsets.UTF_8).split("\n")[0];
            } catch (IllegalArgumentException notBase64) {
                signIn = null;
            }
        }
        for (JsonNode user : data.users) {
            if (user.path("grantType").asText().equals(grantType)
                    && user.path("token").asText().equals(signIn)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.path("uid").asText());
                ObjectNode answer = object();
                ObjectNode login = answer.putObject("data").put("access_token", token).put("expires_in", 86400)
                        .put("uid", user.path("uid").asText()).put("otp", false);
                login.putObject("info").put("fn", user.path("fn").asText()).put("ln", user.path("ln").asText())
                        .put("name", user.path("fn").asText() + " " + user.path("ln").asText())
                        .put("email", user.path("email").asText()).put("mobile", user.path("mobile").asText())
                        .put("prefix", user.path("prefix").asText())
                        .put("isPhNoVerified", user.path("phoneVerified").asBoolean());
                return StandInServer.Reply.json(answer);
            }
        }
        ObjectNode answer = object();
        answer.putObject("errors").put("code", 401).put("message", "invalid token");
        return StandInServer.Reply.json(answer);
    }

    /** The user id of the request's bearer token, or null. */
    private String user(StandInServer.Req req) {
        String auth = req.headers.get("authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    private Map<String, ObjectNode> owned(String owner) {
        return trips.computeIfAbsent(owner, o -> new LinkedHashMap<String, ObjectNode>());
    }

    /** The user's itineraries changed after lastModifiedFrom, one trip each; 401 without a login. */
    private StandInServer.Reply download(StandInServer.Req req) throws Exception {
        String user = user(req);
        if (user == null) {
            return StandInServer.Reply.status(401);
        }
        long since = req.q("lastModifiedFrom") == null ? Long.MIN_VALUE : Long.parseLong(req.q("lastModifiedFrom"));
        boolean skipDeleted = "true".equals(req.q("skipDeleted"));
        ObjectNode answer = object();
        ArrayNode list = answer.putArray("trips");
        synchronized (trips) {
            for (ObjectNode itinerary : owned(user).values()) {
                if (itinerary.path("lastUpdate").asLong() > since
                        && !(skipDeleted && itinerary.path("deleted").asBoolean())) {
                    list.addObject().put("version", 1).putArray("itineraries").add(itinerary);
                }
            }
        }
        return StandInServer.Reply.json(answer);
    }

    /**
     * Stores each uploaded itinerary under the user (or the device's uuid when logged out),
     * stamped with the server's time; an upload without itineraries from a logged-in device moves
     * what the device stored to the user.
     */
    private StandInServer.Reply upload(StandInServer.Req req) throws Exception {
        String user = user(req);
        String device = req.q("uuid") == null ? null : "device:" + req.q("uuid");
        String owner = user != null ? user : device;
        if (owner == null) {
            return StandInServer.Reply.status(400);
        }
        JsonNode body = StandInServer.JSON.readTree(req.body.isEmpty() ? "{}" : req.body);
        synchronized (trips) {
            if (!body.has("itineraries")) {
                if (user != null && device != null) {
                    Map<String, ObjectNode> claimed = owned(device);
                    for (ObjectNode itinerary : claimed.values()) {
                        itinerary.put("lastUpdate", System.currentTimeMillis());
                    }
                    owned(user).putAll(claimed);
                    claimed.clear();
                }
            } else {
                for (JsonNode uploaded : body.path("itineraries")) {
                    ObjectNode itinerary = ((ObjectNode) uploaded).deepCopy();
                    itinerary.remove("lastUpdated");
                    itinerary.put("lastUpdate", System.currentTimeMillis());
                    if (!itinerary.has("typeVersion")) {
                        itinerary.put("typeVersion", 1);
                    }
                    for (JsonNode segment : itinerary.path("segments")) {
                        if (!segment.hasNonNull("segmentPNR")) {
                            ((ObjectNode) segment).put("segmentPNR", itinerary.path("pnr").asText());
                        }
                    }
                    owned(owner).put(itinerary.path("type").asText() + " " + itinerary.path("pnr").asText(), itinerary);
                }
            }
        }
        return StandInServer.Reply.json(object().put("status", "OK"));
    }
}
