/*
 * Stand-in for json-me's JSONException (org.json.me is not served by Maven Central):
 * the checked exception that the JSONObject below throws.
 */
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
