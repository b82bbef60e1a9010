/*
 * Keeps each signed-in user's cards, wallets, quotes and parking sessions in memory and answers
 * the payment routes from them. In this stub no charge reaches a card network, PayPal or Google
 * Pay. A payment only checks that its funding exists and that a card has not expired, then records
 * the totals on the quote, wallet or session.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Payments: the user's cards, quotes priced from the zone's rate (seed key "zones") and the
 * duration, prefunded wallets bought from offers and reloaded from their funding source (seed key
 * "payments": offers, service fee, validation codes), the Google Pay and PayPal token flows, and
 * the payment of a quote that starts a session or extends one.
 */
public final class PaymentEndpoints {
    /** The signed-in user of a request; the sign-in endpoints may put their own lookup here. */
    public static Function<BackendServer.Request, Object> users = r -> {
        if (r.token == null) throw new BackendServer.HttpError(401, "Not signed in");
        return r.token;
    };

    /** Told when a user links a PayPal account, with its id (for the user's profile). */
    public static BiConsumer<Object, Long> payPalLinked = (user, id) -> { };

    /** A quote can be paid this long after it was made. */
    static final long QUOTE_MINUTES = 15;

    private static final String[] CARD_BRANDS = {"visa", "mastercard", "amex", "discover"};
    private static final String[] ZONE_FIELDS = {"id", "number", "name", "type", "info", "operator_name", "phone_number",
            "time_zone", "payment_methods", "location", "settings"};

    /** Everything one user has. */
    private static final class Account {
        final List<JsonObject> cards = new ArrayList<>();
        final List<JsonObject> wallets = new ArrayList<>();
        final List<JsonObject> sessions = new ArrayList<>();
        Long paypalId;
    }

    private final BackendServer server;
    private final JsonObject settings;
    private final Map<Object, Account> accounts = new HashMap<>();
    private final Map<Long, JsonObject> quotes = new HashMap<>();
    private final Map<String, Object> paypalTokens = new HashMap<>();
    private long nextId = 1;

    private PaymentEndpoints(BackendServer server) {
        this.server = server;
        settings = server.seed.has("payments") ? server.seed.getAsJsonObject("payments") : new JsonObject();
    }

    private static PaymentEndpoints instance;

    /** The sessions of the request's user (started and extended here), newest last. */
    public static synchronized List<JsonObject> sessions(BackendServer.Request r) {
        return instance.account(r).sessions;
    }

    static void register(BackendServer s) {
        PaymentEndpoints p = new PaymentEndpoints(s);
        instance = p;
        SessionEndpoints.sessions = PaymentEndpoints::sessions;
        s.route("GET", "/v1/payments/cards", r -> p.account(r).cards);
        s.route("GET", "/v1/payments/cards/{id}", r -> p.card(p.account(r), id(r, "id")));
        s.route("POST", "/v1/payments/cards", p::addCard);
        s.route("PUT", "/v1/payments/cards/{id}", p::updateCard);
        s.route("DELETE", "/v1/payments/cards/{id}", p::deleteCard);
        s.route("POST", "/v1/parking/quotes", p::requestQuote);
        s.route("GET", "/v1/parking/quotes/{id}", r -> p.quote(id(r, "id")).getAsJsonObject("view"));
        s.route("POST", "/v1/parking/quotes/{id}/validation", p::validate);
        s.route("GET", "/v1/payments/wallets/offers", r -> p.offers());
        s.route("GET", "/v1/payments/wallets", r -> p.account(r).wallets);
        s.route("GET", "/v1/payments/wallets/{id}", r -> p.wallet(p.account(r), id(r, "id")));
        s.route("PUT", "/v1/payments/wallets/{id}", p::updateWallet);
        s.route("POST", "/v1/payments/wallets", p::buyWallet);
        s.route("GET", "/v1/payments/pci/token", p::pciToken);
        s.route("POST", "/v1/payments/pci/googlepay", p::exchangeGooglePayToken);
        s.route("GET", "/v1/payments/paypal/token", p::payPalToken);
        // PayPal's approval is imitated by local pages under /stub/paypal instead of PayPal's own
        // site.
        s.route("GET", "/stub/paypal", p::payPalPage);
        s.route("GET", "/stub/paypal/approve", p::approvePayPal);
        s.route("GET", "/stub/paypal/done", r -> new BackendServer.Page("<html><body><p>You can return to the app.</p></body></html>", null));
        s.route("POST", "/v1/sessions", p::startSession);
        s.route("POST", "/v1/sessions/{id}/extensions", p::extendSession);
        s.route("GET", "/v1/parking/sessions/{sessionId}/rate", p::sessionRate);
    }

