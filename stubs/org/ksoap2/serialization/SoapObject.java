// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (ksoap2 is not served): an element with
// a namespace, a name and ordered properties (each a String or a nested SoapObject).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    String namespace;
    String name;
    ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }
}
