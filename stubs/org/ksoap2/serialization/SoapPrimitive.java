/*
 * Stand-in for ksoap2's SoapPrimitive (ksoap2-android is not served by Maven Central): a simple
 * value of a reply, read as its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
