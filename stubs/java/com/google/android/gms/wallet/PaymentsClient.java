// Stand-in for the wallet payments SDK (not served by any registry): answers from
// the stand-in wallet (see Wallet.setTestCard). With no card, or none the request accepts, it is
// not ready to pay and a payment is cancelled; with one, the payment data carries its token.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    PaymentsClient() {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            // Ready only when the test card's network appears in one of the request's CARD
            // methods, unlike the real client, which asks Google Play services.
            return Tasks.forResult(Wallet.cardMethodFor(new JSONObject(request.toJson())) != null);
        } catch (JSONException e) {
            return failed(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage());
        }
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        try {
            JSONObject json = new JSONObject(request.toJson());
            JSONObject transaction = json.optJSONObject("transactionInfo");
            if (transaction == null || transaction.optString("currencyCode").isEmpty()
                    || ("FINAL".equals(transaction.optString("totalPriceStatus")) && transaction.optString("totalPrice").isEmpty())) {
                return failed(CommonStatusCodes.DEVELOPER_ERROR, "transactionInfo lacks currencyCode or totalPrice");
            }
            // The payment data comes at once from the test card, with no sheet shown; with no
            // matching card the task fails as CANCELED.
            JSONObject method = Wallet.cardMethodFor(json);
            String[] card = Wallet.card();
            if (method == null || card == null) {
                return failed(CommonStatusCodes.CANCELED, "no card in the wallet that the request accepts");
            }
            JSONObject spec = method.optJSONObject("tokenizationSpecification");
            JSONObject data = new JSONObject()
                    .put("apiVersion", json.optInt("apiVersion", 2))
                    .put("apiVersionMinor", json.optInt("apiVersionMinor", 0))
                    .put("paymentMethodData", new JSONObject()
                            .put("type", "CARD")
                            .put("description", card[0].toUpperCase() + " " + card[1])
                            .put("info", new JSONObject().put("cardNetwork", card[0].toUpperCase()).put("cardDetails", card[1]))
                            .put("tokenizationData", new JSONObject()
                                    .put("type", spec == null ? "PAYMENT_GATEWAY" : spec.optString("type", "PAYMENT_GATEWAY"))
                                    .put("token", card[2])));
            return Tasks.forResult(new PaymentData(data.toString()));
        } catch (JSONException e) {
            return failed(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage());
        }
    }

    private static <T> Task<T> failed(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }
}
