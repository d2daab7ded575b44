/*
 * Checks WalkerReader against the EmvSwipeController stub: each test queues what the person at the
 * reader does through the stub's static methods, calls checkCard, and inspects the returned result
 * and what the recording listener captured. The stub keeps those queued actions in static fields
 * that only its checkCard clears, so a test that queues one must also call checkCard, or the
 * action leaks into the next test.
 */
package com.sf.upos.reader.walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bbpos.emvswipe.EmvSwipeController;
import com.sf.upos.reader.TransactionDataResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalkerReaderTest {

    /**
     * JUnit builds a new instance for each test, so these start empty every time.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Returned from processOnline; setUp makes it an approval, which a chip test may change before
     * reading.
     */
    private final TransactionDataResult online = new TransactionDataResult();
    private Hashtable<String, String> swiped;
    private String onlineTlv;
    private WalkerReader.POSEntryMode entryMode;
    private WalkerReader reader;

    private final WalkerReader.WalkerReaderListener listener = new WalkerReader.WalkerReaderListener() {
        public void onSwipedTransaction(Hashtable<String, String> decodeData) {
            swiped = decodeData;
        }

        public TransactionDataResult processOnline(String tlv) {
            onlineTlv = tlv;
            return online;
        }

        public void update_status(String status) {
            statuses.add(status);
        }

        public void setPOSEntryMode(WalkerReader.POSEntryMode posEntryMode) {
            entryMode = posEntryMode;
        }
    };

    @Before
    public void setUp() {
        reader = new WalkerReader(RuntimeEnvironment.getApplication());
        reader.setListener(listener);
        reader.setAmount("12.50");
        online.setResponseCode(0);
        online.setTLVResponse("8A023030");
    }

    @Test
    public void swipedCardGoesToTheListener() {
        // The track splits into PAN 4111111111111111, expiry 2512 and service code 101, which the
        // reader accepts as a swipe.
        EmvSwipeController.swipeCard(";4111111111111111=25121011234567?");

        TransactionDataResult result = reader.checkCard();

        assertEquals(0, result.getResponseCode());
        assertEquals("4111111111111111", swiped.get("PAN"));
        assertEquals("101", swiped.get("serviceCode"));
        assertEquals(WalkerReader.POSEntryMode.swipe, entryMode);
    }

    @Test
    public void swipedChipCardMustBeInserted() {
        // Same track but with service code 201; a leading 2 marks a chip card on track 2, so the
        // reader is expected to refuse the swipe and never call onSwipedTransaction.
        EmvSwipeController.swipeCard(";4111111111111111=25122011234567?");

        TransactionDataResult result = reader.checkCard();

        assertEquals("Tarjeta EMV, debe ser insertada", result.getResponseCodeDescription());
        assertEquals(-1, result.getResponseCode());
        assertNull(swiped);
    }

    @Test
    public void badOrMissingReadAnswersItsMessage() {
        // There is no '=', so the stub's track pattern fails and it reports a bad swipe.
        EmvSwipeController.swipeCard("4111111111");
        assertEquals("Error al leer la banda, reintente", reader.checkCard().getResponseCodeDescription());

        // The first checkCard consumed the queued track, so this one finds nothing and the stub
        // reports no response.
        assertEquals("No fue posible realizar la lectura, reintente", reader.checkCard().getResponseCodeDescription());
    }

    @Test
    public void insertedChipCardRunsTheEmvStepsThroughTheListener() {
        // Two AIDs are queued; the expected TLV names the first, so the reader is expected to
        // select index 0.
        EmvSwipeController.insertCard("4111111111111111", "A0000000031010", "A0000000041010");

        TransactionDataResult result = reader.checkCard();

        assertSame(online, result);
        assertEquals(WalkerReader.POSEntryMode.chip, entryMode);
        // The amount 12.50 becomes 1250 cents, padded with zeros to 12 digits under tag 9F02; the
        // stub puts a 0 before the currency code, so 0484 means the reader passed 484.
        assertTrue(onlineTlv, onlineTlv.startsWith("5A084111111111111111" + "4F07A0000000031010" + "9F0206000000001250" + "5F2A020484"));
        assertEquals(List.of("Por favor, espere", "Lectura correcta", "Ultimos detalles.. espere un momento por favor"), statuses);
    }

    @Test
    public void chipCardDeclinedAfterTheOnlineStepIsNotApproved() {
        // Tag 8A now holds 3035, not 3030, so the stub declines even though the response code
        // stays 0.
        online.setTLVResponse("8A023035");
        EmvSwipeController.insertCard("4111111111111111", "A0000000031010");

        TransactionDataResult result = reader.checkCard();

        assertEquals(-1, result.getResponseCode());
        assertEquals("Transaccion no aprobada", result.getResponseCodeDescription());
    }

    @Test
    public void readerErrorEndsTheWaitAtOnce() {
        // The stub refuses the next checkCard at once through onError and never schedules a read.
        EmvSwipeController.deviceBusy();
        long start = System.currentTimeMillis();

        TransactionDataResult result = reader.checkCard();

        // Bounds the wait, so a reader that kept waiting for a card after the error fails here.
        assertTrue(System.currentTimeMillis() - start < 30000);
        assertEquals("No fue posible realizar la lectura, reintente", result.getResponseCodeDescription());
    }

    @Test
    public void lowBatteryAnswersRecharge() {
        EmvSwipeController.lowBattery();

        assertEquals("Bateria Baja, recargar lector", reader.checkCard().getResponseCodeDescription());
    }

    @Test
    public void missingListenerOrAmountThrows() {
        WalkerReader withoutListener = new WalkerReader(RuntimeEnvironment.getApplication());
        withoutListener.setAmount("1.00");
        assertEquals("Walker reader listener not set", message(withoutListener));

        WalkerReader withoutAmount = new WalkerReader(RuntimeEnvironment.getApplication());
        withoutAmount.setListener(listener);
        assertEquals("Amount not set", message(withoutAmount));
    }

    /**
     * Answers the exception's message, or null when checkCard throws nothing, which makes the
     * equals check fail.
     */
    private static String message(WalkerReader reader) {
        try {
            reader.checkCard();
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void startAndStopTellWhetherTheReaderIsPlugged() {
        reader.startReader();
        assertTrue(reader.isConnected());

        reader.stopReader();
        assertFalse(reader.isConnected());
    }
}
