/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by any registry
 * here). It writes the request object as a SOAP 1.2 envelope whose body holds the method
 * element in its namespace with one child element per property, and reads the reply:
 * getResponse() gives the result element (the first child of the method's response
 * element) as a SoapObject, nested elements as nested SoapObjects named anyType.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** A .NET service: the properties are written in the method's namespace. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object response;
    private String fault;

    /**
     * The version is ignored here and the envelope is always SOAP 1.2, unlike ksoap2, which sets
     * the envelope namespaces from the version.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public Object getResponse() throws IOException {
        if (fault != null) {
            // ksoap2 throws a SoapFault, itself an IOException, while this stub throws a plain
            // IOException carrying the reason text.
            throw new IOException(fault);
        }
        return response;
    }

    /** The request as the bytes of an XML document. */
    public byte[] createRequest() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV12).append("\"><v:Body>");
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.names.size(); i++) {
            Object value = bodyOut.values.get(i);
            String name = bodyOut.names.get(i);
            sb.append('<').append(name).append('>')
                    .append(escape(value == null ? "" : String.valueOf(value)))
                    .append("</").append(name).append('>');
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the reply envelope: its result, or the reason of its fault. */
    public void parseResponse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Respuesta SOAP ilegible: " + e.getMessage(), e);
        }
        Element body = firstChild(envelope);
        while (body != null && !"Body".equals(body.getLocalName())) {
            body = nextSibling(body);
        }
        Element method = body == null ? null : firstChild(body);
        if (method == null) {
            throw new IOException("Respuesta SOAP sin cuerpo");
        }
        if ("Fault".equals(method.getLocalName())) {
            fault = method.getTextContent().trim();
            return;
        }
        Element result = firstChild(method);
        response = result == null ? null : read(result);
    }

    private static Object read(Element element) {
        Element child = firstChild(element);
        if (child == null) {
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), "anyType");
        for (; child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static Element firstChild(Node node) {
        Node n = node.getFirstChild();
        return n == null || n instanceof Element ? (Element) n : nextSibling(n);
    }

    private static Element nextSibling(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
