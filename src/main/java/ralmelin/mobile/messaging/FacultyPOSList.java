/*
 * Keeps an ordered-by-key map of FacultyPOS objects and serializes it as {"ft":
 * "<json>|<json>|..."}, where each element is the element's own toJSON text. fromJSON resets the
 * map, splits the "ft" string on "|" and parses each piece into a new FacultyPOS, then re-adds it.
 * This works because element JSON contains only a numeric id and no "|".
 */
package ralmelin.mobile.messaging;

import com.sf.util.StringTokenizer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class FacultyPOSList extends Message implements JSONAble {

    private final String HASH_TABLE = "ft";
    private final String LIST_SEPARATOR ="|";

    private HashMap<String, FacultyPOS> hm;

    public FacultyPOSList(){
        hm = new HashMap<String, FacultyPOS>();
    }

    public HashMap<String, FacultyPOS> getList(){
        return hm;
    }

    /**
     * The key is the map size plus one, as text ("1", "2", ...), so keys stay unique as long as
     * entries are only added through this method.
     */
    public void Add(FacultyPOS facultyPOS){
        hm.put(String.valueOf(hm.size() + 1), facultyPOS);
    }

    /**
     * Joins element JSON with "|" and omits a separator after the last element; an empty map gives
     * "". Element order follows HashMap iteration, not the keys.
     */
    public String getSerializedHashMap(){
        Iterator<FacultyPOS> it = hm.values().iterator();
        String serializedHm = "";
        while(it.hasNext()){
            serializedHm += (it.next().toJSON()) + ((it.hasNext())?LIST_SEPARATOR:"");
        }
        return serializedHm;
    }

    public String toJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put(HASH_TABLE,getSerializedHashMap());
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
        return jsonObject.toString();
    }

    public void fromJSON(String jsonString){
        try{
            // The map is replaced before parsing, so after a failure the list is empty or holds
            // only the elements parsed so far.
            hm = new HashMap<String, FacultyPOS>();
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.has(HASH_TABLE))
                unserializedHashMap(jsonObject);
        }catch(JSONException e){
            throw new IllegalArgumentException(e.getMessage());
        }catch(Exception e){
            // Errors other than JSONException, including the IllegalArgumentException and
            // RuntimeException thrown by FacultyPOS.fromJSON, are wrapped here with a prefixed
            // message.
            throw new RuntimeException("AuthDetailList.UnserializedException " + e.getMessage());
        }
    }

    public String toString(){
        return "elements : " + String.valueOf(hm.size());
    }

    /**
     * Each token is parsed on its own and added through Add, so keys are renumbered from "1" in
     * token order.
     */
    private void unserializedHashMap(JSONObject jsonObjectList) throws JSONException{
        String serializedHT = jsonObjectList.getString(HASH_TABLE);
        StringTokenizer tk = new StringTokenizer(serializedHT, LIST_SEPARATOR);
        while(tk.hasMoreElements()){
            String jsonString = tk.nextToken();
            FacultyPOS facultyPOS = new FacultyPOS();
            facultyPOS.fromJSON(jsonString);
            Add(facultyPOS);
        }
    }
}
