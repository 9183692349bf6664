/*
 * Stand-in for ksoap2's SoapFault (org.ksoap2.SoapFault). No registry serves ksoap2; the app speaks
 * SOAP itself and throws this for a fault answer: an IOException carrying the fault's code and
 * string, whose message is the fault string.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
