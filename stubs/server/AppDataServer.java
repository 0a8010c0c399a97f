// Local replacement for the servers the app calls (not part of the app): the app-data service
// (GetAppsData, and the Background/Thumb images it names) and the mail relay (SendMail).
// Start: java stubs/server/AppDataServer.java <port> <imageDir> <outboxFile>
// and run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: requests come in proxy
// form (absolute URLs), so the app's own URLs stay as they are.
// GetAppsData lists the image files of <imageDir>/<FolderName> (or of <imageDir> itself when that
// folder does not exist); GET .../<FolderName>/<file> serves them (a name.png asked for may be
// answered by name.jpg); SendMail appends each mail (address and body) to <outboxFile>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers every request path through one handler: POST bodies are parsed as SOAP, any other method
 * is treated as an image fetch, and any exception becomes a plain-text 500 before the exchange is
 * closed. The operation is the Body's first child element. Its parameters are matched by local
 * name in any namespace, and the reply echoes the operation's name and namespace. Outbox appends
 * are serialized under a class-wide lock.
 */
public class AppDataServer {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("AppDataServer on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port); stop it with stop(0). */
    public static HttpServer start(int port, File imageDir, File outbox) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    answerSoap(exchange, imageDir, outbox);
                } else {
                    serveImage(exchange, imageDir);
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void answerSoap(HttpExchange exchange, File imageDir, File outbox) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element body = (Element) request.getElementsByTagNameNS(ENV, "Body").item(0);
        Element call = null;
        for (Node n = body.getFirstChild(); n != null && call == null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                call = (Element) n;
            }
        }
        String action = call.getLocalName();
        String namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        StringBuilder result = new StringBuilder();
        if ("GetAppsData".equals(action)) {
            for (File f : listImages(folder(imageDir, param(call, "FolderName")))) {
                result.append("<string>").append(escape(f.getName())).append("</string>");
            }
        } else if ("SendMail".equals(action)) {
            String mail = "To: " + param(call, "EmailId") + "\n" + param(call, "Password") + "\n.\n";
            synchronized (AppDataServer.class) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                    out.write(mail);
                }
            }
            result.append("Sent");
        } else {
            sendSoap(exchange, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown action "
                    + escape(action) + "</faultstring></soap:Fault>");
            return;
        }
        sendSoap(exchange, 200, "<" + action + "Response xmlns=\"" + escape(namespace) + "\"><" + action + "Result>"
                + result + "</" + action + "Result></" + action + "Response>");
    }

    /** GET .../<folder>/<file>: the file, or an image of the folder with the same base name. */
    static void serveImage(HttpExchange exchange, File imageDir) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File image = null;
        if (parts.length >= 2) {
            String name = parts[parts.length - 1];
            for (File f : listImages(folder(imageDir, parts[parts.length - 2]))) {
                if (f.getName().equals(name) || (image == null && baseName(f.getName()).equals(baseName(name)))) {
                    image = f;
                }
            }
        }
        if (image == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = image.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(image.toPath()));
    }

    static File folder(File imageDir, String folderName) {
        File folder = new File(imageDir, folderName == null ? "" : new File(folderName).getName());
        return folder.isDirectory() ? folder : imageDir;
    }

    static File[] listImages(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(png|jpe?g)"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    static String param(Element call, String name) {
        NodeList nodes = call.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void sendSoap(HttpExchange exchange, int status, String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
        send(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
