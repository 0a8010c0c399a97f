// Stand-in for ksoap2's org.ksoap2.SoapFault (ksoap2 is not served): the SOAP 1.1 Fault of a reply,
// thrown by SoapSerializationEnvelope.getResponse().
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
