/*
 * Stand-in for ksoap2's SoapObject (ksoap2 is not served by any registry here): an element
 * name in a namespace with its properties in order. A property's value is text or, for a
 * nested element, another SoapObject. toString() gives the form the activities cut their
 * values from: anyType{Codigo=000; Saldo=anyType{Saldo=150.00; }; }
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
