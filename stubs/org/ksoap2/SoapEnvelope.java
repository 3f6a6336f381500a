/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by any registry here):
 * only the SOAP version constant that the activities pass, and the envelope
 * namespace of that version.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.2. */
    public static final int VER12 = 120;

    /** Namespace of a SOAP 1.2 envelope. */
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
}
