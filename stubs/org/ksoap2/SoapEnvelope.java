/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2-android is not served by Maven Central): a SOAP 1.1
 * envelope whose body goes out as text and comes back from the reply.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {

    /** Only SOAP 1.1 is written. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;

    /**
     * The version is ignored here, unlike ksoap2, whose namespaces follow it.
     */
    protected SoapEnvelope(int version) {
    }

    /** The request envelope holding bodyOut. */
    public abstract String write();

    /** Reads the reply into bodyIn; a SOAP fault throws. */
    public abstract void parse(InputStream in) throws IOException;
}
