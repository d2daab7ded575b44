/*
 * Implementers write themselves with toJSON and refill the same object in place with fromJSON.
 */
package ralmelin.mobile.messaging;

/** A message that goes to JSON text and comes back from it. */
public interface JSONAble {

    String toJSON();

    void fromJSON(String jsonString);
}
