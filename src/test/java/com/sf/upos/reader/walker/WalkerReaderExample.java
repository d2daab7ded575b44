/*
 * Drives a WalkerReader end to end against the EmvSwipeController stub, printing what each
 * listener callback receives and the code and description checkCard returns, first for a swiped
 * card and then for a chip card.
 */
package com.sf.upos.reader.walker;

import com.bbpos.emvswipe.EmvSwipeController;
import com.sf.upos.reader.TransactionDataResult;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example caller, outside the default test run: reads a swiped card and a chip card (see README). */
@RunWith(RobolectricTestRunner.class)
public class WalkerReaderExample {

    @Test
    public void readCards() {
        WalkerReader reader = new WalkerReader(RuntimeEnvironment.getApplication());
        reader.setListener(new WalkerReader.WalkerReaderListener() {
            public void onSwipedTransaction(Hashtable<String, String> decodeData) {
                System.out.println("Swiped: " + decodeData);
            }

            // Approves every online request; the stub ends the chip steps as approved only when
            // tag 8A of this reply holds 3030, as it does here.
            public TransactionDataResult processOnline(String tlv) {
                System.out.println("Online request: " + tlv);
                TransactionDataResult approved = new TransactionDataResult();
                approved.setResponseCode(0);
                approved.setResponseCodeDescription("Aprobada");
                approved.setTLVResponse("8A023030");
                return approved;
            }

            public void update_status(String status) {
                System.out.println("Status: " + status);
            }

            public void setPOSEntryMode(WalkerReader.POSEntryMode posEntryMode) {
                System.out.println("Entry mode: " + posEntryMode);
            }
        });
        // checkCard needs both an amount and a listener, as WalkerReaderTest shows, so both are
        // set before it.
        reader.setAmount("150.00");
        reader.startReader();
        System.out.println("Plugged: " + reader.isConnected());

        // The stub keeps this track until the next checkCard reads it; its service code 101 lets
        // it pass as a swipe.
        EmvSwipeController.swipeCard(";4111111111111111=27121011234500000?");
        print("Swiped card", reader.checkCard());
        // One application only, so the stub offers a one-entry list to select from.
        EmvSwipeController.insertCard("5413330089020011", "A0000000041010");
        print("Chip card", reader.checkCard());
        reader.stopReader();
    }

    private static void print(String card, TransactionDataResult result) {
        System.out.println(card + " -> code " + result.getResponseCode() + " " + result.getResponseCodeDescription());
    }
}
