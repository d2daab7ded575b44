/*
 * Stand-in for the callback sign-up SOAP service, listening on this machine. It reads negocio,
 * telefono and observacion from each request, keeps and prints a record of it, and answers OK when
 * all three hold text, otherwise which of them are missing. Run: java -cp target/classes
 * callbackservice.CallbackAltaService PORT
 */
package callbackservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class CallbackAltaService {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] FIELDS = {"negocio", "telefono", "observacion"};

    /** Each request's SOAPAction and fields, in the order they came. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public CallbackAltaService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element method = firstElement(request.getElementsByTagNameNS(ENV, "Body").item(0));
            Map<String, String> record = new LinkedHashMap<>();
            record.put("SOAPAction", exchange.getRequestHeaders().getFirst("SOAPAction"));
            String missing = "";
            for (String field : FIELDS) {
                Node value = method.getElementsByTagNameNS("*", field).item(0);
                String text = value == null ? "" : value.getTextContent();
                record.put(field, text);
                if (text.trim().isEmpty()) {
                    missing += (missing.isEmpty() ? "" : ", ") + field;
                }
            }
            requests.add(record);
            System.out.println("CallbackAltaService request: " + record);
            String answer = missing.isEmpty() ? "OK" : "Falta " + missing;
            String name = method.getLocalName();
            body = "<" + name + "Response xmlns=\"" + method.getNamespaceURI() + "\"><" + name + "Result>" + answer
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<v:Fault><faultcode>v:Client</faultcode><faultstring>Solicitud ilegible</faultstring></v:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>" + body
                + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        CallbackAltaService service = new CallbackAltaService(Integer.parseInt(args[0]));
        System.out.println("CallbackAltaService listening on http://localhost:" + service.getPort() + "/");
    }
}
