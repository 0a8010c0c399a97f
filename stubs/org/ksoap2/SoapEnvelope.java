// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is not served): a SOAP 1.1 envelope that
// writes its Envelope/Header/Body with an XmlSerializer and reads the Body of a reply with an
// XmlPullParser; the body itself is written and read by SoapSerializationEnvelope.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header");
        xml.endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        writeBody(xml);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.flush();
    }

    public void writeBody(XmlSerializer xml) throws IOException {
    }

    /** Moves the parser to the Body element and lets parseBody read its content. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        while (!(event == XmlPullParser.START_TAG && "Body".equals(parser.getName()) && ENV.equals(parser.getNamespace()))) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body in the reply");
            }
            event = parser.next();
        }
        parser.nextTag();
        parseBody(parser);
    }

    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
    }
}