    private synchronized Account account(BackendServer.Request r) {
        return accounts.computeIfAbsent(users.apply(r), u -> new Account());
    }

    private static long id(BackendServer.Request r, String name) {
        try {
            return Long.parseLong(r.path.get(name));
        } catch (NumberFormatException e) {
            throw new BackendServer.HttpError(400, "Bad request");
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static Long num(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    private static float amount(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? 0f : e.getAsFloat();
    }

    private static float cents(double value) {
        return Math.round(value * 100) / 100f;
    }

    // ----- cards -----

    private JsonObject card(Account a, long id) {
        for (JsonObject card : a.cards) if (card.get("id").getAsLong() == id) return card;
        throw new BackendServer.HttpError(404, "Card not found");
    }

    /** The brand a card number belongs to, by its leading digits. */
    static String brand(String number) {
        if (number.matches("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) return "mastercard";
        if (number.matches("^3[47].*")) return "amex";
        if (number.matches("^(6011|65).*")) return "discover";
        if (number.startsWith("4")) return "visa";
        return "other";
    }

    /** The Luhn check every card number passes. */
    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The expiry as month and four-digit year; 400 when it is not a month or has passed. */
    private static int[] expiry(JsonObject b) {
        Long month = num(b, "month");
        Long year = num(b, "year");
        if (month == null || year == null || month < 1 || month > 12) throw new BackendServer.HttpError(400, "Invalid card expiration date");
        int fullYear = (int) (year < 100 ? 2000 + year : year);
        if (YearMonth.of(fullYear, month.intValue()).isBefore(YearMonth.now())) throw new BackendServer.HttpError(400, "Invalid card expiration date");
        return new int[] {month.intValue(), fullYear};
    }

    private static void checkCvv(JsonObject b, boolean required) {
        String cvv = str(b, "cvv");
        if ((required || !cvv.isEmpty()) && !cvv.matches("^[0-9]{3,4}$")) throw new BackendServer.HttpError(400, "Invalid card security code");
    }

    private synchronized Object addCard(BackendServer.Request r) {
        Account a = account(r);
        JsonObject b = r.body;
        String number = str(b, "number").replaceAll("[\\s-]", "");
        if (!number.matches("^[0-9]{12,19}$") || !luhn(number)) throw new BackendServer.HttpError(400, "Invalid card number");
        int[] expiry = expiry(b);
        checkCvv(b, true);
        String type = brand(number);
        String tail = number.substring(number.length() - 4);
        for (JsonObject card : a.cards) {
            if (card.get("type").getAsString().equals(type) && card.get("tail").getAsString().equals(tail)
                    && card.get("month").getAsInt() == expiry[0] && card.get("year").getAsInt() == expiry[1]) {
                throw new BackendServer.HttpError(409, "Card already added");
            }
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        card.addProperty("type", type);
        String name = str(b, "name");
        if (!name.isEmpty()) card.addProperty("name", name);
        card.addProperty("tail", tail);
        card.addProperty("postalCode", str(b, "zip"));
        card.addProperty("year", expiry[1]);
        card.addProperty("month", expiry[0]);
        a.cards.add(card);
        return card;
    }

    private synchronized Object updateCard(BackendServer.Request r) {
        JsonObject card = card(account(r), id(r, "id"));
        JsonObject b = r.body;
        checkCvv(b, false);
        if (num(b, "month") != null || num(b, "year") != null) {
            int[] expiry = expiry(b);
            card.addProperty("month", expiry[0]);
            card.addProperty("year", expiry[1]);
        }
        String name = str(b, "name");
        if (name.isEmpty()) card.remove("name"); else card.addProperty("name", name);
        if (b.has("zip")) card.addProperty("postalCode", str(b, "zip"));
        return card;
    }

    private synchronized Object deleteCard(BackendServer.Request r) {
        Account a = account(r);
        JsonObject card = card(a, id(r, "id"));
        a.cards.remove(card);
        return card;
    }

    private static boolean expired(JsonObject card) {
        return YearMonth.of(card.get("year").getAsInt(), card.get("month").getAsInt()).isBefore(YearMonth.now());
    }

    // ----- quotes -----

    private JsonObject zone(long id) {
        JsonArray zones = server.seed.has("zones") ? server.seed.getAsJsonArray("zones") : new JsonArray();
        for (JsonElement e : zones) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new BackendServer.HttpError(404, "Not found");
    }

    /**
     * The parking fee of [minutes] in the rate: the first block chain's blocks are used in turn,
     * the last one repeating, each started block paid in full, the total capped at max_fare when
     * that is above 0. A shortcut of exactly that duration costs its own fee.
     */
    static float fee(JsonObject rate, long minutes) {
        if (rate.has("shortcuts")) {
            for (JsonElement e : rate.getAsJsonArray("shortcuts")) {
                JsonObject shortcut = e.getAsJsonObject();
                if (shortcut.get("duration").getAsLong() == minutes) return amount(shortcut, "parking_fee");
            }
        }
        JsonArray chains = rate.has("block_chains") ? rate.getAsJsonArray("block_chains") : new JsonArray();
        if (chains.isEmpty()) throw new BackendServer.HttpError(400, "Bad request");
        JsonObject chain = chains.get(0).getAsJsonObject();
        JsonArray blocks = chain.getAsJsonArray("blocks");
        double total = 0;
        long covered = 0;
        for (int i = 0; covered < minutes; i++) {
            JsonObject block = blocks.get(Math.min(i, blocks.size() - 1)).getAsJsonObject();
            long increment = block.get("increment").getAsLong();
            if (increment <= 0) throw new BackendServer.HttpError(400, "Bad request");
            covered += increment;
            total += amount(block, "parking_fee");
        }
        float maxFare = amount(chain, "max_fare");
        if (maxFare > 0 && total > maxFare) total = maxFare;
        return cents(total);
    }

    private static JsonObject line(String type, float amount) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        item.addProperty("amount", amount);
        return item;
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private JsonObject quote(long id) {
        JsonObject quote = quotes.get(id);
        if (quote == null) throw new BackendServer.HttpError(404, "Not found");
        return quote;
    }

    private synchronized Object requestQuote(BackendServer.Request r) {
        Account a = account(r);
        JsonObject b = r.body;
        Long sessionId = num(b, "sessionId");
        JsonObject session = null;
        long zoneId;
        if (sessionId != null) {
            for (JsonObject s : a.sessions) if (s.get("id").getAsLong() == sessionId) session = s;
            if (session == null) throw new BackendServer.HttpError(404, "Session not found");
            if (OffsetDateTime.parse(session.get("end_time").getAsString()).isBefore(OffsetDateTime.now())) {
                throw new BackendServer.HttpError(400, "Invalid session");
            }
            zoneId = session.getAsJsonObject("zone").get("id").getAsLong();
        } else {
            Long zone = num(b, "zoneId");
            if (zone == null) throw new BackendServer.HttpError(400, "Argument missing");
            zoneId = zone;
        }
        JsonObject zone = zone(zoneId);
        if (!zone.get("is_open").getAsBoolean()) throw new BackendServer.HttpError(400, "Zone closed");
        JsonObject rate = zone.getAsJsonObject("rate");
        long minutes = b.has("duration") ? b.get("duration").getAsLong() : 0;
        long max = rate.has("max_duration") ? rate.get("max_duration").getAsLong() : 0;
        long min = rate.has("min_duration") ? rate.get("min_duration").getAsLong() : 0;
        if (minutes <= 0 || (max > 0 && minutes > max) || minutes < min) throw new BackendServer.HttpError(400, "Bad request");
        ZoneId timezone = ZoneId.of(zone.get("time_zone").getAsString());
        OffsetDateTime start = session != null
                ? OffsetDateTime.parse(session.get("end_time").getAsString())
                : OffsetDateTime.now(timezone).withNano(0);
        return newQuote(a, zone, start, minutes, num(b, "spaceId"), num(b, "vehicleId"), sessionId, null).getAsJsonObject("view");
    }

    /**
     * A quote of [minutes] from [start] in the zone, with its payment options: the zone's direct
     * methods (parking fee and service fee), the user's wallets that can pay it and the offers to
     * buy (parking fee only), or nothing to pay when a validation code covers it.
     */
    private JsonObject newQuote(Account a, JsonObject zone, OffsetDateTime start, long minutes, Long spaceId, Long vehicleId,
                                Long sessionId, String code) {
        JsonObject rate = zone.getAsJsonObject("rate");
        float parking = fee(rate, minutes);
        float discount = code == null ? 0f : cents(parking * settings.getAsJsonObject("validation_codes").get(code).getAsInt() / 100.0);
        float parkingDue = cents(parking - discount);
        float service = parkingDue > 0 ? amount(settings, "service_fee") : 0f;
        List<String> methods = new ArrayList<>();
        zone.getAsJsonArray("payment_methods").forEach(m -> methods.add(m.getAsString()));
        long zoneId = zone.get("id").getAsLong();

        JsonArray options = new JsonArray();
        List<String> direct = new ArrayList<>();
        if (methods.contains("card")) for (String brand : CARD_BRANDS) direct.add(brand);
        if (methods.contains("paypal")) direct.add("paypal");
        if (methods.contains("googlepay")) direct.add("googlepay");
        if (parkingDue <= 0) direct.add("validation");
        if (!direct.isEmpty()) {
            JsonArray items = new JsonArray();
            items.add(line("PARKING", parking));
            if (discount > 0) items.add(line("DISCOUNT", -discount));
            if (service > 0) items.add(line("SERVICE_FEE", service));
            options.add(option(direct, items, cents(parkingDue + service)));
        }
        if (methods.contains("wallet") && parkingDue > 0) {
            JsonArray ids = new JsonArray();
            JsonObject first = null;
            for (JsonObject wallet : a.wallets) {
                if (offerFits(offer(wallet.getAsJsonObject("offer").get("id").getAsLong()), zoneId)) {
                    ids.add(wallet.get("id").getAsLong());
                    if (first == null) first = wallet;
                }
            }
            if (first != null) {
                JsonArray items = new JsonArray();
                items.add(line("PARKING", parkingDue));
                JsonObject option = option(List.of("wallet"), items, parkingDue);
                option.add("walletItems", ids);
                JsonArray flags = new JsonArray();
                flags.add(amount(first, "balance") < parkingDue);
                flags.add(first.has("rechargeAmount") && !first.get("rechargeAmount").isJsonNull());
                flags.add(first.has("card") || first.has("paypal_id") || first.has("thirdParty"));
                option.add("walletFlags", flags);
                options.add(option);
            }
            for (JsonElement e : offers()) {
                JsonObject offer = e.getAsJsonObject();
                if (!offerFits(offer, zoneId)) continue;
                JsonArray items = new JsonArray();
                items.add(line("PARKING", parkingDue));
                JsonObject option = option(List.of("offer"), items, parkingDue);
                JsonObject ref = new JsonObject();
                ref.add("id", offer.get("id"));
                ref.add("name", offer.get("name"));
                option.add("offer", ref);
                option.addProperty("offerCost", amount(offer.getAsJsonObject("initialCharge"), "fee"));
                option.addProperty("offerBalance", amount(offer.getAsJsonObject("initialCharge"), "value"));
                option.add("offerPaymentMethods", offer.get("paymentMethods"));
                options.add(option);
            }
        }

        JsonObject view = new JsonObject();
        long id = nextId++;
        view.addProperty("id", id);
        view.addProperty("zoneId", zoneId);
        if (spaceId != null) view.addProperty("spaceId", spaceId);
        view.addProperty("startTime", start.toString());
        view.addProperty("endTime", start.plusMinutes(minutes).toString());
        view.addProperty("timezone", zone.get("time_zone").getAsString());
        view.addProperty("currency", rate.get("currency").getAsString());
        view.addProperty("passportIsMerchantOfRecord", zone.has("passport_is_merchant_of_record") && zone.get("passport_is_merchant_of_record").getAsBoolean());
        view.add("paymentOptions", options);
        JsonObject quote = new JsonObject();
        quote.add("view", view);
        quote.addProperty("minutes", minutes);
        quote.addProperty("created", System.currentTimeMillis());
        if (vehicleId != null) quote.addProperty("vehicleId", vehicleId);
        if (sessionId != null) quote.addProperty("sessionId", sessionId);
        if (code != null) quote.addProperty("code", code);
        quotes.put(id, quote);
        return quote;
    }

    private static JsonObject option(List<String> methods, JsonArray items, float total) {
        JsonObject option = new JsonObject();
        option.add("paymentMethods", strings(methods));
        option.add("items", items);
        option.addProperty("total", total);
        option.addProperty("adjustments", total);
        option.addProperty("offerCost", 0f);
        return option;
    }

    private synchronized Object validate(BackendServer.Request r) {
        Account a = account(r);
        JsonObject quote = quote(id(r, "id"));
        String code = str(r.body, "code").toUpperCase(Locale.ROOT);
        JsonObject codes = settings.has("validation_codes") ? settings.getAsJsonObject("validation_codes") : new JsonObject();
        if (!codes.has(code)) throw new BackendServer.HttpError(400, "Invalid validation code");
        for (JsonObject session : a.sessions) {
            if (code.equals(str(session, "validation_code"))) throw new BackendServer.HttpError(400, "User validation code reuse");
        }
        JsonObject view = quote.getAsJsonObject("view");
        JsonObject zone = zone(view.get("zoneId").getAsLong());
        return newQuote(a, zone, OffsetDateTime.parse(view.get("startTime").getAsString()), quote.get("minutes").getAsLong(),
                num(view, "spaceId"), num(quote, "vehicleId"), num(quote, "sessionId"), code).getAsJsonObject("view");
    }

    // ----- wallets -----

    private JsonArray offers() {
        return settings.has("offers") ? settings.getAsJsonArray("offers") : new JsonArray();
    }

    private JsonObject offer(long id) {
        for (JsonElement e : offers()) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        throw new BackendServer.HttpError(404, "Offer not found");
    }

    private static boolean offerFits(JsonObject offer, long zoneId) {
        if (!offer.has("zones")) return true;
        for (JsonElement z : offer.getAsJsonArray("zones")) if (z.getAsLong() == zoneId) return true;
        return false;
    }

    private JsonObject wallet(Account a, long id) {
        for (JsonObject wallet : a.wallets) if (wallet.get("id").getAsLong() == id) return wallet;
        throw new BackendServer.HttpError(404, "Wallet not found");
    }

    /**
     * Checks that the payment (camel-case PaymentData: type, cardId, paymentMethod, gPayToken) can
     * be charged and gives the funding it stands for: card, paypal_id or thirdParty.
     */
    private JsonObject funding(Account a, JsonObject payment) {
        JsonObject funding = new JsonObject();
        String type = str(payment, "type").toLowerCase(Locale.ROOT);
        String method = str(payment, "paymentMethod").toLowerCase(Locale.ROOT);
        JsonObject purchase = payment != null && payment.has("walletPurchase") && payment.get("walletPurchase").isJsonObject()
                ? payment.getAsJsonObject("walletPurchase") : null;
        if (purchase != null && method.isEmpty()) method = str(purchase, "cardType").toLowerCase(Locale.ROOT);
        Long cardId = num(payment, "cardId");
        if (cardId == null && purchase != null) cardId = num(purchase, "cardId");
        String token = str(payment, "gPayToken");
        if (token.isEmpty() && purchase != null) token = str(purchase, "gPayToken");
        if ("paypal".equals(type) || "paypal".equals(method)) {
            if (a.paypalId == null) throw new BackendServer.HttpError(400, "Invalid card type");
            funding.addProperty("paypal_id", String.valueOf(a.paypalId));
        } else if ("googlepay".equals(type) || "googlepay".equals(method)) {
            if (token.isEmpty()) throw new BackendServer.HttpError(400, "Card declined");
            funding.addProperty("thirdParty", "googlepay");
        } else if (cardId != null) {
            // A stored card is accepted here as long as it exists and has not expired. No
            // authorization or charge is made against it.
            JsonObject card = card(a, cardId);
            if (expired(card)) throw new BackendServer.HttpError(400, "Invalid card expiration date");
            funding.add("card", card);
        } else {
            throw new BackendServer.HttpError(400, "Invalid card type");
        }
        return funding;
    }

    private static void setFunding(JsonObject wallet, JsonObject funding) {
        wallet.remove("card");
        wallet.remove("paypal_id");
        wallet.remove("thirdParty");
        funding.entrySet().forEach(e -> wallet.add(e.getKey(), e.getValue()));
    }

    private JsonObject newWallet(Account a, JsonObject offer, JsonObject funding, Float rechargeAmount) {
        JsonObject wallet = new JsonObject();
        wallet.addProperty("id", nextId++);
        wallet.addProperty("balance", amount(offer.getAsJsonObject("initialCharge"), "value"));
        if (rechargeAmount != null && rechargeAmount > 0) wallet.addProperty("rechargeAmount", rechargeAmount);
        wallet.add("offer", offer);
        setFunding(wallet, funding);
        a.wallets.add(wallet);
        return wallet;
    }

    private synchronized Object buyWallet(BackendServer.Request r) {
        Account a = account(r);
        JsonObject offer = offer(num(r.body, "offerId") == null ? -1 : num(r.body, "offerId"));
        JsonObject funding = funding(a, r.body.getAsJsonObject("payment"));
        float tip = amount(r.body, "rechargeAmount");
        return newWallet(a, offer, funding, tip > 0 ? tip : null);
    }

    private synchronized Object updateWallet(BackendServer.Request r) {
        Account a = account(r);
        JsonObject wallet = wallet(a, id(r, "id"));
        JsonObject payment = r.body.has("payment") && r.body.get("payment").isJsonObject() ? r.body.getAsJsonObject("payment") : null;
        // Google Pay without a new token keeps a wallet's Google Pay funding as it is.
        boolean keepsGooglePay = payment != null && "googlepay".equalsIgnoreCase(str(payment, "type")) && str(payment, "gPayToken").isEmpty()
                && "googlepay".equals(str(wallet, "thirdParty"));
        if (payment != null && !keepsGooglePay) setFunding(wallet, funding(a, payment));
        float reload = amount(r.body, "rechargeAmount");
        if (reload > 0) {
            boolean offered = false;
            for (JsonElement o : wallet.getAsJsonObject("offer").getAsJsonArray("chargeOptions")) {
                if (amount(o.getAsJsonObject(), "value") == reload) offered = true;
            }
            if (!offered) throw new BackendServer.HttpError(400, "Bad request");
            wallet.addProperty("rechargeAmount", reload);
        } else {
            wallet.remove("rechargeAmount");
        }
        return wallet;
    }

    /**
     * Takes [total] from the wallet, first reloading it from its funding source as many times as
     * needed by its reload amount (each reload adds the value of the matching charge option).
     */
    private static void debit(JsonObject wallet, float total) {
        float balance = amount(wallet, "balance");
        if (balance < total) {
            float reload = amount(wallet, "rechargeAmount");
            boolean funded = wallet.has("card") || wallet.has("paypal_id") || wallet.has("thirdParty");
            if (reload <= 0 || !funded) throw new BackendServer.HttpError(400, "Auto recharge disabled");
            if (wallet.has("card") && expired(wallet.getAsJsonObject("card"))) throw new BackendServer.HttpError(400, "Invalid card expiration date");
            while (balance < total) balance += reload;
        }
        wallet.addProperty("balance", cents(balance - total));
    }

    // ----- Google Pay and PayPal -----

    /** A token of the card store for the signed-in user, asked for before a Google Pay exchange. */
    private synchronized Object pciToken(BackendServer.Request r) {
        account(r);
        JsonObject answer = new JsonObject();
        // The card-store token is made locally from a random number and a counter, and no card
        // vault is asked for it.
        answer.addProperty("token", "pcu_" + Long.toHexString(Double.doubleToLongBits(Math.random())) + "_" + nextId++);
        return answer;
    }

    private synchronized Object exchangeGooglePayToken(BackendServer.Request r) {
        account(r);
        String token = str(r.body, "token");
        if (token.isEmpty()) throw new BackendServer.HttpError(400, "Card declined");
        JsonObject answer = new JsonObject();
        // The Google Pay token is not sent to any payment processor. The answer is derived only
        // from the hash of the string sent, so any non-empty token is accepted.
        answer.addProperty("token", "pci_" + Integer.toHexString(token.hashCode()) + "_" + nextId++);
        return answer;
    }

    private synchronized Object payPalToken(BackendServer.Request r) {
        Object user = users.apply(r);
        String token = "pp-" + Long.toHexString(Double.doubleToLongBits(Math.random())) + "-" + nextId++;
        paypalTokens.put(token, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return answer;
    }

    /** The PayPal page the app's web view opens with a token: approve or cancel. */
    private synchronized Object payPalPage(BackendServer.Request r) {
        String token = r.query("token", "");
        // An unknown token redirects straight to the canceled result instead of showing an error
        // from PayPal.
        if (!paypalTokens.containsKey(token)) return new BackendServer.Page(null, "/stub/paypal/done?paypal_canceled=1");
        // The page only offers approve and cancel links. No PayPal sign-in or consent screen takes
        // place before approval.
        return new BackendServer.Page("<html><body><h1>PayPal</h1><p>Link your PayPal account to pay for parking.</p>"
                + "<a id=\"approve\" href=\"/stub/paypal/approve?token=" + token + "\">Approve</a> "
                + "<a id=\"cancel\" href=\"/stub/paypal/done?paypal_canceled=1\">Cancel</a></body></html>", null);
    }

    /** Approving links an account to the user of the token, once, and leads to the success page. */
    private synchronized Object approvePayPal(BackendServer.Request r) {
        Object user = paypalTokens.remove(r.query("token", ""));
        if (user == null) return new BackendServer.Page(null, "/stub/paypal/done?paypal_canceled=1");
        Account a = accounts.computeIfAbsent(user, u -> new Account());
        // The linked PayPal id is made up locally from the shared counter offset by 900000, not
        // issued by PayPal.
        if (a.paypalId == null) a.paypalId = 900000 + nextId++;
        payPalLinked.accept(user, a.paypalId);
        return new BackendServer.Page(null, "/stub/paypal/done?paypal_success=1");
    }

    // ----- paying a quote: sessions -----

    private JsonObject paidQuote(long id) {
        JsonObject quote = quote(id);
        if (quote.has("paid") || System.currentTimeMillis() - quote.get("created").getAsLong() > QUOTE_MINUTES * 60_000) {
            throw new BackendServer.HttpError(400, "Quote Expired");
        }
        return quote;
    }

    private static JsonObject option(JsonObject quote, String method) {
        for (JsonElement e : quote.getAsJsonObject("view").getAsJsonArray("paymentOptions")) {
            JsonObject option = e.getAsJsonObject();
            for (JsonElement m : option.getAsJsonArray("paymentMethods")) if (m.getAsString().equals(method)) return option;
        }
        throw new BackendServer.HttpError(400, "Invalid card type");
    }

    /**
     * Pays the quote with the request's payment (snake-case fields of SessionService) and says how
     * it was paid: card, wallet or third_party, and the total.
     */
    private JsonObject pay(Account a, JsonObject quote, JsonObject b) {
        String type = str(b, "payment_type").toLowerCase(Locale.ROOT);
        JsonObject paid = new JsonObject();
        JsonObject first = quote.getAsJsonObject("view").getAsJsonArray("paymentOptions").get(0).getAsJsonObject();
        if (type.isEmpty()) {
            if (amount(first, "total") > 0) throw new BackendServer.HttpError(400, "Payment type required");
            paid.addProperty("total", 0f);
            return paid;
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("type", type);
        payment.add("cardId", b.get("card_id"));
        payment.add("paymentMethod", b.get("payment_method"));
        payment.add("gPayToken", b.get("gpay_data"));
        payment.add("walletPurchase", b.get("wallet_purchase"));
        switch (type) {
            case "wallet": {
                JsonObject option = option(quote, "wallet");
                Long walletId = num(b, "wallet_id");
                JsonObject wallet = wallet(a, walletId == null ? -1 : walletId);
                if (!str(b, "gpay_data").isEmpty()) setFunding(wallet, funding(a, payment));
                debit(wallet, amount(option, "total"));
                paid.add("wallet", wallet);
                paid.addProperty("total", amount(option, "total"));
                return paid;
            }
            case "new_wallet": {
                JsonObject purchase = b.getAsJsonObject("wallet_purchase");
                if (purchase == null) throw new BackendServer.HttpError(400, "Argument missing");
                JsonObject offer = offer(num(purchase, "offerId"));
                JsonObject option = null;
                for (JsonElement e : quote.getAsJsonObject("view").getAsJsonArray("paymentOptions")) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.has("offer") && o.getAsJsonObject("offer").get("id").getAsLong() == offer.get("id").getAsLong()) option = o;
                }
                if (option == null) throw new BackendServer.HttpError(400, "Invalid card type");
                JsonObject wallet = newWallet(a, offer, funding(a, payment), null);
                debit(wallet, amount(option, "total"));
                paid.add("wallet", wallet);
                paid.addProperty("total", amount(option, "total"));
                return paid;
            }
            default: {
                JsonObject funding = funding(a, payment);
                String method = funding.has("card") ? funding.getAsJsonObject("card").get("type").getAsString()
                        : funding.has("paypal_id") ? "paypal" : "googlepay";
                JsonObject option = option(quote, method);
                if (funding.has("card")) paid.add("card", funding.get("card"));
                if (funding.has("thirdParty")) paid.add("third_party", funding.get("thirdParty"));
                if (funding.has("paypal_id")) paid.addProperty("third_party", "paypal");
                paid.addProperty("total", amount(option, "total"));
                return paid;
            }
        }
    }

    private static JsonObject transaction(long quoteId, float total) {
        JsonObject t = new JsonObject();
        t.addProperty("quote_id", quoteId);
        t.addProperty("total", total);
        return t;
    }

    private synchronized Object startSession(BackendServer.Request r) {
        Account a = account(r);
        Long quoteId = num(r.body, "quote_id");
        JsonObject quote = paidQuote(quoteId == null ? -1 : quoteId);
        if (quote.has("sessionId")) throw new BackendServer.HttpError(400, "Bad request");
        String code = str(r.body, "validation_code");
        if (!code.isEmpty() && !code.equalsIgnoreCase(str(quote, "code"))) throw new BackendServer.HttpError(400, "Invalid validation code");
        // A quote priced with a code records the code with its session, sent again or not.
        if (code.isEmpty()) code = str(quote, "code");
        JsonObject paid = pay(a, quote, r.body);
        quote.addProperty("paid", true);
        JsonObject view = quote.getAsJsonObject("view");
        JsonObject zone = zone(view.get("zoneId").getAsLong());
        JsonObject session = new JsonObject();
        session.addProperty("id", nextId++);
        JsonObject zoneView = new JsonObject();
        for (String field : ZONE_FIELDS) if (zone.has(field)) zoneView.add(field, zone.get(field));
        session.add("zone", zoneView);
        if (view.has("spaceId")) {
            long spaceId = view.get("spaceId").getAsLong();
            JsonObject space = new JsonObject();
            space.addProperty("id", spaceId);
            space.addProperty("zone_id", zone.get("id").getAsLong());
            JsonArray numbers = zone.has("spaces") ? zone.getAsJsonArray("spaces") : null;
            int position = (int) (spaceId - zone.get("id").getAsLong() * 1000) - 1;
            space.addProperty("number", numbers != null && position >= 0 && position < numbers.size()
                    ? numbers.get(position).getAsString() : String.valueOf(position + 1));
            session.add("space", space);
        }
        if (quote.has("vehicleId")) {
            JsonObject vehicle = new JsonObject();
            vehicle.add("id", quote.get("vehicleId"));
            session.add("vehicle", vehicle);
        }
        session.add("start_time", view.get("startTime"));
        session.add("end_time", view.get("endTime"));
        session.add("purchased_end_time", view.get("endTime"));
        JsonArray transactions = new JsonArray();
        transactions.add(transaction(quoteId, amount(paid, "total")));
        session.add("transactions", transactions);
        for (String field : new String[] {"card", "wallet", "third_party"}) if (paid.has(field)) session.add(field, paid.get(field));
        if (!code.isEmpty()) session.addProperty("validation_code", code.toUpperCase(Locale.ROOT));
        a.sessions.add(session);
        return session;
    }

    /** The rate for extending one of the user's sessions: its zone's rate. */
    private synchronized Object sessionRate(BackendServer.Request r) {
        long sessionId = id(r, "sessionId");
        for (JsonObject session : account(r).sessions) {
            if (session.get("id").getAsLong() == sessionId) return ParkingEndpoints.rate(zone(session.getAsJsonObject("zone").get("id").getAsLong()));
        }
        throw new BackendServer.HttpError(404, "Session not found");
    }

    /** Buys a new quote's time for a running session, paid as the session was (or by Google Pay). */
    private synchronized Object extendSession(BackendServer.Request r) {
        Account a = account(r);
        long sessionId = id(r, "id");
        JsonObject session = null;
        for (JsonObject s : a.sessions) if (s.get("id").getAsLong() == sessionId) session = s;
        if (session == null) throw new BackendServer.HttpError(404, "Session not found");
        if (!session.getAsJsonObject("zone").getAsJsonObject("settings").get("extensions_enabled").getAsBoolean()) {
            throw new BackendServer.HttpError(400, "Invalid session");
        }
        Long quoteId = num(r.body, "quote_id");
        JsonObject quote = paidQuote(quoteId == null ? -1 : quoteId);
        if (num(quote, "sessionId") == null || num(quote, "sessionId") != sessionId) throw new BackendServer.HttpError(400, "Invalid session");
        JsonObject payment = r.body.has("payment") && r.body.get("payment").isJsonObject() ? r.body.getAsJsonObject("payment") : new JsonObject();
        JsonObject b = new JsonObject();
        if (!str(payment, "gpay_data").isEmpty()) {
            b.addProperty("payment_type", "googlepay");
            b.add("gpay_data", payment.get("gpay_data"));
        } else if (session.has("wallet")) {
            b.addProperty("payment_type", "wallet");
            b.add("wallet_id", session.getAsJsonObject("wallet").get("id"));
        } else if (session.has("card")) {
            b.addProperty("payment_type", "card");
            b.add("card_id", session.getAsJsonObject("card").get("id"));
        } else if ("paypal".equals(str(session, "third_party"))) {
            b.addProperty("payment_type", "paypal");
        } else if (!"googlepay".equals(str(session, "third_party"))) {
            b.addProperty("payment_type", "");
        } else {
            throw new BackendServer.HttpError(400, "Card declined");
        }
        JsonObject paid = pay(a, quote, b);
        quote.addProperty("paid", true);
        if (paid.has("wallet")) session.add("wallet", paid.get("wallet"));
        String end = quote.getAsJsonObject("view").get("endTime").getAsString();
        session.addProperty("end_time", end);
        session.addProperty("purchased_end_time", end);
        session.getAsJsonArray("transactions").add(transaction(quoteId, amount(paid, "total")));
        return session;
    }
}
