/*
 * The sessions area of the parking backend stand-in: each signed-in user's vehicles, parking
 * sessions (started from a quote, extended with a new quote, stopped, receipts mailed), SMS
 * preferences and account deletion. Nothing per user is seeded; plate jurisdictions come from
 * seed.json ("plate_jurisdictions", with the countries of "jurisdictions").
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SessionEndpoints {
    private static final String[] ZONE_FIELDS = {"id", "number", "name", "type", "info", "operator_name", "phone_number",
            "payment_methods", "time_zone", "location", "settings"};

    private final BackendServer s;
    private final Map<Long, List<JsonObject>> vehicles = new HashMap<>();
    private final Map<Long, List<JsonObject>> sessions = new HashMap<>();
    private final Map<Long, JsonObject> smsPreferences = new HashMap<>();
    private final Set<Long> usedQuotes = new HashSet<>();
    private long nextVehicleId = 501;
    private long nextSessionId = 9001;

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
        s.route("GET", "/v1/sessions/{id}", r -> e.session(e.userId(r), id(r)));
        s.route("POST", "/v1/sessions", e::startSession);
        s.route("POST", "/v1/sessions/{id}/extensions", e::extendSession);
        s.route("POST", "/v1/sessions/{id}/stop", e::stopSession);
        s.route("POST", "/v1/sessions/{id}/receipts", e::sendReceipts);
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
        for (JsonObject session : sessions.getOrDefault(userId(r), new ArrayList<>())) {
            if (!activeOnly || running(session)) found.add(session);
        }
        return found;
    }

    private synchronized JsonObject session(long user, long id) {
        for (JsonObject session : sessions.getOrDefault(user, new ArrayList<>())) {
            if (session.get("id").getAsLong() == id) return session;
        }
        throw new BackendServer.HttpError(404, "Session not found");
    }

    /** The quote with this id from the payments area's quotes; 404 when unknown. */
    private JsonObject quote(JsonObject body) {
        if (!body.has("quote_id") || body.get("quote_id").isJsonNull()) throw new BackendServer.HttpError(400, "Argument missing");
        long quoteId = body.get("quote_id").getAsLong();
        JsonObject quote = s.quotes == null ? null : s.quotes.apply(quoteId);
        if (quote == null) throw new BackendServer.HttpError(404, "Quote not found");
        if (usedQuotes.contains(quoteId)) throw new BackendServer.HttpError(400, "Quote already used");
        return quote;
    }

    /** What the quote costs with its first (plain) payment option. */
    private static double total(JsonObject quote) {
        JsonArray options = quote.has("paymentOptions") && quote.get("paymentOptions").isJsonArray() ? quote.getAsJsonArray("paymentOptions") : new JsonArray();
        return options.isEmpty() ? 0 : options.get(0).getAsJsonObject().get("total").getAsDouble();
    }

    /**
     * Checks that the request pays a quote costing [total]: a card needs its id, a wallet its
     * id, a wallet bought now its purchase, Google Pay its token; a validation code or a free
     * quote needs nothing. Gives the third party that paid, if any.
     */
    private static String payment(JsonObject body, double total) {
        String type = str(body, "payment_type");
        if (type.isEmpty()) {
            if (total > 0 && str(body, "validation_code").isEmpty()) throw new BackendServer.HttpError(400, "Payment required");
            return str(body, "validation_code").isEmpty() ? null : "validation";
        }
        switch (type) {
            case "card":
                if (!body.has("card_id") || body.get("card_id").isJsonNull()) throw new BackendServer.HttpError(400, "Argument missing");
                return null;
            case "wallet":
                if (!body.has("wallet_id") || body.get("wallet_id").isJsonNull()) throw new BackendServer.HttpError(400, "Argument missing");
                return null;
            case "new_wallet":
                if (!body.has("wallet_purchase") || body.get("wallet_purchase").isJsonNull()) throw new BackendServer.HttpError(400, "Argument missing");
                return null;
            case "googlepay":
                if (str(body, "gpay_data").isEmpty()) throw new BackendServer.HttpError(400, "Argument missing");
                return "googlepay";
            case "paypal":
                return "paypal";
            default:
                throw new BackendServer.HttpError(400, "Bad request");
        }
    }

    private static JsonObject transaction(JsonObject quote) {
        JsonObject transaction = new JsonObject();
        transaction.add("quote_id", quote.get("id"));
        transaction.addProperty("total", total(quote));
        return transaction;
    }

    /** A quote's end, or its start plus its duration in minutes. */
    private static OffsetDateTime quoteEnd(JsonObject quote, OffsetDateTime start) {
        if (quote.has("endTime") && !quote.get("endTime").isJsonNull()) return OffsetDateTime.parse(quote.get("endTime").getAsString());
        if (quote.has("duration")) return start.plusMinutes(quote.get("duration").getAsLong());
        throw new BackendServer.HttpError(400, "Bad request");
    }

    private synchronized Object startSession(BackendServer.Request r) {
        long user = userId(r);
        JsonObject quote = quote(r.body);
        if (quote.has("sessionId") && !quote.get("sessionId").isJsonNull()) throw new BackendServer.HttpError(400, "Invalid session");
        String thirdParty = payment(r.body, total(quote));
        JsonObject zone = ParkingEndpoints.zone(s, quote.get("zoneId").getAsLong());
        if (!zone.getAsJsonObject("settings").get("parking_enabled").getAsBoolean()) throw new BackendServer.HttpError(400, "Zone closed");
        ZoneId zoneTime = ZoneId.of(zone.get("time_zone").getAsString());
        OffsetDateTime start = quote.has("startTime") && !quote.get("startTime").isJsonNull()
                ? OffsetDateTime.parse(quote.get("startTime").getAsString()) : OffsetDateTime.now(zoneTime);
        OffsetDateTime end = quoteEnd(quote, start);
        JsonObject session = new JsonObject();
        session.addProperty("id", nextSessionId++);
        JsonObject zoneView = new JsonObject();
        for (String field : ZONE_FIELDS) {
            if (zone.has(field)) zoneView.add(field, zone.get(field));
        }
        session.add("zone", zoneView);
        if (quote.has("vehicleId") && !quote.get("vehicleId").isJsonNull()) session.add("vehicle", vehicle(user, quote.get("vehicleId").getAsLong()));
        if (quote.has("spaceId") && !quote.get("spaceId").isJsonNull()) session.add("space", ParkingEndpoints.space(zone, quote.get("spaceId").getAsLong()));
        session.addProperty("start_time", format(start, zoneTime));
        session.addProperty("end_time", format(end, zoneTime));
        session.addProperty("purchased_end_time", format(end, zoneTime));
        JsonArray transactions = new JsonArray();
        transactions.add(transaction(quote));
        session.add("transactions", transactions);
        if (thirdParty != null) session.addProperty("third_party", thirdParty);
        usedQuotes.add(quote.get("id").getAsLong());
        sessions.computeIfAbsent(user, k -> new ArrayList<>()).add(session);
        return session;
    }

    private static String format(OffsetDateTime time, ZoneId zone) {
        return time.atZoneSameInstant(zone).toOffsetDateTime().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Buys the time of an extension quote made for this running session: the session then ends
     * at the quote's end.
     */
    private synchronized Object extendSession(BackendServer.Request r) {
        long user = userId(r);
        JsonObject session = session(user, id(r));
        JsonObject quote = quote(r.body);
        if (!quote.has("sessionId") || quote.get("sessionId").isJsonNull() || quote.get("sessionId").getAsLong() != session.get("id").getAsLong()) {
            throw new BackendServer.HttpError(400, "Invalid session");
        }
        if (!running(session)) throw new BackendServer.HttpError(400, "Invalid session");
        if (!session.getAsJsonObject("zone").getAsJsonObject("settings").get("extensions_enabled").getAsBoolean()) {
            throw new BackendServer.HttpError(400, "Extensions not enabled");
        }
        JsonObject payment = r.body.has("payment") && r.body.get("payment").isJsonObject() ? r.body.getAsJsonObject("payment") : new JsonObject();
        if (total(quote) > 0 && payment.entrySet().isEmpty() && session.has("third_party")
                && !"googlepay".equals(session.get("third_party").getAsString()) && !"paypal".equals(session.get("third_party").getAsString())) {
            throw new BackendServer.HttpError(400, "Payment required");
        }
        ZoneId zoneTime = ZoneId.of(session.getAsJsonObject("zone").get("time_zone").getAsString());
        OffsetDateTime end = quoteEnd(quote, time(session, "end_time"));
        if (!end.isAfter(time(session, "end_time"))) throw new BackendServer.HttpError(400, "Bad request");
        session.addProperty("end_time", format(end, zoneTime));
        session.addProperty("purchased_end_time", format(end, zoneTime));
        session.getAsJsonArray("transactions").add(transaction(quote));
        usedQuotes.add(quote.get("id").getAsLong());
        return session;
    }

    /** Ends a running session now, where the zone lets sessions be stopped. */
    private synchronized Object stopSession(BackendServer.Request r) {
        JsonObject session = session(userId(r), id(r));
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

    /** "Mails" the receipts: printed on the server's console, as a mail would be sent. */
    private synchronized Object sendReceipts(BackendServer.Request r) {
        AuthEndpoints.User user = s.auth.user(r);
        JsonObject session = session(user.id, id(r));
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
        if (r.body.has("session_id") && !r.body.get("session_id").isJsonNull()) session(user, r.body.get("session_id").getAsLong());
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
        sessions.remove(user);
        smsPreferences.remove(user);
        s.auth.delete(r);
        return null;
    }
}
