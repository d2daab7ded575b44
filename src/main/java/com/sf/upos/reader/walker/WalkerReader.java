/*
 * Turns an EmvSwipeController card reader's asynchronous callbacks into one blocking card check.
 * Callers set a listener and an amount, then call checkCard, which starts a check on the
 * controller and waits on the witness monitor until a callback calls notifyResponse or 60 seconds
 * pass. A swiped card ends the wait at once. A chip card starts an EMV flow in which the listener
 * does the online step, and the wait ends at the transaction result. Errors and low battery
 * replace the stored result with a Spanish message and end the wait, and the last result stored
 * before that point is what checkCard returns.
 */
package com.sf.upos.reader.walker;

import android.content.Context;
import android.util.Log;

import com.bbpos.emvswipe.EmvSwipeController;
import com.sf.upos.reader.TransactionDataResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class WalkerReader implements EmvSwipeController.EmvSwipeControllerListener {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = WalkerReader.class.getSimpleName();

    /**
     * Static, so one setting applies to every instance; it gates only the Log.d calls, while the
     * Log.w warnings are always written.
     */
    private static boolean buildConfigDebug;
    public static void setBuildConfigDebug(boolean debug) {
        buildConfigDebug = debug;
    }

    /**
     * Registers this object as the controller's listener. new String() gives a distinct object, so
     * the witness monitor is not shared with an interned literal used anywhere else.
     */
    public WalkerReader(Context context) {

        readerController = new EmvSwipeController(context, this);
        witness = new String();
    }

    /**
     * Passed unchanged to the controller when a chip card starts EMV; validatePreConditions
     * requires it to be non-null.
     */
    private String amount;
    private WalkerReaderListener walkerReaderListener;

    /**
     * Plug and unplug callbacks that update isConnected are expected to arrive only after audio
     * has started.
     */
    public void startReader () {
        if (buildConfigDebug) Log.d(TAG, "== startReader() ==");
        readerController.startAudio();
    }

    /**
     * Stops audio before resetting the controller, which leaves it ready for a later startReader.
     */
    public void stopReader () {
        if (buildConfigDebug) Log.d(TAG, "== stopReader() ==");
        readerController.stopAudio();
        readerController.resetEmvSwipeController();
    }

    /**
     * Written only by onDevicePlugged and onDeviceUnplugged, so it stays false until the first
     * plug callback.
     */
    private boolean isConnected;
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Blocks the calling thread for up to 60 seconds. If the wait times out or is interrupted, this
     * returns a fresh result with code -1.
     */
    TransactionDataResult checkCard() {

        if (buildConfigDebug) Log.d(TAG, "== checkCard(WalkerReaderListener listener) ==");

        // Fails with RuntimeException before the reader is touched if the listener or the amount
        // is missing.
        validatePreConditions();

        // Both resets must come before readerController.checkCard: a responded flag left true by
        // an earlier check or a stray callback would otherwise end this wait at once.
        transactionDataResultFromSwitch = new TransactionDataResult();
        responded = false;
        // Returns without the result, which arrives later through onReturnCheckCardResult.
        readerController.checkCard();
        waitForResponse();

        return transactionDataResultFromSwitch;
    }

    // Blocks until a reader callback calls notifyResponse(), or 60 seconds pass
    private void waitForResponse() {
        if (buildConfigDebug) Log.d(TAG, "== waitForResponse() ==");

        synchronized (witness) {
            try {
                // The wait ends once notifyResponse() has set responded, even before this point,
                // after 60000 ms, or on an interrupt, which stays set for the caller.
                long deadline = System.currentTimeMillis() + 60000;
                long left;
                // Rechecks responded after every wake-up and waits only the time left. For
                // example, a wake-up at 20000 ms without a response leads to a second wait of
                // about 40000 ms.
                while (!responded && (left = deadline - System.currentTimeMillis()) > 0) {
                    witness.wait(left);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        if (buildConfigDebug) Log.d(TAG, "end... waitForResponse()");
    }

    /**
     * Must be set before checkCard. The listener receives the entry mode, swipe data, online
     * requests and status text.
     */
    void setListener (WalkerReaderListener walkerReaderListener) {
        this.walkerReaderListener = walkerReaderListener;
    }

    void setAmount(String amount) {
        this.amount = amount;
    }

    //****************************    UPOS Interfase methods **************************************//
    //*****************************************************************************************//
    @Override
    public void onWaitingForCard() {
        if (buildConfigDebug) Log.d(TAG, "== EmvSwipeControllerListener.onWaitingForCard() ==");
    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if (buildConfigDebug) Log.d(TAG, "== EmvSwipeControllerListener.onReturnCheckCardResult() ==");
        if (buildConfigDebug) Log.d(TAG, "checkCardResult --> " + checkCardResult);

        String errorMessage = "El lector no respondio, reintente";

        // Replaces the object made in checkCard, so processSwipedTransaction writes into this new
        // one.
        transactionDataResultFromSwitch = new TransactionDataResult();

        switch(checkCardResult) {
            case NONE:
                errorMessage = "No fue posible realizar la lectura, reintente";
                break;
            case NO_RESPONSE:
                errorMessage = "No fue posible realizar la lectura, reintente";
                break;
            case BAD_SWIPE:
                errorMessage = "Error al leer la banda, reintente";
                break;
            case MCR:
            case TRACK2_ONLY:
                // processSwipedTransaction calls notifyResponse itself, and the empty message
                // below stops a second notify.
                processSwipedTransaction(decodeData);

                errorMessage = "";
                break;
            case ICC:
                // No notify here. The wait carries on through the EMV callbacks until
                // onReturnTransactionResult or onError ends it.
                walkerReaderListener.setPOSEntryMode(POSEntryMode.chip);

                readerController.setAmount(amount, "0.0", "484", EmvSwipeController.TransactionType.PAYMENT);
                readerController.startEmv(EmvSwipeController.EmvOption.START);

                errorMessage = "";
                break;
            default:
                break;
        }

        // An empty message means the branch handled notification itself or left it to later
        // callbacks.
        if (!"".equals(errorMessage)) {
            transactionDataResultFromSwitch.setResponseCodeDescription(errorMessage);
            notifyResponse();
        }
    }

    /**
     * Holds the result checkCard returns. Several callbacks replace it, and whichever assignment
     * happens last before notifyResponse is what the caller sees.
     */
    TransactionDataResult transactionDataResultFromSwitch;

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnEncryptPinResult(String encryptedPinBlock, String ksn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnEncryptDataResult(String encryptedData, String ksn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> defInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        if (buildConfigDebug) Log.d(TAG, "== onReturnTransactionResult(TransactionResult transactionResult) ==");
        if (buildConfigDebug) Log.d(TAG, "transactionResult --> " + transactionResult);

        // An approved transaction leaves the stored result as it is. checkCard returns what
        // onRequestOnlineProcess stored, or the empty result from onReturnCheckCardResult if no
        // online step ran. Any other outcome replaces it, so an online approval is not returned.
        if (transactionResult != EmvSwipeController.TransactionResult.APPROVED) {
            transactionDataResultFromSwitch = new TransactionDataResult();
            transactionDataResultFromSwitch.setResponseCodeDescription("Transaccion no aprobada");
        }
        notifyResponse();
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> data) {
        if (buildConfigDebug) Log.d(TAG, "== onReturnTransactionResult(TransactionResult transactionResult) ==");
        if (buildConfigDebug) Log.d(TAG, "transactionResult --> " + transactionResult);
        if (buildConfigDebug) Log.d(TAG, "hshtbl --> " + data);

        if (transactionResult != EmvSwipeController.TransactionResult.APPROVED) {
            transactionDataResultFromSwitch = new TransactionDataResult();
            transactionDataResultFromSwitch.setResponseCodeDescription("Transaccion no aprobada");
        }
        notifyResponse();
    }

    @Override
    public void onReturnBatchData(String tlv) {
        if (buildConfigDebug) Log.d(TAG, "== onReturnBatchData(String tlv) ==");
        if (buildConfigDebug) Log.d(TAG, "tlv --> "+ tlv);
    }

    @Override
    public void onReturnTransactionLog(String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnReversalData(String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean success) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnApduResult(boolean success, String tlv, int tlvLength) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean success, String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnViposExchangeApduResult(String apdu) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean success, String cardData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean success, String returnData, int returnDataLength) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean success) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void onReturnNfcDataResult(boolean success, String returnNfcData, int returnNfcDataLength) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String returnNfcData, int returnNfcDataLength) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String tagValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //************************** Upos abstract  Methods **************************//
    //****************************************************************************//

    @Override
    public void onRequestSelectApplication(ArrayList<String> aidList) {
        if (buildConfigDebug) Log.d(TAG, "== onRequestSelectApplication(ArrayList<String> applicationList) ==");
        if (buildConfigDebug) Log.d(TAG, "applicationList.size() --> "+ aidList.size());

        int appSelected = 0;

        if (aidList.size() > 1) {
            Log.w(TAG, "more than one application there is in the Card chip!!!!");
        }

        readerController.selectApplication(appSelected);
    }

    @Override
    public void onRequestSetAmount() {
        if (buildConfigDebug) Log.d(TAG, "== EmvSwipeControllerListener.onRequestSetAmount() ==");
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestPinEntry() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestVerifyID(String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        if (buildConfigDebug) Log.d(TAG, "== onRequestCheckServerConnectivity() ==");

        // Reports connectivity as available without checking anything.
        readerController.sendServerConnectivity(true);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        if (buildConfigDebug) Log.d(TAG, "== EmvSwipeControllerListener.onRequestOnlineProcess(String tlv) ==");

        // The listener's processOnline runs on this callback and its result becomes the stored
        // result. The TLV response from that result is sent back so the reader can finish EMV.
        transactionDataResultFromSwitch = walkerReaderListener.processOnline(tlv);

        readerController.sendOnlineProcessResult(transactionDataResultFromSwitch.getTLVResponse());
    }

    @Override
    public void onRequestTerminalTime() {
        if (buildConfigDebug) Log.d(TAG, "== EmvSwipeControllerListener.onRequestTerminalTime() ==");

        // Produces 12 digits: two each for year, month, day, hour, minute and second.
        SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmss");
        String format = s.format(Calendar.getInstance().getTime());

        readerController.sendTerminalTime(format);
    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        if (buildConfigDebug) Log.d(TAG, "== onRequestDisplayText(DisplayText displayText) ==");
        if (buildConfigDebug) Log.d(TAG, "displayText --> "+ displayText);

        // This method is when some information like `approved` or `Insert Card`  is showed in the card.
        switch (displayText) {
            case    PLEASE_WAIT:
                walkerReaderListener.update_status(STR_PLEASE_WAIT);
                break;
            case    APPROVED:
                walkerReaderListener.update_status(STR_APPROVED);
                break;
            case    INSERT_CARD:
                walkerReaderListener.update_status(STR_INSERT_CARD);
                break;
            case    REMOVE_CARD:
                walkerReaderListener.update_status(STR_REMOVE_CARD);
                break;
            default:
                Log.w(TAG, "text must be customized : " + displayText);
                break;
        }
    }

    /**
     * Spanish status strings passed to the listener's update_status.
     */
    private static final String STR_PLEASE_WAIT = "Por favor, espere";
    private static final String STR_APPROVED = "Lectura correcta";
    private static final String STR_INSERT_CARD = "Inserte tarjeta";
    private static final String STR_REMOVE_CARD = "Ultimos detalles.. espere un momento por favor";

    @Override
    public void onRequestClearDisplay() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestReferProcess(String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestAdviceProcess(String tlv) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRequestFinalConfirm() {
        if (buildConfigDebug) Log.d(TAG, "== onRequestFinalConfirm(DisplayText displayText) ==");
        // Confirms the final step without asking the user.
        readerController.sendFinalConfirmResult(true);
    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
        if (buildConfigDebug) Log.d(TAG, TAG);

        // Ends the wait with a battery message whatever the batteryStatus value is. If this
        // arrives outside a check, responded stays true until the next checkCard resets it.
        transactionDataResultFromSwitch = new TransactionDataResult();
        transactionDataResultFromSwitch.setResponseCodeDescription("Bateria Baja, recargar lector");
        notifyResponse();
    }

    @Override
    public void onNoDeviceDetected() {
        // Only logs; isConnected keeps its value and no waiting check is ended.
        if (buildConfigDebug) Log.d(TAG, "== onNoDeviceDetected() ==");
    }

    @Override
    public void onDevicePlugged() {
        if (buildConfigDebug) Log.d(TAG, "== onDevicePlugged() ==");
        isConnected = true;
    }

    @Override
    public void onDeviceUnplugged() {
        if (buildConfigDebug) Log.d(TAG, "== onDeviceUnplugged() ==");
        isConnected = false;
    }

    @Override
    public void onDeviceHere(boolean isHere) {
        if (buildConfigDebug) Log.d(TAG, "== onDeviceHere(boolean isHere) ==");
        if (buildConfigDebug) Log.d(TAG, "isHere ? "+ isHere);
    }

    @Override
    public void onError(EmvSwipeController.Error errorState) {
        if (buildConfigDebug) Log.d(TAG, "== onError() ==");
        if (buildConfigDebug) Log.d(TAG, "errorState --> "+ errorState);

        // Ends the wait of a card check with the error's message.
        transactionDataResultFromSwitch = new TransactionDataResult();
        // Every error state gives the same message, and errorState is only logged.
        transactionDataResultFromSwitch.setResponseCodeDescription("No fue posible realizar la lectura, reintente");
        notifyResponse();
    }

    @Override
    public void onPowerDown() {
        if (buildConfigDebug) Log.d(TAG, "== onPowerDown() ==");
    }

    /**
     * Sets the swipe entry mode, then accepts or rejects the card by its service code. Example:
     * "101" is passed to onSwipedTransaction with response code 0, while "201" only gets the
     * insert-card message.
     */
    private void processSwipedTransaction(Hashtable<String, String> decodeData) {
        if (buildConfigDebug) Log.d(TAG, "== processSwipedTransaction( decodeData ) ==");

        walkerReaderListener.setPOSEntryMode(POSEntryMode.swipe);

        String serviceCode = decodeData.get("serviceCode");

        // Service codes starting with 2 or 6 mean a chip card that must be inserted
        if ((!serviceCode.startsWith("2")) && (!serviceCode.startsWith("6"))) {
            walkerReaderListener.onSwipedTransaction(decodeData);

            // Response code 0 is set only here; other outcomes carry only a description.
            transactionDataResultFromSwitch.setResponseCode(0);

        } else {
            transactionDataResultFromSwitch.setResponseCodeDescription("Tarjeta EMV, debe ser insertada");
        }

        // Runs in both branches, so a swipe always ends the waiting check.
        notifyResponse();
    }

    private void validatePreConditions(){
        if (buildConfigDebug) Log.d(TAG, "== validatePreConditions() ==");
        if (walkerReaderListener == null) {throw new RuntimeException("Walker reader listener not set");}
        if (amount == null) {throw new RuntimeException("Amount not set");}
    }

    /**
     * Sets the flag under the same lock before notify. A callback that arrives before checkCard
     * reaches wait is therefore not lost, because the loop sees responded and skips waiting.
     */
    private void notifyResponse() {
        if (buildConfigDebug) Log.d(TAG, "== notifyResponse() ==");

        synchronized (witness) {
            responded = true;
            witness.notify();
        }
    }

    /**
     * Created once in the constructor and used for every request and reply to the reader.
     */
    private final EmvSwipeController readerController;
    private final String witness;
    /**
     * Read and written under the witness lock in waitForResponse and notifyResponse, and reset in
     * checkCard.
     */
    private boolean responded;

    /**
     * Package-private callback contract that the caller implements and installs with setListener.
     */
    interface WalkerReaderListener {
        public void onSwipedTransaction(Hashtable<String, String> decodeData);
        public TransactionDataResult processOnline(String tlv);
        public void update_status(String status);
        public void setPOSEntryMode(POSEntryMode posEntryMode);
    }

    /**
     * Reported to the listener before swipe processing or before EMV starts.
     */
    public enum POSEntryMode {
        chip,
        swipe,
    }

    public enum Status {
        waiting_for_card,
        insert_card,
        reading_card,
        sending_online,
        approved,
        remove_card
    }
}
