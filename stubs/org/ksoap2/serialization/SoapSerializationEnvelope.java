// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served):
// writes the SoapObject body of a request (dotNet: its parameters in the method's namespace) and
// reads the reply's body into SoapObjects; elements holding only text become Strings.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The reply's result: the single property of the response element, or the element itself. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.getPropertyCount() == 0) {
            return null;
        }
        return response.getPropertyCount() == 1 ? response.getProperty(0) : response;
    }

    @Override
    public void writeBody(XmlSerializer xml) throws IOException {
        writeObject(xml, (SoapObject) bodyOut);
    }

    private void writeObject(XmlSerializer xml, SoapObject object) throws IOException {
        xml.setPrefix(dotNet ? "" : "n0", object.namespace);
        xml.startTag(object.namespace, object.name);
        String propertyNamespace = dotNet ? object.namespace : "";
        for (PropertyInfo property : object.properties) {
            if (property.value instanceof SoapObject) {
                writeObject(xml, (SoapObject) property.value);
                continue;
            }
            xml.startTag(propertyNamespace, property.name);
            if (property.value != null) {
                // Every non-null value is sent as d:string through toString(). ksoap2 itself types
                // Integer, Long and Boolean values as d:int, d:long and d:boolean.
                xml.attribute(XSI, "type", "d:string");
                xml.text(property.value.toString());
            } else {
                xml.attribute(XSI, "nil", "true");
            }
            xml.endTag(propertyNamespace, property.name);
        }
        xml.endTag(object.namespace, object.name);
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean fault = "Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace());
        Object body = readElement(parser);
        if (fault && body instanceof SoapObject) {
            SoapObject faultObject = (SoapObject) body;
            String code = null;
            String text = null;
            for (PropertyInfo property : faultObject.properties) {
                if ("faultcode".equals(property.name)) {
                    code = String.valueOf(property.value);
                } else if ("faultstring".equals(property.name)) {
                    text = String.valueOf(property.value);
                }
            }
            bodyIn = new SoapFault(code, text);
        } else {
            bodyIn = body;
        }
    }

    /** Reads the element at the parser: a SoapObject if it has child elements, else its text. */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                PropertyInfo property = new PropertyInfo();
                property.setName(parser.getName());
                property.setValue(readElement(parser));
                object.addProperty(property);
                hasChildren = true;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the reply");
            }
        }
        // An element holding only text comes back here as a plain String. ksoap2 gives a
        // SoapPrimitive for it.
        return hasChildren ? object : text.toString();
    }
}
