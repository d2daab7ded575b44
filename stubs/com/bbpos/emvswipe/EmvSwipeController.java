/*
 * Stand-in for the card reader's SDK (an audio-jack EMV and swipe reader, a device that can't be
 * had here). It plays the reader: startAudio and stopAudio report it plugged and unplugged, and
 * checkCard answers from the reader's own thread after a moment with what the person at the reader
 * did before it, handed in through swipeCard, insertCard or lowBattery; a busy reader (deviceBusy)
 * refuses checkCard at once with onError. An inserted card runs the EMV steps through the listener,
 * with an online request made from the card and the amount; tag 8A "3030" in the online reply
 * approves.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmvSwipeController {

    /** Track 2: PAN, separator, expiry YYMM, service code, discretionary data. */
    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{4})(\\d{3})\\d*\\??");

    private static volatile String swipedTrack2;
    private static volatile String insertedPan;
    private static volatile ArrayList<String> insertedAids;
    private static volatile boolean batteryLow;
    private static volatile boolean busy;

    /** The person swipes a card; a track that isn't track 2 reads as a bad swipe. */
    public static void swipeCard(String track2) {
        swipedTrack2 = track2;
    }

    /** The person inserts a chip card holding these applications (AIDs in hex). */
    public static void insertCard(String pan, String... aids) {
        insertedPan = pan;
        insertedAids = new ArrayList<>(Arrays.asList(aids));
    }

    /** The reader's battery runs low. */
    public static void lowBattery() {
        batteryLow = true;
    }

    /** The reader is busy and refuses the next command. */
    public static void deviceBusy() {
        busy = true;
    }

    private final EmvSwipeControllerListener listener;
    private final ScheduledExecutorService reader = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "EmvSwipeController");
        thread.setDaemon(true);
        return thread;
    });
    private String pan;
    private ArrayList<String> aids;
    private String aid;
    private String amount;
    private String currencyCode;
    private String terminalTime;
    private boolean approved;

    public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the reader plugged at once, with nothing attached; the SDK reports onDevicePlugged
     * only when it detects a reader on the audio jack.
     */
    public void startAudio() {
        listener.onDevicePlugged();
    }

    public void stopAudio() {
        listener.onDeviceUnplugged();
    }

    public void resetEmvSwipeController() {
        pan = null;
        aids = null;
        amount = null;
    }

    public void checkCard() {
        String track2 = swipedTrack2;
        String chipPan = insertedPan;
        ArrayList<String> chipAids = insertedAids;
        boolean lowBattery = batteryLow;
        swipedTrack2 = null;
        insertedPan = null;
        insertedAids = null;
        batteryLow = false;
        if (busy) {
            busy = false;
            listener.onError(Error.DEVICE_BUSY);
            return;
        }
        listener.onWaitingForCard();
        reader.schedule(() -> {
            if (lowBattery) {
                listener.onBatteryLow(BatteryStatus.LOW);
            } else if (chipPan != null) {
                pan = chipPan;
                aids = chipAids;
                listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
            } else if (track2 == null) {
                listener.onReturnCheckCardResult(CheckCardResult.NO_RESPONSE, null);
            } else {
                Matcher track = TRACK2.matcher(track2);
                if (!track.matches()) {
                    listener.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, null);
                    return;
                }
                Hashtable<String, String> decodeData = new Hashtable<>();
                decodeData.put("PAN", track.group(1));
                decodeData.put("expiryDate", track.group(2));
                decodeData.put("serviceCode", track.group(3));
                decodeData.put("track2", track2);
                listener.onReturnCheckCardResult(CheckCardResult.TRACK2_ONLY, decodeData);
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps only the amount and the currency code; cashbackAmount and transactionType are dropped
     * here, while the SDK hands all four to the reader.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public void startEmv(EmvOption emvOption) {
        reader.execute(() -> {
            listener.onRequestDisplayText(DisplayText.PLEASE_WAIT);
            listener.onRequestSelectApplication(aids);
        });
    }

    public void selectApplication(int index) {
        aid = aids.get(index);
        reader.execute(listener::onRequestTerminalTime);
    }

    public void sendTerminalTime(String terminalTime) {
        this.terminalTime = terminalTime;
        reader.execute(listener::onRequestCheckServerConnectivity);
    }

    public void sendServerConnectivity(boolean isConnected) {
        if (!isConnected) {
            reader.execute(() -> finish(false));
            return;
        }
        String cents = String.format("%012d", new BigDecimal(amount).movePointRight(2).longValueExact());
        String tlv = tlv("5A", pan.length() % 2 == 0 ? pan : pan + "F") + tlv("4F", aid) + tlv("9F02", cents)
                + tlv("5F2A", "0" + currencyCode) + tlv("9A", terminalTime.substring(0, 6))
                + tlv("9F21", terminalTime.substring(6)) + tlv("9C", "00");
        reader.execute(() -> listener.onRequestOnlineProcess(tlv));
    }

    public void sendOnlineProcessResult(String tlv) {
        approved = tlv != null && "3030".equals(tagValue(tlv, "8A"));
        reader.execute(listener::onRequestFinalConfirm);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        reader.execute(() -> finish(approved && isConfirmed));
    }

    private void finish(boolean approved) {
        listener.onRequestDisplayText(approved ? DisplayText.APPROVED : DisplayText.DECLINED);
        listener.onRequestDisplayText(DisplayText.REMOVE_CARD);
        listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
    }

    private static String tlv(String tag, String hexValue) {
        return tag + String.format("%02X", hexValue.length() / 2) + hexValue;
    }

    /** The value of a tag in a BER-TLV text of hex digits, or null. */
    private static String tagValue(String tlv, String wanted) {
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int start = i + tagLength + 2;
            int end = start + Integer.parseInt(tlv.substring(i + tagLength, start), 16) * 2;
            if (tlv.substring(i, i + tagLength).equalsIgnoreCase(wanted)) {
                return tlv.substring(start, end);
            }
            i = end;
        }
        return null;
    }

    public enum CheckCardResult { NONE, NO_RESPONSE, BAD_SWIPE, MCR, TRACK2_ONLY, ICC }

    public enum TransactionType { PAYMENT }

    public enum EmvOption { START }

    public enum StartEmvResult { }

    public enum TransactionResult { APPROVED, DECLINED }

    public enum DisplayText { PLEASE_WAIT, APPROVED, DECLINED, INSERT_CARD, REMOVE_CARD }

    public enum NfcDataExchangeStatus { }

    public enum TerminalSettingStatus { }

    public enum AutoConfigError { }

    public enum BatteryStatus { LOW }

    public enum Error { DEVICE_BUSY }

    public interface EmvSwipeControllerListener {
        void onWaitingForCard();
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnEncryptPinResult(String encryptedPinBlock, String ksn);
        void onReturnEncryptDataResult(String encryptedData, String ksn);
        void onReturnStartEmvResult(StartEmvResult startEmvResult, String tlv);
        void onReturnDeviceInfo(Hashtable<String, String> defInfo);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);
        void onReturnBatchData(String tlv);
        void onReturnTransactionLog(String tlv);
        void onReturnReversalData(String tlv);
        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean success);
        void onReturnApduResult(boolean success, String tlv, int tlvLength);
        void onReturnApduResultWithPkcs7Padding(boolean success, String tlv);
        void onReturnViposExchangeApduResult(String apdu);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apdus);
        void onReturnEmvCardDataResult(boolean success, String cardData);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnPowerOnNfcResult(boolean success, String returnData, int returnDataLength);
        void onReturnPowerOffNfcResult(boolean success);
        void onReturnNfcDataResult(NfcDataExchangeStatus nfcDataExchangeStatus, String returnNfcData, int returnNfcDataLength);
        void onReturnKsn(Hashtable<String, String> result);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tagValue);
        void onRequestSelectApplication(ArrayList<String> aidList);
        void onRequestSetAmount();
        void onRequestPinEntry();
        void onRequestVerifyID(String tlv);
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestReferProcess(String tlv);
        void onRequestAdviceProcess(String tlv);
        void onRequestFinalConfirm();
        void onAutoConfigProgressUpdate(double percentage);
        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
        void onAutoConfigError(AutoConfigError autoConfigError);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onNoDeviceDetected();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onDeviceHere(boolean isHere);
        void onError(Error errorState);
        void onPowerDown();
    }
}
