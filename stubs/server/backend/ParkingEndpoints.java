package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Zones, their spaces, availability and rates (seed key "zones"), and the plate jurisdictions
 * (seed key "jurisdictions"). A zone's spaces are its "spaces" numbers, or 1..space_count; a
 * space's id is the zone id * 1000 + its position. "space_details" gives, by space number, a
 * space's policy_url, is_open (a space of an open zone is open unless it says false) and notifications.
 * A plate zone's "lpn_entry_max" caps the sessions one vehicle of a user may start there.
 */
public final class ParkingEndpoints {
    /** Radius of a nearby search when the app gives none, in metres. */
    static final int DEFAULT_RADIUS = 5000;

    private static final String[] ZONE_FIELDS = {"id", "number", "name", "type", "info", "operator_name", "phone_number",
            "time_zone", "payment_methods", "location", "settings"};

    private ParkingEndpoints() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/v1/parking/zones", r -> {
            Double lat = r.query.containsKey("lat") ? Double.valueOf(r.query.get("lat")) : null;
            Double lng = r.query.containsKey("lng") ? Double.valueOf(r.query.get("lng")) : null;
            String number = r.query.get("number");
            if (number == null && (lat == null || lng == null)) throw new BackendServer.HttpError(400, "lat and lng or number needed");
            int radius = r.query.containsKey("radius") && !r.query.get("radius").isEmpty() ? Integer.parseInt(r.query.get("radius")) : DEFAULT_RADIUS;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : zones(s)) {
                JsonObject zone = e.getAsJsonObject();
                if (number != null ? zone.get("number").getAsString().equalsIgnoreCase(number.trim())
                        : distance(zone, lat, lng) <= radius) found.add(zone);
            }
            if (lat != null && lng != null) found.sort(Comparator.comparingDouble(z -> distance(z, lat, lng)));
            JsonArray answer = new JsonArray();
            found.forEach(z -> answer.add(view(z)));
            return answer;
        });
        s.route("GET", "/v1/parking/zones/{id}", r -> view(zone(s, id(r, "id"))));
        s.route("GET", "/v1/parking/zones/{id}/availability", r -> {
            JsonObject zone = zone(s, id(r, "id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", zone.get("id").getAsLong());
            answer.add("is_open", zone.get("is_open"));
            answer.add("notifications", zone.has("notifications") ? zone.get("notifications") : new JsonArray());
            return answer;
        });
        s.route("GET", "/v1/parking/zones/{id}/spaces", r -> {
            JsonObject zone = zone(s, id(r, "id"));
            List<JsonObject> spaces = spaces(zone);
            String number = r.query.get("number");
            if (number != null) spaces.removeIf(space -> !space.get("number").getAsString().equalsIgnoreCase(number.trim()));
            int offset = Integer.parseInt(r.query("offset", "0"));
            int limit = Integer.parseInt(r.query("limit", "20"));
            r.responseHeaders.put("X-Total-Count", String.valueOf(spaces.size()));
            JsonArray page = new JsonArray();
            for (int i = Math.max(0, offset); i < Math.min(spaces.size(), offset + limit); i++) page.add(spaces.get(i));
            return page;
        });
        s.route("GET", "/v1/parking/zones/{zoneId}/spaces/{spaceId}", r -> {
            JsonObject zone = zone(s, id(r, "zoneId"));
            JsonObject space = space(zone, id(r, "spaceId"));
            JsonObject answer = new JsonObject();
            JsonObject details = details(zone, space.get("number").getAsString());
            answer.add("id", space.get("id"));
            answer.addProperty("is_open", zone.get("is_open").getAsBoolean() && (!details.has("is_open") || details.get("is_open").getAsBoolean()));
            answer.add("notifications", details.has("notifications") ? details.get("notifications") : new JsonArray());
            return answer;
        });
        s.route("GET", "/v1/parking/zones/{zoneId}/rate", r -> {
            JsonObject zone = zone(s, id(r, "zoneId"));
            String type = r.query("type", "");
            boolean lpn = "lpn".equals(zone.get("type").getAsString());
            if (!type.equals(lpn ? "vehicle" : "space")) throw new BackendServer.HttpError(400, "billing_type_condition_not_met");
            if (!lpn) space(zone, Long.parseLong(r.query("id", "0")));
            if (lpn && zone.has("lpn_entry_max") && entries(r, zone, Long.parseLong(r.query("id", "0"))) >= zone.get("lpn_entry_max").getAsInt()) {
                throw new BackendServer.HttpError(400, "lpn_entry_max_condition_not_met");
            }
            if (!zone.get("is_open").getAsBoolean()) throw new BackendServer.HttpError(400, "rate_condition_not_met");
            return rate(zone);
        });
        s.route("GET", "/v1/jurisdictions/countries", r -> s.seed.getAsJsonArray("jurisdictions"));
    }

    public static JsonArray zones(BackendServer s) {
        return s.seed.getAsJsonArray("zones");
    }

    /** The seed's zone with this id, with its rate, spaces and availability; 404 if none. */
    public static JsonObject zone(BackendServer s, long id) {
        for (JsonElement e : zones(s)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        throw new BackendServer.HttpError(404, "zone_not_found");
    }

    /** The zone's rate as the app reads it, created now in the zone's time zone. */
    public static JsonObject rate(JsonObject zone) {
        JsonObject rate = zone.getAsJsonObject("rate").deepCopy();
        String timeZone = zone.get("time_zone").getAsString();
        rate.addProperty("created_at", OffsetDateTime.now(ZoneId.of(timeZone)).withNano(0).toString());
        rate.addProperty("timezone", timeZone);
        rate.add("is_open", zone.get("is_open"));
        rate.addProperty("shortcuts_only", !rate.has("block_chains") || rate.getAsJsonArray("block_chains").isEmpty());
        return rate;
    }

    /** The zone's space with this id; 404 "no_active_rate_found" if the zone has none. */
    public static JsonObject space(JsonObject zone, long spaceId) {
        for (JsonObject space : spaces(zone)) {
            if (space.get("id").getAsLong() == spaceId) return space;
        }
        throw new BackendServer.HttpError(404, "no_active_rate_found");
    }

    static List<JsonObject> spaces(JsonObject zone) {
        long zoneId = zone.get("id").getAsLong();
        List<String> numbers = new ArrayList<>();
        if (zone.has("spaces")) {
            zone.getAsJsonArray("spaces").forEach(n -> numbers.add(n.getAsString()));
        } else if (zone.has("space_count")) {
            for (int n = 1; n <= zone.get("space_count").getAsInt(); n++) numbers.add(String.valueOf(n));
        }
        List<JsonObject> spaces = new ArrayList<>();
        for (int i = 0; i < numbers.size(); i++) {
            JsonObject space = new JsonObject();
            space.addProperty("id", zoneId * 1000 + i + 1);
            space.addProperty("zone_id", zoneId);
            space.addProperty("number", numbers.get(i).toUpperCase(Locale.ROOT));
            JsonObject details = details(zone, numbers.get(i));
            if (details.has("policy_url")) space.add("policy_url", details.get("policy_url"));
            spaces.add(space);
        }
        return spaces;
    }

    /** The sessions the request's user started in the zone with the vehicle. */
    private static long entries(BackendServer.Request r, JsonObject zone, long vehicleId) {
        return PaymentEndpoints.sessions(r).stream().filter(session -> session.getAsJsonObject("zone").get("id").equals(zone.get("id"))
                && session.has("vehicle") && session.getAsJsonObject("vehicle").get("id").getAsLong() == vehicleId).count();
    }

    private static JsonObject details(JsonObject zone, String number) {
        JsonObject all = zone.has("space_details") ? zone.getAsJsonObject("space_details") : new JsonObject();
        return all.has(number) ? all.getAsJsonObject(number) : new JsonObject();
    }

    private static JsonObject view(JsonObject zone) {
        JsonObject view = new JsonObject();
        for (String field : ZONE_FIELDS) {
            if (zone.has(field)) view.add(field, zone.get(field));
        }
        return view;
    }

    private static long id(BackendServer.Request r, String name) {
        try {
            return Long.parseLong(r.path.get(name));
        } catch (NumberFormatException e) {
            throw new BackendServer.HttpError(400, "bad " + name);
        }
    }

    /** Great-circle distance from the zone to the point, in metres. */
    static double distance(JsonObject zone, double lat, double lng) {
        JsonObject location = zone.getAsJsonObject("location");
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(location.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(location.get("lng").getAsDouble() - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
