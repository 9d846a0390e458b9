/*
 * Stand-in for the terminal management (TMS) server and the receipt relay, for tests and examples.
 * An HTTPS server on 127.0.0.1 (the dev hosts share port 22443) that takes the CardEaseTms request
 * XML the SDK posts and answers, raw-DEFLATE compressed, from the request and from a settings file
 * (java.util.Properties, read again on every request):
 *   TerminalId, TransactionKey   the terminal it knows (any terminal when absent)
 *   ApplicationState, TerminalState, LogCaptureBeginUtc, LogCaptureEndUtc   status values
 *   ConfigUtc                    when the configuration last changed (yyyyMMddHHmmss)
 *   Config.NAME=text             a text property of the configuration
 *   File.NAME=text [FileVersion.NAME=v|hash]   a file property (sent Base64)
 *   KeySecret                    the secret the fek, ipsek and isek keys are derived from
 * It remembers which configuration each terminal fetched, the key references it issued and what
 * arrived (RKI results, log files, e-mails and SMS messages). Its key pair comes from the JVM's
 * javax.net.ssl.keyStore setting.
 */
package com.tellalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TmsServer implements Closeable {

    /** The port of the dev hosts (dev.terminal-config.example, dev.receipts.example). */
    public static final int DEV_PORT = 22443;

    /** An e-mail or SMS the receipt relay accepted. */
    public static class Message {
        public final String type, subject, body;
        public final List<String> recipients;

        Message(String type, String subject, String body, List<String> recipients) {
            this.type = type;
            this.subject = subject;
            this.body = body;
            this.recipients = recipients;
        }
    }

    private final File settingsFile;
    private final HttpsServer server;
    private final String startUtc = utc(new Date());
    // used by the server's one dispatcher thread only
    private final Map<String, String> configFetched = new HashMap<>();
    private final Map<String, String> issuedReferences = new HashMap<>();
    public final Map<String, String> rkiResults = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, byte[]> logs = Collections.synchronizedMap(new HashMap<>());
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on 127.0.0.1:port (0 = any free port), waiting up to 30 s for a busy port. */
    public TmsServer(File settingsFile, int port) throws IOException, GeneralSecurityException, InterruptedException {
        this.settingsFile = settingsFile;
        HttpsServer bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt == 60) throw e;
                Thread.sleep(500);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            answer = answer(doc.getDocumentElement(), settings());
            if (answer == null) status = 400;
        } catch (Exception e) {
            status = 400;
            answer = null;
        }
        byte[] body = new byte[0];
        if (answer != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
            }
            body = bytes.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-deflate");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        return settings;
    }

    /** The answer's XML for one request, or null for a request it refuses (HTTP 400). */
    private String answer(Element root, Properties settings) throws Exception {
        Element request = first(root, "Request");
        String type = request.getAttribute("type");
        String terminalId = text(request, "TerminalId");
        boolean known = (!settings.containsKey("TerminalId") || settings.getProperty("TerminalId").equals(terminalId))
                && (!settings.containsKey("TransactionKey") || settings.getProperty("TransactionKey").equals(text(request, "TransactionKey")));
        String configUtc = settings.getProperty("ConfigUtc", startUtc);
        StringBuilder xml = new StringBuilder("<CardEaseTms version=\"2.0.0\"><Response type=\"" + escape(type) + "\">");
        switch (type) {
            case "status":
                property(xml, "ApplicationState", settings.getProperty("ApplicationState", "1"), null);
                property(xml, "TerminalState", known ? settings.getProperty("TerminalState", "1|1|1") : "0|0|0", null);
                property(xml, "ConfigRequiredUtc", configUtc.equals(configFetched.get(terminalId)) ? "" : configUtc, null);
                for (String name : new String[]{"LogCaptureBeginUtc", "LogCaptureEndUtc"}) {
                    if (settings.containsKey(name)) property(xml, name, settings.getProperty(name), null);
                }
                property(xml, "Utc", utc(new Date()), null);
                break;
            case "config":
                if (!known) return null;
                // a terminal that already holds this configuration gets no properties again
                if (!configUtc.equals(text(request, "LastUpdateUtc"))) {
                    for (String key : settings.stringPropertyNames()) {
                        if (key.startsWith("Config.")) {
                            property(xml, key.substring(7), settings.getProperty(key), null);
                        } else if (key.startsWith("File.")) {
                            String name = key.substring(5);
                            property(xml, name, Base64.getEncoder().encodeToString(settings.getProperty(key).getBytes(StandardCharsets.UTF_8)),
                                    settings.getProperty("FileVersion." + name, "1"));
                        }
                    }
                }
                xml.append("<LastUpdateUtc>").append(configUtc).append("</LastUpdateUtc>");
                configFetched.put(terminalId, configUtc);
                property(xml, "Utc", utc(new Date()), null);
                break;
            case "fek": {
                // session keys for the reader the request names, each also sent encrypted under the reader's key
                String reader = first(request, "PinPad").getAttribute("uniqueIdentifier");
                if (!known || reader.isEmpty()) return null;
                byte[] readerKey = derive(settings, "reader|" + reader, 24);
                for (String slot : new String[]{"01", "02"}) {
                    byte[] key = derive(settings, "session|" + reader + "|" + slot, 24);
                    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(readerKey, "DESede"));
                    property(xml, "SessionKey" + slot, hex(key), null);
                    property(xml, "SessionKeyEncrypted" + slot, hex(cipher.doFinal(key)), null);
                }
                break;
            }
            case "ipsek":
            case "isek": {
                if (!known) return null;
                xml.append("<Files>");
                NodeList files = request.getElementsByTagName("File");
                for (int i = 0; i < files.getLength(); i++) {
                    Element file = (Element) files.item(i);
                    String name = file.getAttribute("name");
                    // the key package answers the file the PIN pad sent: derived from its content
                    byte[] keys = derive(settings, type + "|" + name + "|" + file.getTextContent().trim(), 32);
                    xml.append("<File name=\"").append(escape(name)).append('"');
                    if (type.equals("ipsek")) {
                        String reference = UUID.nameUUIDFromBytes(keys).toString();
                        issuedReferences.put(reference, name);
                        xml.append(" reference=\"").append(reference).append('"');
                    }
                    xml.append('>').append(Base64.getEncoder().encodeToString(keys)).append("</File>");
                }
                xml.append("</Files>");
                break;
            }
            case "ipsek-result": {
                NodeList files = request.getElementsByTagName("File");
                for (int i = 0; i < files.getLength(); i++) {
                    Element file = (Element) files.item(i);
                    if (!file.getAttribute("name").equals(issuedReferences.get(file.getAttribute("reference")))) return null;
                    rkiResults.put(file.getAttribute("name"), file.getAttribute("result"));
                }
                break;
            }
            case "log": {
                NodeList files = request.getElementsByTagName("Log");
                for (int i = 0; i < files.getLength(); i++) {
                    Element log = (Element) files.item(i);
                    byte[] data = Base64.getMimeDecoder().decode(log.getTextContent().trim());
                    if (log.getAttribute("encoding").equals("gzip")) {
                        data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
                    }
                    logs.put(log.getAttribute("name"), data);
                }
                break;
            }
            case "email":
            case "sms": {
                Element message = first(request, type.equals("email") ? "Email" : "Sms");
                List<String> recipients = new ArrayList<>();
                for (String tag : new String[]{"To", "BCC", "PhoneNumber"}) {
                    NodeList nodes = message.getElementsByTagName(tag);
                    for (int i = 0; i < nodes.getLength(); i++) recipients.add(nodes.item(i).getTextContent());
                }
                if (!known || recipients.isEmpty() || recipients.contains("")) return null;
                messages.add(new Message(type, text(message, "Subject"), text(message, "Body"), recipients));
                return "";
            }
            default:
                return null;
        }
        return xml.append("</Response></CardEaseTms>").toString();
    }

    private static void property(StringBuilder xml, String name, String value, String fileVersion) {
        xml.append("<Property name=\"").append(escape(name)).append('"');
        if (fileVersion != null) xml.append(" type=\"file\" version=\"").append(escape(fileVersion)).append('"');
        xml.append('>').append(escape(value)).append("</Property>");
    }

    private static byte[] derive(Properties settings, String label, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.getProperty("KeySecret", "stand-in").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] out = new byte[length];
        for (int done = 0, block = 0; done < length; block++) {
            byte[] part = mac.doFinal((block + "|" + label).getBytes(StandardCharsets.UTF_8));
            int n = Math.min(part.length, length - done);
            System.arraycopy(part, 0, out, done, n);
            done += n;
        }
        return out;
    }

    private static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? null : element.getTextContent();
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
