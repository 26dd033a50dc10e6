/*
 * Groups the offer wall's public types: a callback for virtual currency results, the success and
 * error payloads it receives, and display options.
 */
package com.heyzap.sdk.ads;

public final class OfferWall {

    private OfferWall() {
    }

    /**
     * Receives either a currency response on success or an error response whose type sorts the
     * failure.
     */
    public interface VirtualCurrencyCallback {
        void onSuccess(VirtualCurrencyResponse response);

        void onError(VirtualCurrencyErrorResponse response);
    }

    public static class VirtualCurrencyResponse {
        public final String latestTransactionId;
        public final String currencyId;
        public final String currencyName;
        public final double deltaOfCoins;

        public VirtualCurrencyResponse(String latestTransactionId, String currencyId, String currencyName, double deltaOfCoins) {
            this.latestTransactionId = latestTransactionId;
            this.currencyId = currencyId;
            this.currencyName = currencyName;
            this.deltaOfCoins = deltaOfCoins;
        }
    }

    public static class VirtualCurrencyErrorResponse {
        public enum ErrorType {
            ERROR_INVALID_RESPONSE, ERROR_INVALID_RESPONSE_SIGNATURE, SERVER_RETURNED_ERROR, ERROR_BAD_REQUEST, ERROR_OTHER
        }

        public final ErrorType errorType;
        public final String errorCode;
        public final String errorMessage;

        public VirtualCurrencyErrorResponse(ErrorType errorType, String errorCode, String errorMessage) {
            this.errorType = errorType;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    public static class OfferWallOptions {
        /**
         * False until set.
         */
        public boolean closeOnRedirect;
    }
}
