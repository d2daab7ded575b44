/*
 * Turns an AuthDetail and a two-entry FacultyPOSList into JSON, reads each back into a new object,
 * and prints both sides.
 */
package ralmelin.mobile.messaging;

import java.sql.Timestamp;

import org.junit.Test;

/** Example, outside the default test run: messages to JSON and back (see README). */
public class MessagesExample {

    @Test
    public void toJsonAndBack() {
        AuthDetail detail = new AuthDetail();
        detail.setCardNumber("************0011");
        detail.setAuthorizationNumber("A12345");
        detail.setAuthorizationAmount(150.0);
        // The current time makes the JSON differ on each run.
        detail.setDateTransaction(new Timestamp(System.currentTimeMillis()));
        detail.setStatusDescription("APROBADA");
        String json = detail.toJSON();
        System.out.println("AuthDetail JSON: " + json);
        AuthDetail read = new AuthDetail();
        read.fromJSON(json);
        System.out.println("AuthDetail read: " + read);

        FacultyPOSList list = new FacultyPOSList();
        // Ids 1 and 2 equal the list's own keys, which MessagesTest shows are positions counted
        // from 1, so the printout can't tell keys from ids.
        for (int id : new int[] {1, 2}) {
            FacultyPOS faculty = new FacultyPOS();
            faculty.setFacultyPOSId(id);
            list.Add(faculty);
        }
        json = list.toJSON();
        System.out.println("FacultyPOSList JSON: " + json);
        FacultyPOSList readList = new FacultyPOSList();
        readList.fromJSON(json);
        System.out.println("FacultyPOSList read: " + readList + " " + readList.getList());
    }
}
