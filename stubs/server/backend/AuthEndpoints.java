/*
 * Stand-in for the parking backend's sign-in, user and terms API (see BackendServer): verification
 * codes (generated per request, printed on the console and readable from GET /stub/codes), their
 * confirmation with a temporary password, PIN create/check/reset giving an access token, the
 * user's profile, and the terms documents (seed key "terms") with their acceptance.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class AuthEndpoints {
    static final String PARKER_NOT_FOUND = "Failed to retrieve account information for parker";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{7,15}$");
    private static final Pattern PIN = Pattern.compile("^[0-9]{4,6}$");

    static final class User {
        long id;
        String firstName;
        String lastName;
        String email;
        String phone;
        Long paypalId;
        transient String pin;
        transient String temporaryPassword;
        transient final Set<String> acceptedTerms = new HashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    /** Pending verification codes by address (e-mail or phone). */
    private final Map<String, String> codes = new HashMap<>();
    /** Temporary passwords of confirmed addresses that have no account yet. */
    private final Map<String, String> confirmed = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final JsonArray terms;
    private long nextUserId = 1001;

    private AuthEndpoints(JsonObject seed) {
        terms = seed.has("terms") ? seed.getAsJsonArray("terms") : new JsonArray();
    }

    static void register(BackendServer s) {
        AuthEndpoints a = new AuthEndpoints(s.seed);
        s.auth = a;
        PaymentEndpoints.users = a::user;
        PaymentEndpoints.payPalLinked = (user, id) -> ((User) user).paypalId = id;
        s.route("POST", "/v1/auth/code", a::requestCode);
        s.route("GET", "/stub/codes", a::readCode);
        s.route("POST", "/v1/auth/confirm", a::confirm);
        s.route("POST", "/v1/auth/login", a::login);
        s.route("POST", "/v1/auth/pin", a::createPin);
        s.route("PUT", "/v1/auth/pin", a::resetPin);
        s.route("POST", "/v1/auth/logout", a::logout);
        s.route("GET", "/v1/users/me", a::getUser);
        s.route("PATCH", "/v1/users/me", a::updateUser);
        s.route("GET", "/v1/terms", r -> a.terms);
        s.route("GET", "/v1/terms/unaccepted", a::unacceptedTerms);
        s.route("POST", "/v1/terms/accept", a::acceptTerms);
    }

    private static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    /** The address a request names, checked against its method. */
    private static String address(JsonObject body) {
        String method = str(body, "method");
        String value = str(body, "value");
        if ("EMAIL".equals(method)) {
            value = value.toLowerCase();
            if (!EMAIL.matcher(value).matches()) throw new BackendServer.HttpError(400, "Invalid e-mail address");
        } else if ("PHONE".equals(method) || "VOICE".equals(method)) {
            if (!PHONE.matcher(value).matches()) throw new BackendServer.HttpError(400, "Invalid phone number");
        } else {
            throw new BackendServer.HttpError(400, "Unknown method " + method);
        }
        return value;
    }

    private synchronized Object requestCode(BackendServer.Request r) {
        String address = address(r.body);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(address, code);
        String how = "VOICE".equals(str(r.body, "method")) ? "call" : "EMAIL".equals(str(r.body, "method")) ? "e-mail" : "SMS";
        System.out.println("[backend] verification code for " + address + " (" + how + "): " + code);
        return null;
    }

    private synchronized Object readCode(BackendServer.Request r) {
        String address = r.query("email", r.query("phone", "")).trim().toLowerCase();
        String code = codes.get(address);
        if (code == null) throw new BackendServer.HttpError(404, "No code sent to " + address);
        Map<String, String> answer = new HashMap<>();
        answer.put("address", address);
        answer.put("code", code);
        return answer;
    }

    private synchronized Object confirm(BackendServer.Request r) {
        String address = address(r.body);
        String code = codes.get(address);
        if (code == null || !code.equals(str(r.body, "code"))) throw new BackendServer.HttpError(401, "Invalid code");
        codes.remove(address);
        String temporaryPassword = UUID.randomUUID().toString();
        User user = users.get(address);
        if (user != null && user.pin != null) {
            user.temporaryPassword = temporaryPassword;
        } else {
            confirmed.put(address, temporaryPassword);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("userExists", user != null && user.pin != null);
        answer.put("token", temporaryPassword);
        return answer;
    }

    /**
     * Checks the PIN of an account, found by the address the request names or, when its value is
     * no address (the sign-in with the keys an earlier install kept: no value, then that install's
     * PIN), by its temporary password.
     */
    private synchronized Object login(BackendServer.Request r) {
        String value = str(r.body, "value");
        String temporaryPassword = str(r.body, "temporaryPassword");
        User user = null;
        if (!EMAIL.matcher(value.toLowerCase()).matches() && !PHONE.matcher(value).matches()) {
            for (User u : users.values()) {
                if (!temporaryPassword.isEmpty() && temporaryPassword.equals(u.temporaryPassword)) user = u;
            }
            if (user == null) throw new BackendServer.HttpError(404, PARKER_NOT_FOUND);
        } else {
            user = users.get(address(r.body));
            if (user == null) throw new BackendServer.HttpError(404, PARKER_NOT_FOUND);
            if (!temporaryPassword.equals(user.temporaryPassword)) throw new BackendServer.HttpError(401, "Invalid temporary password");
        }
        if (user.pin == null) throw new BackendServer.HttpError(400, "pinNotAvailable");
        if (!user.pin.equals(str(r.body, "pin"))) throw new BackendServer.HttpError(401, "Wrong PIN");
        return signIn(user);
    }

    private synchronized Object createPin(BackendServer.Request r) {
        String address = address(r.body);
        String pin = checkedPin(r.body);
        User existing = users.get(address);
        if (existing != null && existing.pin != null) throw new BackendServer.HttpError(409, "Account already exists");
        String temporaryPassword = confirmed.get(address);
        if (temporaryPassword == null || !temporaryPassword.equals(str(r.body, "temporaryPassword"))) {
            throw new BackendServer.HttpError(401, "Invalid temporary password");
        }
        confirmed.remove(address);
        User user = new User();
        user.id = nextUserId++;
        if ("EMAIL".equals(str(r.body, "method"))) user.email = address;
        else user.phone = address;
        user.pin = pin;
        user.temporaryPassword = temporaryPassword;
        users.put(address, user);
        return signIn(user);
    }

    private synchronized Object resetPin(BackendServer.Request r) {
        String address = address(r.body);
        String pin = checkedPin(r.body);
        User user = users.get(address);
        if (user == null) throw new BackendServer.HttpError(404, PARKER_NOT_FOUND);
        if (user.temporaryPassword == null || !user.temporaryPassword.equals(str(r.body, "temporaryPassword"))) {
            throw new BackendServer.HttpError(401, "Invalid temporary password");
        }
        user.pin = pin;
        tokens.values().removeIf(u -> u == user);
        return signIn(user);
    }

    private static String checkedPin(JsonObject body) {
        String pin = str(body, "pin");
        if (!PIN.matcher(pin).matches()) throw new BackendServer.HttpError(400, "The PIN must have 4 to 6 digits");
        return pin;
    }

    private Object signIn(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, String> answer = new HashMap<>();
        answer.put("accessToken", token);
        return answer;
    }

    private synchronized Object logout(BackendServer.Request r) {
        if (r.token != null) tokens.remove(r.token);
        return null;
    }

    /** The user of the request's bearer token. */
    synchronized User user(BackendServer.Request r) {
        User user = r.token == null ? null : tokens.get(r.token);
        if (user == null) throw new BackendServer.HttpError(401, "Not signed in");
        return user;
    }

    /** Removes the request's user and signs them out everywhere. */
    synchronized void delete(BackendServer.Request r) {
        User user = user(r);
        users.values().removeIf(u -> u == user);
        tokens.values().removeIf(u -> u == user);
    }

    private synchronized Object getUser(BackendServer.Request r) {
        return user(r);
    }

    private synchronized Object updateUser(BackendServer.Request r) {
        User user = user(r);
        JsonObject b = r.body;
        String email = str(b, "email").toLowerCase();
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new BackendServer.HttpError(400, "Invalid e-mail address");
        String phone = str(b, "phone");
        if (!phone.isEmpty() && !PHONE.matcher(phone).matches()) throw new BackendServer.HttpError(400, "Invalid phone number");
        rekey(user, user.email, email);
        rekey(user, user.phone, phone);
        if (b.has("firstName") && !b.get("firstName").isJsonNull()) user.firstName = str(b, "firstName");
        if (b.has("lastName") && !b.get("lastName").isJsonNull()) user.lastName = str(b, "lastName");
        if (!email.isEmpty()) user.email = email;
        if (!phone.isEmpty()) user.phone = phone;
        return b;
    }

    /** Files the account under its new sign-in address when that address changes. */
    private void rekey(User user, String oldAddress, String newAddress) {
        if (newAddress.isEmpty() || newAddress.equals(oldAddress) || users.get(oldAddress) != user) return;
        if (users.containsKey(newAddress)) throw new BackendServer.HttpError(409, "Address already in use");
        users.remove(oldAddress);
        users.put(newAddress, user);
    }

    private synchronized Object unacceptedTerms(BackendServer.Request r) {
        User user = user(r);
        List<JsonElement> open = new ArrayList<>();
        for (JsonElement doc : terms) {
            if (!user.acceptedTerms.contains(doc.getAsJsonObject().get("id").getAsString())) open.add(doc);
        }
        return open;
    }

    private synchronized Object acceptTerms(BackendServer.Request r) {
        User user = user(r);
        Set<String> known = new HashSet<>();
        for (JsonElement doc : terms) known.add(doc.getAsJsonObject().get("id").getAsString());
        JsonArray ids = r.body.has("ids") ? r.body.getAsJsonArray("ids") : new JsonArray();
        for (JsonElement id : ids) {
            if (!known.contains(id.getAsString())) throw new BackendServer.HttpError(400, "Unknown document " + id.getAsString());
        }
        for (JsonElement id : ids) user.acceptedTerms.add(id.getAsString());
        return null;
    }
}
