/*
 * Holds the SDK's error catalogue: each ErrorCode pairs a numeric value with a fixed message, and
 * convertIABCodeToErrorCode translates integer result codes from the vendor billing library into
 * this catalogue.
 */
package com.callalin.platform.store.billing;

public class Constants {

    /**
     * Values are grouped by range: 1000xx for common and store setup errors, 1001xx for
     * transaction and parameter errors, 1002xx to 1003xx for vendor purchase errors, 1004xx for
     * vendor-side and local inventory errors, and 24xxx for stamp-server errors. No two constants
     * share a value.
     */
    public enum ErrorCode {
        // Common
        UnknownError                    (100010, "unknown error occurred"),
        /**
         * These general failures are not tied to a particular purchase step.
         */
        NetworkError                    (100011, "network error occurred"),
        InternalParseError              (100012, "internal parsing error"),
        ParameterInvalidError           (100013, "parameter is invalid"),
        ServerResponseInvalidError      (100014, "server response data is invalid"),

        StoreInitializeFailError        (100050, "store can't initialize"),
        StoreUserSettingError           (100051, "user key is not set in nexon store"),

        // Purchasing & restoration errors
        BillingInvalidTransactionStateError (100100, "the billing transaction state is not valid"),
        /**
         * BillingInvalidTransactionStateError just above is also produced by BreakPoint when a
         * debug step is declined and by Order when a transaction starts in a state it has no case
         * for.
         */
        BillingParameterInvalidError     (100101, "the billing parameter is invalid"),

        /* Vendor library IAP errors */
        BillingVendorPurchaseUserCancel     (100200, "user canceled in store"),
        BillingItemNotVendorConsumedError   (100201, "item not consumed at vendor yet"),

        /**
         * The 1003xx group is the main target of convertIABCodeToErrorCode, and BillingVendorError
         * is its catch-all.
         */
        BillingVendorError                  (100300, "error in store"),
        BillingVendorServiceUnavailableError(100301, "service unavailable in store"),
        BillingVendorUnavailableError       (100302, "unavailable in store"),
        BillingVendorItemUnavailableError   (100303, "item unavailable in store"),
        BillingVendorDeveloperError         (100304, "developer error in store"),
        BillingVendorItemNotOwned           (100305, "item not owned in store account"),
        BillingVendorAccountInvalidError    (100306, "google account is invalid. relogin google account"),

        /**
         * Neither of these two values can come out of convertIABCodeToErrorCode.
         */
        BillingIabNotInitializedError       (100310, "IAB not initialized"),
        BillingIabInProgressError           (100311, "another IAB operation in progress"),

        /* IOS */
        BillingVendorErrorUnknown           (100400, "an unknown or unexpected error occurred"),
        BillingVendorErrorClientInvalid     (100401, "the client is not allowed to perform the attempted action"),
        BillingVendorErrorPaymentInvalid    (100402, "one of the payment parameters was not recognized by the Apple App Store"),
        BillingVendorErrorPaymentNotAllowed (100403, "the user is not allowed to authorize payments"),
        BillingVendorErrorProductNotAvailable   (100404, "the requested product is not available in the store"),
        BillingVendorErrorInvalidTransactionState   (100405, "the vendor transaction state is not valid"),
        BillingVendorNotFoundVendorTransaction      (100406, "payment at vendor, could not find payment result"),
        BillingVendorTransactionFinishFailed        (100407, "failed to finish vendor transaction"),
        BillingVendorFailedRefreshReceipt           (100408, "failed to refresh receipt in app"),
        BillingVendorFailedValidateProductError     (100409, "failed to validate product"),

        /* Local Inventory */
        BillingLocalInventorySaveFailed             (100420, "failed to save transaction in local inventory"),
        BillingLocalInventoryFetchFailed            (100421, "failed to fetch transaction in local inventory"),
        BillingLocalInventoryNotFoundTransaction    (100422, "the transaction does not exist in local inventory"),
        BillingLocalInventoryDeleteFailed           (100423, "failed to delete transaction in local inventory"),

        /* Stamp Server Error */
        // Need to Restore
        NeedToRestoreError      (24001, "need to restore. call the restore API"),
        /**
         * Unlike the SDK's own 100xxx values, these sit in a 24xxx range under the stamp-server
         * heading, and NeedToRestoreError is the one whose message directs the app to
         * Billing.restore.
         */
        AlreadyConsumedReceipt  (24702, "already consumed receipt"),
        PurchaseCanceled        (24703, "purchase canceled in receipt"),
        ExceedLimitPurchase     (24705, "exceed limit of purchase"),
        NotFoundStampId         (24706, "can not find stamp id"),
        NotFoundLimitCondition  (24708, "can not find purchase condition");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Maps the codes 1 through 8 one-to-one onto vendor ErrorCodes; for example, 1 becomes
         * BillingVendorPurchaseUserCancel and 7 becomes BillingItemNotVendorConsumedError.
         */
        public static ErrorCode convertIABCodeToErrorCode(int code) {
            ErrorCode errorCode;
            switch (code) {
                case 1:
                    errorCode = BillingVendorPurchaseUserCancel;
                    break;
                case 2:
                    errorCode = BillingVendorServiceUnavailableError;
                    break;
                case 3:
                    errorCode = BillingVendorUnavailableError;
                    break;
                case 4:
                    errorCode = BillingVendorItemUnavailableError;
                    break;
                case 5:
                    errorCode = BillingVendorDeveloperError;
                    break;
                case 6:
                    errorCode = BillingVendorError;
                    break;
                case 7:
                    errorCode = BillingItemNotVendorConsumedError;
                    break;
                case 8:
                    errorCode = BillingVendorItemNotOwned;
                    break;
                // Any other input, such as 0, 9 or a negative number, falls back to
                // BillingVendorError, the same result as code 6, so the method never returns null.
                default:
                    errorCode = BillingVendorError;
                    break;
            }
            return errorCode;
        }
    }
}
