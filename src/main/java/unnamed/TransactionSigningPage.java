/*
 * Page model for transaction data signing. The constructor creates an HttpRequest and an
 * ActivationOptions result view, calls setEnabled(true) on the view, then registers labels, five
 * views, one button and a table of error texts. The remaining state is three flags (tdsChecked,
 * checkOnLaunch and signed), a list position and size, and a transaction data string, all set by
 * callers. No method here relates listIndex to listSize or to any list contents.
 */
package unnamed;

public final class TransactionSigningPage extends BasePage {
        /**
         * The three flags start false and change only through their setters.
         */
        private boolean tdsChecked;
        private boolean checkOnLaunch;
        private boolean signed;
        private HttpRequest request;
        /**
         * listIndex and listSize default to 0 and are never checked against each other.
         */
        private int listIndex;
        private int listSize;
        private ActivationOptions resultView;

        public TransactionSigningPage() {
                super("Transaction Data Signing", "Transaction Data Signing");
                this.tdsChecked = false;
                this.checkOnLaunch = false;
                this.signed = false;
                // Created with method GET and with no URL or body, as set by HttpRequest's
                // constructor.
                this.request = new HttpRequest();
                this.resultView = new ActivationOptions();
                // setEnabled(true) is called once here, before any label is added; nothing else in
                // this class calls it.
                this.resultView.setEnabled(true);
                // The four TDSChoice labels hold a question and its three answers: Always, Never
                // and Choose later.
                this.addLabel("TDSChoiceMessage", "Do you want to check your pending transactions at launch?");
                this.addLabel("TDSChoiceAlways", "Always");
                this.addLabel("TDSChoiceNever", "Never");
                this.addLabel("TDSChoiceLater", "Choose later");
                this.addLabel("GetTDSListWaitMessage", "Retrieving pending transactions, please wait...");
                this.addLabel("ResultResponse", "Generated response:");
                this.addLabel("ResultHostCode", "Server response:");
                this.addLabel("SerialNumber", "Serial number: ");
                this.addLabel("ResultRemainingTime", "Remaining time");
                this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
                this.addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
                this.addLabel("ClipboardCopySerial", "Serial copied to clipboard");
                this.addLabel("TransactionValidationtWaitMessage", "Validating the transaction, please wait...");
                this.addLabel("ReceivedHostCode", "Server response: ");
                this.addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
                // Of the five views, ResultResponse, ResultHostCode and SerialNumber reuse label
                // keys, while TDSList and TDSDetails have no label of the same name.
                this.addView("TDSList");
                this.addView("TDSDetails");
                this.addView("ResultResponse");
                this.addView("ResultHostCode");
                this.addView("SerialNumber");
                // The only button on the page; its key is Action.
                this.addButton("Action", "Go Online!");
                this.addError("TDSListEmpty", "No transaction pending.");
                this.addError("TDSInvalidDataFields", "The data fields contained in the transaction are invalid.");
                this.addError("TDSInvalidDataFieldsNumber", "The number of data fields in the transaction is invalid.");
                // Eight TooShort errors, one for each of data fields one to eight, each keeping a
                // literal %_MinLength_% token.
                this.addError("DataField1TooShort", "The minimal length for first data field is %_MinLength_%.");
                this.addError("DataField2TooShort", "The minimal length for second data field is %_MinLength_%.");
                this.addError("DataField3TooShort", "The minimal length for third data field is %_MinLength_%.");
                this.addError("DataField4TooShort", "The minimal length for fourth data field is %_MinLength_%.");
                this.addError("DataField5TooShort", "The minimal length for fifth data field is %_MinLength_%.");
                this.addError("DataField6TooShort", "The minimal length for sixth data field is %_MinLength_%.");
                this.addError("DataField7TooShort", "The minimal length for seventh data field is %_MinLength_%.");
                this.addError("DataField8TooShort", "The minimal length for eighth data field is %_MinLength_%.");
                // Covers an empty data field that lies between two non-empty ones.
                this.addError("DataFieldsNotContiguous", "One of the data fields is empty between two non empty data fields.");
                this.addError("DataFieldsCharactersInvalid", "One of the data fields contains invalid characters.");
                // The same keys and texts are also registered on ActivationPage and BiometricPage,
                // and each page holds its own copy.
                this.addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
                this.addError("BiometricAuthenticationFailed", "Authentication Failed.");
        }

        /**
         * @return the listIndex
         */
        public final int getListIndex() {
                return this.listIndex;
        }

        /**
         * @param value the listIndex to set
         */
        public final void setListIndex(int value) {
                // Accepts any int, including negatives or values at or beyond listSize.
                this.listIndex = value;
        }

        /**
         * @return the listSize
         */
        public final int getListSize() {
                return this.listSize;
        }

        /**
         * @param value the listSize to set
         */
        public final void setListSize(int value) {
                this.listSize = value;
        }

        /**
         * @return the signed
         */
        public final boolean isSigned() {
                return this.signed;
        }

        /**
         * @param value the signed to set
         */
        public final void setSigned(boolean value) {
                this.signed = value;
        }

        /**
         * @return the request
         */
        public final HttpRequest getRequest() {
                // Returns the live request, so callers set its URL, method and body on this object
                // directly.
                return this.request;
        }

        /**
         * @return the resultView
         */
        public final ActivationOptions getResultView() {
                // Returns the live view enabled in the constructor; there is no setter to replace
                // it.
                return this.resultView;
        }

        /**
         * Declared after the methods, unlike the other fields, and null until setTransactionData
         * is called, because the constructor never assigns it.
         */
        private String transactionData;

        public final String getTransactionData() {
                return this.transactionData;
        }

        public final void setTransactionData(String value) {
                this.transactionData = value;
        }

        /**
         * @return the checkOnLaunch
         */
        public final boolean isCheckOnLaunch() {
                return this.checkOnLaunch;
        }

        /**
         * @param value the checkOnLaunch to set
         */
        public final void setCheckOnLaunch(boolean value) {
                this.checkOnLaunch = value;
        }

        /**
         * @return the tdsChecked
         */
        public final boolean isTdsChecked() {
                return this.tdsChecked;
        }

        /**
         * @param value the tdsChecked to set
         */
        public final void setTdsChecked(boolean value) {
                this.tdsChecked = value;
        }
}
