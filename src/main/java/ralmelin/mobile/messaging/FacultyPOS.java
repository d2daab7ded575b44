/*
 * Wraps a single integer POS faculty id that is serialized as {"idf": n}. The setter passes each
 * incoming id through a static lookup table, and fromJSON requires the key, reporting its absence
 * as a runtime error after setting the id to -1.
 */
package ralmelin.mobile.messaging;

import java.util.HashMap;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/*
 * Faculty id of a POS; known ids are passed through a translation table
 * before being stored.
 * */
public class FacultyPOS extends Message implements JSONAble {

    private final String FACULTY_POS_ID = "idf";
    /**
     * Lookup table shared by all instances and filled once in the static block; with the entries
     * shown, ids 1, 2 and 3 map to themselves.
     */
    private static final HashMap<Integer, Integer> hmTranslate = new HashMap<>();
    private int FacultyPOSId;

    static {
        hmTranslate.put(1, 1);
        hmTranslate.put(2, 2);
        hmTranslate.put(3, 3);
    }

    public FacultyPOS() {
        super();
    }

    public int getFacultyPOSId() {
        return FacultyPOSId;
    }

    /**
     * An id found in the table is replaced by the mapped value and logged; an unknown id, for
     * example 7, is stored unchanged.
     */
    public void setFacultyPOSId(int facultyPOSId) {
        System.out.println("== setFacultyPOSId() ==");
        int newValue = facultyPOSId;
        if (hmTranslate.containsKey(facultyPOSId)) {
            newValue = hmTranslate.get(facultyPOSId);

            System.out.println("changing " + facultyPOSId + " by " + newValue);
        }

        this.FacultyPOSId = newValue;
    }

    @Override
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(FACULTY_POS_ID, getFacultyPOSId());
        } catch (Exception e) {
            System.out.println("MenuPOS.toJson(Error) : " + e.getMessage());
            throw new RuntimeException("Message couldn't be builded");
        }
        return jsonObject.toString();
    }

    @Override
    public void fromJSON(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Names of missing required fields accumulate here, and a non-empty result is thrown
            // as a RuntimeException at the end.
            String errorRuntimeMessage = "";
            //Define required fields

            if (jsonObject.has(FACULTY_POS_ID))
                setFacultyPOSId(jsonObject.getInt(FACULTY_POS_ID));
            else
                errorRuntimeMessage += "menuPOSId ";

            if (errorRuntimeMessage.length() > 0) {
                errorRuntimeMessage += "is(are) required field(s).";
                throw new RuntimeException(errorRuntimeMessage);
            }
        } catch (JSONException e) {
            // Malformed JSON surfaces as IllegalArgumentException; the RuntimeException branch
            // below does not catch it, since it is thrown from a sibling catch.
            System.out.println("MenuPOS.fromJson (error) : " + e.getMessage());
            throw new IllegalArgumentException("Formato de Mensaje Incorrecto");
        } catch (RuntimeException rte) {
            // A missing "idf" sets the id to -1 before rethrowing with the same message, so a
            // failed object is recognizable.
            FacultyPOSId = -1;
            throw new RuntimeException(rte.getMessage());
        }
    }

    public String toString(){
        return "" + getFacultyPOSId();
    }

    /**
     * Equality depends only on the id, so two instances with the same id are equal.
     */
    public boolean equals(Object obj){
        if(! (obj instanceof FacultyPOS))
            return false;
        return this.getFacultyPOSId() == ((FacultyPOS) obj).getFacultyPOSId();
    }
}
