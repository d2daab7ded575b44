/*
 * Sends AuthDetail and FacultyPOSList to JSON and back, and checks how missing keys, absent
 * required fields and text that isn't JSON are read.
 */
package ralmelin.mobile.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void authDetailRoundTrip() {
        AuthDetail sent = new AuthDetail();
        sent.setCardNumber("************0011");
        sent.setAuthorizationAmount(150.5);
        sent.setAddAmount(12.5);
        sent.setDateTransaction(new Timestamp(1700000000000L));
        sent.setFormattedDateTransaction("2023-11-14 22:13:20");
        sent.setIsSigned(1);
        String json = sent.toJSON();

        AuthDetail read = new AuthDetail();
        read.fromJSON(json);

        // dtf carries the formatted date with its dashes, spaces and colons dropped, not the
        // Timestamp.
        assertTrue(json, json.contains("\"dtf\":\"20231114221320\""));
        assertEquals("************0011", read.getCardNumber());
        assertEquals(150.5, read.getAuthorizationAmount(), 0);
        assertEquals(12.5, read.getAddAmount(), 0);
        assertEquals(1700000000000L, read.getDateTransaction().getTime());
        assertEquals("2023-11-14 22:13:20", read.getFormattedDateTransaction());
        assertEquals(1, read.getIsSigned());
    }

    @Test
    public void authDetailMissingKeysReadAsNotSet() {
        AuthDetail read = new AuthDetail();
        read.fromJSON("{}");

        // Missing text keys read as NOT SET, except the formatted date, which stays null; a
        // missing dt gives a zero Timestamp.
        assertEquals("NOT SET", read.getStatusDescription());
        assertNull(read.getFormattedDateTransaction());
        assertEquals("NOT SET", read.getAuthorizationRRCExt());
        assertEquals(0L, read.getDateTransaction().getTime());
    }

    @Test
    public void authDetailReadWithoutFormattedDateSendsTheTimestamp() {
        AuthDetail read = new AuthDetail();
        read.fromJSON("{\"dt\":1700000000000}");

        // With no formatted date, toJSON formats dt itself; the expected text is built with the
        // same pattern in the default time zone, so the check holds in any zone.
        String dtf = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(1700000000000L));
        assertTrue(read.toJSON(), read.toJSON().contains("\"dtf\":\"" + dtf + "\""));
    }

    @Test
    public void facultyPOSWithoutIdfOrJson() {
        FacultyPOS faculty = new FacultyPOS();
        faculty.setFacultyPOSId(3);
        // The failed read resets the id from 3 to -1, which the next assert checks.
        assertEquals("menuPOSId is(are) required field(s).", message(faculty, "{}"));
        assertEquals(-1, faculty.getFacultyPOSId());

        assertEquals("Formato de Mensaje Incorrecto", message(faculty, "not json"));
    }

    /**
     * Answers the exception's message, or null when fromJSON throws nothing.
     */
    private static String message(FacultyPOS faculty, String json) {
        try {
            faculty.fromJSON(json);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void facultyPOSListRoundTrip() {
        FacultyPOSList sent = new FacultyPOSList();
        for (int id : new int[] {2, 7}) {
            FacultyPOS faculty = new FacultyPOS();
            faculty.setFacultyPOSId(id);
            sent.Add(faculty);
        }
        String json = sent.toJSON();

        FacultyPOSList read = new FacultyPOSList();
        read.fromJSON(json);

        assertTrue(json, json.contains("|"));
        assertEquals(2, read.getList().size());
        // Keys are the positions 1 and 2 in Add order, not the ids 2 and 7; containsValue shows
        // that the read objects equal the sent ones.
        assertTrue(read.getList().containsValue(sent.getList().get("1")));
        assertTrue(read.getList().containsValue(sent.getList().get("2")));
    }
}
