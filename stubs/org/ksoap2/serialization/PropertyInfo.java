// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (ksoap2 is not served): one named
// parameter of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
