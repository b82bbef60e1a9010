// Stand-in for the wallet payments SDK (not served by any registry): the entry point
// that hands out a PaymentsClient. The stand-in wallet holds no card, so it is never ready to pay
// and never pays, unless a test puts a card in it with setTestCard.
package com.google.android.gms.wallet;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Wallet {
    private static volatile String[] testCard;

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    /** Test hook (not in the real API): the card the wallet holds, e.g. ("VISA", "1111", token). */
    public static void setTestCard(String cardNetwork, String cardDetails, String token) {
        testCard = new String[] {cardNetwork, cardDetails, token};
    }

    /** Test hook (not in the real API): empties the wallet again. */
    public static void clearTestCard() {
        testCard = null;
    }

    static String[] card() {
        return testCard;
    }

    /** The request's CARD method that accepts the wallet's card network, or null. */
    static JSONObject cardMethodFor(JSONObject request) {
        String[] card = testCard;
        JSONArray methods = request.optJSONArray("allowedPaymentMethods");
        if (card == null || methods == null) return null;
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            if (method == null || !"CARD".equals(method.optString("type"))) continue;
            JSONObject parameters = method.optJSONObject("parameters");
            JSONArray networks = parameters == null ? null : parameters.optJSONArray("allowedCardNetworks");
            for (int j = 0; networks != null && j < networks.length(); j++) {
                if (card[0].equalsIgnoreCase(networks.optString(j))) return method;
            }
        }
        return null;
    }

    public static final class WalletOptions {
        final int environment;

        WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
