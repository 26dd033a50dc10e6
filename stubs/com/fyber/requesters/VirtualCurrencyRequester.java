// Stand-in for the Fyber SDK: claims the coins credited by finished rewarded videos since the last request.
package com.fyber.requesters;

import android.content.Context;
import android.content.SharedPreferences;

import com.fyber.Fyber;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyErrorResponse.ErrorType;
import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester {
    // The only currency the app has; it is used when no currency id is given.
    private static final String CURRENCY_ID = "coins";
    private static final String CURRENCY_NAME = "Coins";

    private final VirtualCurrencyCallback callback;
    private String currencyId = CURRENCY_ID;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester forCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    /**
     * Reads the unclaimed coins from a local SharedPreferences ledger that RewardedVideoActivity
     * credits, and answers at once. The Fyber SDK instead asks its currency server and answers
     * later.
     */
    public void request(Context context) {
        if (!Fyber.fill) {
            callback.onRequestError(RequestError.SERVER_UNREACHABLE);
        } else if (currencyId.trim().isEmpty()) {
            callback.onError(new VirtualCurrencyErrorResponse(ErrorType.ERROR_OTHER, "INVALID_CURRENCY_ID", "currency id is empty"));
        } else if (!CURRENCY_ID.equals(currencyId)) {
            callback.onError(new VirtualCurrencyErrorResponse(ErrorType.SERVER_RETURNED_ERROR, "UNKNOWN_CURRENCY", "no currency with id " + currencyId));
        } else {
            SharedPreferences ledger = context.getSharedPreferences("fyber_currency", Context.MODE_PRIVATE);
            int delta = ledger.getInt("unclaimed", 0);
            int transaction = ledger.getInt("transactions", 0) + 1;
            ledger.edit().putInt("unclaimed", 0).putInt("transactions", transaction).commit();
            callback.onSuccess(new VirtualCurrencyResponse("T" + transaction, CURRENCY_ID, CURRENCY_NAME, delta));
        }
    }
}
