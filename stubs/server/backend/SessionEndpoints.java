/*
 * The sessions area of the parking backend stand-in: each signed-in user's vehicles, parking
 * sessions (listed, stopped, receipts mailed; the payments area starts and extends them, as it
 * takes the payment), SMS preferences and account deletion. Nothing per user is seeded; plate
 * jurisdictions come from seed.json ("plate_jurisdictions", with the countries of
 * "jurisdictions").
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class SessionEndpoints {
    private static final String[] ZONE_FIELDS = {"id", "number", "name", "type", "info", "operator_name", "phone_number",
            "payment_methods", "time_zone", "location", "settings"};

    private final BackendServer s;
    private final Map<Long, List<JsonObject>> vehicles = new HashMap<>();
    private final Map<Long, JsonObject> smsPreferences = new HashMap<>();
    private long nextVehicleId = 501;

    /**
     * The request user's sessions. The payments area starts and extends them, as it takes the
     * payment, and keeps them: it puts its list here.
     */
    static Function<BackendServer.Request, List<JsonObject>> sessions = r -> new ArrayList<>();

    private SessionEndpoints(BackendServer s) {
        this.s = s;
    }

    static void register(BackendServer s) {
        SessionEndpoints e = new SessionEndpoints(s);
        s.route("GET", "/v1/vehicles", e::listVehicles);
        s.route("GET", "/v1/vehicles/jurisdictions", e::jurisdictions);
        s.route("GET", "/v1/vehicles/{id}", r -> e.vehicle(e.userId(r), id(r)));
        s.route("POST", "/v1/vehicles", r -> e.saveVehicle(r, null));
        s.route("PUT", "/v1/vehicles/{id}", r -> e.saveVehicle(r, id(r)));
        s.route("DELETE", "/v1/vehicles/{id}", e::deleteVehicle);
        s.route("GET", "/v1/sessions", e::listSessions);
        s.route("GET", "/v1/sessions/{id}", r -> e.session(r, id(r)));
        s.route("POST", "/v1/sessions/{id}/stop", e::stopSession);
        s.route("POST", "/v1/sessions/{id}/receipts", e::sendReceipts);
        s.route("POST", "/v1/sessions/{id}/validation", e::validate);
        s.route("GET", "/v1/users/me/sms_preferences", e::getSmsPreferences);
        s.route("PUT", "/v1/users/me/sms_preferences", e::putSmsPreferences);
        s.route("DELETE", "/v1/users/me", e::deleteAccount);
    }

    private long userId(BackendServer.Request r) {
        return s.auth.user(r).id;
    }

    private static long id(BackendServer.Request r) {
        try {
            return Long.parseLong(r.path.get("id"));
        } catch (NumberFormatException e) {
            throw new BackendServer.HttpError(400, "Bad request");
        }
    }

    private static String str(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    // Vehicles

    private synchronized Object listVehicles(BackendServer.Request r) {
        return vehicles.getOrDefault(userId(r), new ArrayList<>());
    }

    private synchronized JsonObject vehicle(long user, long id) {
        for (JsonObject vehicle : vehicles.getOrDefault(user, new ArrayList<>())) {
            if (vehicle.get("id").getAsLong() == id) return vehicle;
        }
        throw new BackendServer.HttpError(404, "Vehicle not found");
    }

    /**
     * A plate of letters and digits (stored in capitals, without spaces or dashes) from a known
     * jurisdiction; the same plate of the same jurisdiction only once per user.
     */
    private synchronized Object saveVehicle(BackendServer.Request r, Long id) {
        long user = userId(r);
        String plate = str(r.body, "license_plate_number").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (plate.isEmpty() || plate.length() > 10) throw new BackendServer.HttpError(400, "Invalid licence plate");
        JsonObject jurisdiction = r.body.has("jurisdiction") && r.body.get("jurisdiction").isJsonObject() ? r.body.getAsJsonObject("jurisdiction") : null;
        if (jurisdiction == null || known(jurisdiction) == null) throw new BackendServer.HttpError(400, "Invalid jurisdiction");
        List<JsonObject> own = vehicles.computeIfAbsent(user, k -> new ArrayList<>());
        for (JsonObject other : own) {
            if ((id == null || other.get("id").getAsLong() != id) && other.get("license_plate_number").getAsString().equals(plate)
                    && other.get("jurisdiction").equals(known(jurisdiction))) {
                throw new BackendServer.HttpError(409, "Vehicle already exists");
            }
        }
        JsonObject vehicle = id == null ? new JsonObject() : vehicle(user, id);
        vehicle.addProperty("id", id == null ? nextVehicleId++ : id);
        String nickname = str(r.body, "nickname");
        if (nickname.isEmpty()) vehicle.add("nickname", null); else vehicle.addProperty("nickname", nickname);
        vehicle.addProperty("license_plate_number", plate);
        vehicle.add("jurisdiction", known(jurisdiction));
        if (id == null) own.add(vehicle);
        return vehicle;
    }

    private synchronized Object deleteVehicle(BackendServer.Request r) {
        long user = userId(r);
        vehicles.get(user).remove(vehicle(user, id(r)));
        return null;
    }

    /** Countries from "jurisdictions", subdivisions from "plate_jurisdictions". */
    private List<JsonObject> allJurisdictions() {
        List<JsonObject> all = new ArrayList<>();
        for (String key : new String[]{"jurisdictions", "plate_jurisdictions"}) {
            if (s.seed.has(key)) s.seed.getAsJsonArray(key).forEach(j -> all.add(j.getAsJsonObject()));
        }
        return all;
    }

    /** The seeded jurisdiction matching the country and subdivision given, or null. */
    private JsonObject known(JsonObject jurisdiction) {
        String country = str(jurisdiction, "country_code");
        String subdivision = str(jurisdiction, "subdivision");
        for (JsonObject j : allJurisdictions()) {
            if (str(j, "country_code").equalsIgnoreCase(country) && str(j, "subdivision").equalsIgnoreCase(subdivision)) return j;
        }
        return null;
    }

    /** The country's subdivisions (the country itself where it has none); no country: all. */
    private Object jurisdictions(BackendServer.Request r) {
        String country = r.query("country", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject j : allJurisdictions()) {
            if (country.isEmpty() || (str(j, "country_code").equalsIgnoreCase(country) && !str(j, "subdivision").isEmpty())) found.add(j);
        }
        if (found.isEmpty()) {
            for (JsonObject j : allJurisdictions()) {
                if (str(j, "country_code").equalsIgnoreCase(country)) found.add(j);
            }
        }
        return found;
    }

    // Sessions

    private static OffsetDateTime time(JsonObject session, String name) {
        return OffsetDateTime.parse(session.get(name).getAsString());
    }

    private static boolean running(JsonObject session) {
        return time(session, "end_time").isAfter(OffsetDateTime.now());
    }

    private synchronized Object listSessions(BackendServer.Request r) {
        boolean activeOnly = "active".equals(r.query("status", ""));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject session : sessions.apply(r)) {
            if (!activeOnly || running(session)) found.add(withVehicle(userId(r), session));
        }
        return found;
    }

    private synchronized JsonObject session(BackendServer.Request r, long id) {
        for (JsonObject session : sessions.apply(r)) {
            if (session.get("id").getAsLong() == id) return withVehicle(userId(r), session);
        }
        throw new BackendServer.HttpError(404, "Session not found");
    }

    private static String format(OffsetDateTime time, ZoneId zone) {
        return time.atZoneSameInstant(zone).toOffsetDateTime().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** The session with its vehicle in full (the payments area keeps only the vehicle's id). */
    private JsonObject withVehicle(long user, JsonObject session) {
        if (session.has("vehicle") && session.get("vehicle").isJsonObject() && !session.getAsJsonObject("vehicle").has("license_plate_number")) {
            long vehicleId = session.getAsJsonObject("vehicle").get("id").getAsLong();
            for (JsonObject vehicle : vehicles.getOrDefault(user, new ArrayList<>())) {
                if (vehicle.get("id").getAsLong() == vehicleId) session.add("vehicle", vehicle.deepCopy());
            }
        }
        return session;
    }

    /** Ends a running session now, where the zone lets sessions be stopped. */
    private synchronized Object stopSession(BackendServer.Request r) {
        JsonObject session = session(r, id(r));
        if (!running(session)) throw new BackendServer.HttpError(400, "Session already ended");
        if (!session.getAsJsonObject("zone").getAsJsonObject("settings").get("stop_parking_enabled").getAsBoolean()) {
            throw new BackendServer.HttpError(400, "Stop parking not enabled");
        }
        ZoneId zoneTime = ZoneId.of(session.getAsJsonObject("zone").get("time_zone").getAsString());
        session.addProperty("end_time", format(OffsetDateTime.now(), zoneTime));
        JsonObject answer = new JsonObject();
        answer.add("session", session);
        return answer;
    }

    /**
     * A validation code (seed "payments": "validation_codes", code to percent) on a running
     * session: that share of what was paid for it comes back, as one more (negative) payment.
     */
    private synchronized Object validate(BackendServer.Request r) {
        JsonObject session = session(r, id(r));
        String code = str(r.body, "code").toUpperCase(Locale.ROOT);
        JsonObject payments = s.seed.has("payments") ? s.seed.getAsJsonObject("payments") : new JsonObject();
        JsonObject codes = payments.has("validation_codes") ? payments.getAsJsonObject("validation_codes") : new JsonObject();
        if (!codes.has(code)) throw new BackendServer.HttpError(400, "Invalid validation code");
        if (code.equals(str(session, "validation_code"))) throw new BackendServer.HttpError(400, "User validation code reuse");
        if (!running(session)) throw new BackendServer.HttpError(400, "Invalid session");
        double paid = 0;
        for (JsonElement t : session.getAsJsonArray("transactions")) paid += t.getAsJsonObject().get("total").getAsDouble();
        JsonObject refund = new JsonObject();
        refund.addProperty("total", -Math.round(paid * codes.get(code).getAsInt()) / 100.0);
        session.getAsJsonArray("transactions").add(refund);
        session.addProperty("validation_code", code);
        return session;
    }

    /** "Mails" the receipts: printed on the server's console, as a mail would be sent. */
    private synchronized Object sendReceipts(BackendServer.Request r) {
        AuthEndpoints.User user = s.auth.user(r);
        JsonObject session = session(r, id(r));
        if (user.email == null || user.email.isEmpty()) throw new BackendServer.HttpError(400, "No email address");
        System.out.println("[backend] receipts of session " + session.get("id") + " (" + session.getAsJsonArray("transactions").size()
                + " payments) sent to " + user.email);
        JsonObject answer = new JsonObject();
        answer.addProperty("sent_to", user.email);
        return answer;
    }

    // SMS preferences and the account

    private synchronized Object getSmsPreferences(BackendServer.Request r) {
        JsonObject stored = smsPreferences.get(userId(r));
        if (stored != null) return stored;
        JsonObject none = new JsonObject();
        none.addProperty("receipts_enabled", false);
        none.addProperty("reminders_enabled", false);
        return none;
    }

    /** A number of 4 to 14 digits with a calling code such as "+1"; a session id must be the user's. */
    private synchronized Object putSmsPreferences(BackendServer.Request r) {
        long user = userId(r);
        String phone = str(r.body, "phone").replaceAll("[^0-9]", "");
        String code = str(r.body, "country_code");
        if (phone.length() < 4 || phone.length() > 14 || !code.matches("\\+[0-9]{1,3}")) throw new BackendServer.HttpError(400, "Invalid phone number");
        if (r.body.has("session_id") && !r.body.get("session_id").isJsonNull()) session(r, r.body.get("session_id").getAsLong());
        JsonObject stored = new JsonObject();
        stored.addProperty("phone", phone);
        stored.addProperty("country_code", code);
        stored.addProperty("receipts_enabled", r.body.has("receipts_enabled") && r.body.get("receipts_enabled").getAsBoolean());
        stored.addProperty("reminders_enabled", r.body.has("reminders_enabled") && r.body.get("reminders_enabled").getAsBoolean());
        smsPreferences.put(user, stored);
        return stored;
    }

    /** Removes the account and everything kept for it here. */
    private synchronized Object deleteAccount(BackendServer.Request r) {
        long user = userId(r);
        vehicles.remove(user);
        sessions.apply(r).clear();
        smsPreferences.remove(user);
        s.auth.delete(r);
        return null;
    }
}
