/*
 * Stand-in for the recargas .NET SOAP web service, which can't be had here. It uses the JDK
 * alone: com.sun.net.httpserver for HTTP and the JDK's XML parser. It keeps its data in
 * memory, seeded at start (sellers, their carriers, the carriers' amounts, the bank
 * accounts), and answers each operation the app calls with a SOAP 1.2 reply computed from
 * that data, the result's fields in the order the screens cut them.
 *
 * Alone: java stubs/ws/ServicioRecargas.java [url]
 * (without url it listens at the wsDir of src/main/res/values/strings.xml, on loopback).
 * The tests start it in-process with ServicioRecargas.inicia(url).
 */
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServicioRecargas {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    /** Carrier names by the id that Carriers.navegaRecarga gives them. */
    static final String[] CARRIERS = { null, "Telcel", "Iusacell", "Movistar", "Nextel", null,
            "Unefon", "Maz Tiempo", "Virgin Mobile", "Cierto" };

    public static class Vendedor {
        public String password;
        public BigDecimal saldo;
        final boolean puedeReportar;
        final List<String> carriers;
        public final List<Venta> ventas = new ArrayList<Venta>();

        Vendedor(String password, String saldo, boolean puedeReportar, String... carriers) {
            this.password = password;
            this.saldo = new BigDecimal(saldo);
            this.puedeReportar = puedeReportar;
            this.carriers = Arrays.asList(carriers);
        }
    }

    public static class Venta {
        public final String folio, telefono, carrier;
        public final BigDecimal monto;
        final Date fecha = new Date();

        Venta(String folio, String telefono, String carrier, BigDecimal monto) {
            this.folio = folio;
            this.telefono = telefono;
            this.carrier = carrier;
            this.monto = monto;
        }
    }

    /** A reported deposit, pending review. */
    public static class Deposito {
        public final String usuario, referencia, fecha, observaciones;
        public final int cuenta;
        public final BigDecimal monto;

        Deposito(String usuario, int cuenta, String referencia, String fecha, BigDecimal monto,
                String observaciones) {
            this.usuario = usuario;
            this.cuenta = cuenta;
            this.referencia = referencia;
            this.fecha = fecha;
            this.monto = monto;
            this.observaciones = observaciones;
        }
    }

    private final Map<String, Vendedor> vendedores = new HashMap<String, Vendedor>();
    private final Map<String, int[]> montos = new HashMap<String, int[]>();
    private final Map<Integer, String> cuentas = new LinkedHashMap<Integer, String>();
    public final List<Deposito> depositos = new ArrayList<Deposito>();
    private int folios = 1000;
    private HttpServer server;

    public ServicioRecargas() {
        vendedores.put("vendedor1", new Vendedor("clave1", "500.00", true,
                "Telcel", "Movistar", "Iusacell", "Virgin Mobile"));
        vendedores.put("vendedor2", new Vendedor("clave2", "100.00", false,
                "Telcel", "Nextel", "Unefon"));
        montos.put("Telcel", new int[] { 20, 30, 50, 100, 200, 500 });
        montos.put("Movistar", new int[] { 20, 50, 100, 200 });
        montos.put("Iusacell", new int[] { 20, 50, 100 });
        montos.put("Nextel", new int[] { 30, 50, 100 });
        montos.put("Unefon", new int[] { 20, 50, 100 });
        montos.put("Virgin Mobile", new int[] { 30, 50, 100 });
        montos.put("Maz Tiempo", new int[] { 20, 50 });
        montos.put("Cierto", new int[] { 20, 50, 100 });
        cuentas.put(1, "Banco del Norte 0123-456789");
        cuentas.put(2, "Banco del Sur 9876-543210");
    }

    /** Starts a new stand-in listening at the host, port and path of url. */
    public static ServicioRecargas inicia(String url) throws IOException {
        ServicioRecargas ws = new ServicioRecargas();
        URI uri = URI.create(url);
        ws.server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        ws.server.createContext(uri.getPath(), ws::atiende);
        ws.server.start();
        return ws;
    }

    public void detiene() {
        server.stop(0);
    }

    public synchronized Vendedor vendedor(String usuario) {
        return vendedores.get(usuario);
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : null;
        if (url == null) {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/main/res/values/strings.xml"))
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element s = (Element) strings.item(i);
                if (s.getAttribute("name").equals("wsDir")) {
                    url = s.getTextContent().trim();
                }
            }
        }
        inicia(url);
        System.out.println("Servicio de recargas (stand-in) en " + url);
    }

    private synchronized void atiende(HttpExchange ex) throws IOException {
        int status = 200;
        String cuerpo;
        try {
            Element metodo = hijos(hijos(parse(ex)).get("Body")).values().iterator().next();
            Map<String, String> p = new HashMap<String, String>();
            for (Element e : hijos(metodo).values()) {
                p.put(e.getLocalName(), e.getTextContent());
            }
            String nombre = metodo.getLocalName();
            List<Object[]> campos = opera(nombre, p);
            if (campos == null) {
                throw new IllegalArgumentException("Operación desconocida: " + nombre);
            }
            cuerpo = "<" + nombre + "Response xmlns=\"" + escapa(metodo.getNamespaceURI()) + "\"><"
                    + nombre + "Result>" + xml(campos) + "</" + nombre + "Result></" + nombre
                    + "Response>";
        } catch (Exception e) {
            status = 500;
            cuerpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                    + "<soap:Reason><soap:Text xml:lang=\"es\">" + escapa(String.valueOf(e.getMessage()))
                    + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP12 + "\"><soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(status, respuesta.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(respuesta);
        }
    }

    /** The result's fields of an operation, or null for an unknown one. */
    private List<Object[]> opera(String metodo, Map<String, String> p) {
        String usuario = valor(p, "Usuario");
        Vendedor v = vendedores.get(usuario);
        if (v != null && !v.password.equals(valor(p, "Password"))) {
            v = null;
        }
        if (metodo.equals("Login")) {
            for (String k : new String[] { "Usuario", "Password", "Origen", "Verificador" }) {
                if (valor(p, k).isEmpty()) {
                    return campos("SessionId", "", "Codigo", "030", "Mensaje", "Faltan datos obligatorios");
                }
            }
            if (v == null) {
                return campos("SessionId", "", "Codigo", "020", "Mensaje", "Usuario o contraseña incorrectos,");
            }
            return campos("SessionId", UUID.randomUUID().toString(), "Codigo", "00", "Mensaje", "Bienvenido");
        }
        if (v == null) {
            return campos(metodo.equals("Recarga") ? "CodigoError" : "Codigo", "020",
                    "Mensaje", "Usuario o contraseña incorrectos");
        }
        switch (metodo) {
        case "Saldo":
            return campos("Codigo", "000", "Mensaje", "Saldo disponible",
                    "Saldo", campos("Saldo", v.saldo.toPlainString()));
        case "PuedeReportar":
            return v.puedeReportar ? campos("Codigo", "000", "Mensaje", "Puede reportar depósitos")
                    : campos("Codigo", "010", "Mensaje", "No tiene permitido reportar depósitos");
        case "UltimaRecarga":
            if (v.ventas.isEmpty()) {
                return campos("Codigo", "010", "Telefono", "", "Carrier", "", "Monto", "", "Folio", "",
                        "Causa", "", "Mensaje", "Sin recargas", "MensajeWS", "No tiene recargas registradas");
            }
            Venta u = v.ventas.get(v.ventas.size() - 1);
            return campos("Codigo", "000", "Telefono", u.telefono, "Carrier", u.carrier,
                    "Monto", u.monto.toPlainString(), "Folio", u.folio, "Causa", "Aplicada",
                    "Mensaje", "OK", "MensajeWS", "Última recarga del " + fecha(u.fecha));
        case "GetCarriers":
            List<Object[]> lista = campos("Codigo", "000", "Mensaje", "Compañías disponibles");
            for (String c : v.carriers) {
                lista.add(new Object[] { "Carrier", c });
            }
            return lista;
        case "GetMontos":
            String carrier = carrier(v, valor(p, "Carrier"));
            if (carrier == null) {
                return campos("Codigo", "010", "Mensaje", "Compañía no disponible");
            }
            List<Object[]> opciones = campos("Codigo", "000", "Mensaje", "Montos disponibles");
            for (int m : montos.get(carrier)) {
                opciones.add(new Object[] { "Montos",
                        campos("MontoRecarga", String.valueOf(m), "DescMontoRecarga", "$" + m + ".00") });
            }
            return opciones;
        case "Recarga":
            return recarga(v, p);
        case "GetCuentas":
            List<Object[]> ctas = campos("Codigo", "000", "Mensaje", "Cuentas bancarias");
            for (Map.Entry<Integer, String> c : cuentas.entrySet()) {
                ctas.add(new Object[] { "Cuentas",
                        campos("Id_Cuenta", String.valueOf(c.getKey()), "Cuenta", c.getValue()) });
            }
            return ctas;
        case "RegistraDeposito":
            Integer cuenta = entero(valor(p, "Id_Cuenta"));
            if (cuenta == null || !cuentas.containsKey(cuenta)) {
                return campos("Codigo", "010", "Mensaje", "Cuenta bancaria desconocida");
            }
            BigDecimal monto = decimal(valor(p, "Monto"));
            if (monto == null || monto.signum() <= 0) {
                return campos("Codigo", "011", "Mensaje", "El monto debe ser mayor a cero");
            }
            depositos.add(new Deposito(usuario, cuenta, valor(p, "Referencia"),
                    valor(p, "FechaDeposito"), monto, valor(p, "Observaciones")));
            return campos("Codigo", "000", "Mensaje", "Depósito registrado con folio D"
                    + depositos.size() + ", pendiente de revisión");
        case "VentaDia":
            SimpleDateFormat dia = new SimpleDateFormat("yyyyMMdd");
            String hoy = dia.format(new Date());
            int transacciones = 0;
            BigDecimal total = BigDecimal.ZERO.setScale(2);
            for (Venta venta : v.ventas) {
                if (dia.format(venta.fecha).equals(hoy)) {
                    transacciones++;
                    total = total.add(venta.monto);
                }
            }
            return campos("Transacciones", String.valueOf(transacciones), "Venta", total.toPlainString());
        case "CambiaPassword":
            String nuevo = valor(p, "NuevoPassword");
            if (nuevo.isEmpty()) {
                return campos("Codigo", "030", "Mensaje", "La nueva contraseña es necesaria");
            }
            v.password = nuevo;
            return campos("Codigo", "000", "Mensaje", "Contraseña actualizada");
        default:
            return null;
        }
    }

    private List<Object[]> recarga(Vendedor v, Map<String, String> p) {
        String carrier = carrier(v, valor(p, "Carrier"));
        String telefono = valor(p, "Telefono");
        BigDecimal monto = decimal(valor(p, "Monto"));
        String error = null;
        if (carrier == null) {
            error = "Compañía no disponible";
        } else if (!telefono.matches("\\d{10}")) {
            error = "El teléfono debe tener 10 dígitos";
        } else if (monto == null || !ofrece(carrier, monto)) {
            error = "Monto no válido para " + carrier;
        } else if (v.saldo.compareTo(monto) < 0) {
            error = "Saldo insuficiente";
        }
        if (error != null) {
            return campos("CodigoError", "040", "FolioVenta", "", "Mensaje", error, "Ticket", "");
        }
        monto = monto.setScale(2);
        v.saldo = v.saldo.subtract(monto);
        Venta venta = new Venta(String.valueOf(++folios), telefono, carrier, monto);
        v.ventas.add(venta);
        String ticket = "Folio " + venta.folio + "\n" + fecha(venta.fecha) + "\nTeléfono " + telefono
                + "\n" + carrier + " $" + monto.toPlainString();
        return campos("CodigoError", "000", "FolioVenta", venta.folio, "Mensaje", "Recarga exitosa",
                "Ticket", ticket);
    }

    /** The name of the carrier with that id, if the seller sells it. */
    private static String carrier(Vendedor v, String id) {
        Integer i = entero(id);
        String nombre = i == null || i < 0 || i >= CARRIERS.length ? null : CARRIERS[i];
        return v.carriers.contains(nombre) ? nombre : null;
    }

    private boolean ofrece(String carrier, BigDecimal monto) {
        for (int m : montos.get(carrier)) {
            if (monto.compareTo(BigDecimal.valueOf(m)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object[]> campos(Object... pares) {
        List<Object[]> lista = new ArrayList<Object[]>();
        for (int i = 0; i < pares.length; i += 2) {
            lista.add(new Object[] { pares[i], pares[i + 1] });
        }
        return lista;
    }

    @SuppressWarnings("unchecked")
    private static String xml(List<Object[]> campos) {
        StringBuilder sb = new StringBuilder();
        for (Object[] c : campos) {
            sb.append('<').append(c[0]).append('>');
            sb.append(c[1] instanceof List ? xml((List<Object[]>) c[1]) : escapa((String) c[1]));
            sb.append("</").append(c[0]).append('>');
        }
        return sb.toString();
    }

    private static Element parse(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
    }

    /** The child elements by local name, in document order. */
    private static Map<String, Element> hijos(Element e) {
        Map<String, Element> hijos = new LinkedHashMap<String, Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                hijos.put(n.getLocalName(), (Element) n);
            }
        }
        return hijos;
    }

    private static String valor(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    private static Integer entero(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(String s) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fecha(Date d) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(d);
    }

    private static String escapa(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
