/*
 * Stand-in for the payment gateway, for tests and examples. An HTTP or HTTPS server on 127.0.0.1
 * that takes the gateway request XML the library's Client posts and answers from the request and
 * from what it has seen: terminals it registered, transactions by gateway reference, by user
 * reference and by the operation reference of the send (header X-Operation-Reference).
 * Amount rules for Auth, PreAuth and Refund (minor units): ending in 05 declines (acquirer code
 * 05), ending in 91 declines with processor error 91 (processor unavailable), ending in 02 asks
 * for a voice referral, above 100000 is partly approved up to 100000; anything else is approved.
 * failNext() makes the next answer an HTTP 500, no answer at all (connection closed after the
 * request was taken) or a body that is not XML. Its HTTPS key pair comes from the JVM's
 * javax.net.ssl.keyStore setting.
 */
package com.tellalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tellalix.Client;
import com.tellalix.internal.XMLWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class GatewayServer implements Closeable {

    public enum Failure { HTTP_500, NO_ANSWER, MALFORMED }

    /** One transaction the gateway took. */
    public static class Transaction {
        public final String messageType, cardEaseReference, userReference, transactionId, amount;
        public String state;

        Transaction(String messageType, String cardEaseReference, String userReference, String transactionId, String amount, String state) {
            this.messageType = messageType;
            this.cardEaseReference = cardEaseReference;
            this.userReference = userReference;
            this.transactionId = transactionId;
            this.amount = amount;
            this.state = state;
        }
    }

    private static final List<String> EVENTS = List.of("device_unknown", "device_security_failure", "device_firmware_change", "device_encryption_failure");

    private final HttpServer server;
    private HttpServer alsoServer;
    private final Map<String, String> terminals = new HashMap<>();
    private final Map<String, Transaction> byReference = new HashMap<>();
    private final Map<String, String> byOperationReference = new HashMap<>();
    private int counter;
    private Failure nextFailure;

    /** Starts the server on 127.0.0.1:port (0 = any free port), over HTTPS when https is true. */
    public GatewayServer(int port, boolean https) throws IOException, GeneralSecurityException {
        server = listen(port, https);
    }

    /** The same gateway (its terminals and transactions) served on one more port, e.g. the code's dev gateway port. */
    public void alsoServe(int port, boolean https) throws IOException, GeneralSecurityException {
        alsoServer = listen(port, https);
    }

    private HttpServer listen(int port, boolean https) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer listening;
        if (https) {
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            listening = secure;
        } else {
            listening = HttpServer.create(address, 0);
        }
        listening.createContext("/", this::handle);
        listening.start();
        return listening;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server's URL for a path, e.g. url("/gw.cex"). */
    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort() + path;
    }

    /** A terminal the gateway knows without registering it. */
    public synchronized void addTerminal(String terminalId, String transactionKey) {
        terminals.put(terminalId, transactionKey);
    }

    public synchronized void failNext(Failure failure) {
        nextFailure = failure;
    }

    public synchronized Transaction transaction(String cardEaseReference) {
        return byReference.get(cardEaseReference);
    }

    @Override
    public void close() {
        server.stop(0);
        if (alsoServer != null) alsoServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request;
        try (InputStream in = exchange.getRequestBody()) {
            request = in.readAllBytes();
        }
        Failure failure;
        String answer;
        synchronized (this) {
            failure = nextFailure;
            nextFailure = null;
            // a request answered with HTTP 500 is not taken: it books nothing
            answer = failure == Failure.HTTP_500 ? "" : answer(request, exchange.getRequestHeaders().getFirst(Client.OPERATION_REFERENCE_HEADER));
        }
        if (failure == Failure.NO_ANSWER) {
            // the request was taken, but the connection closes before any answer
            exchange.close();
            return;
        }
        byte[] body = (failure == Failure.MALFORMED ? "gateway error" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(failure == Failure.HTTP_500 ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer XML for one request body. */
    private String answer(byte[] body, String operationReference) throws IOException {
        Answer a = new Answer();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            return a.error("InvalidXMLRequest", "Request is not XML").write();
        }
        Element terminal = first(root, "Terminal");
        Element messageType = first(root, "MessageType");
        if (terminal == null || messageType == null) return a.error("XMLElementMissing", "Terminal or MessageType missing").write();
        String type = messageType.getTextContent();
        String subType = messageType.getAttribute("subType");
        String terminalId = terminal.getAttribute("id");
        a.put("Reference", text(root, "Reference"));

        if (type.equals("Query") && subType.equals("Gw-Register")) {
            String id = String.format(Locale.US, "9%07d", Math.abs((terminal.getAttribute("posGuid") + terminal.getAttribute("machine") + (++counter)).hashCode()) % 10000000);
            String key = hash(id + UUID.randomUUID()).substring(0, 16);
            terminals.put(id, key);
            return a.result("Approved").property("terminalid", id).property("transactionkey", key).write();
        }
        if (terminalId.isEmpty() && terminal.getAttribute("posGuid").isEmpty()) return a.error("TerminalIDMissing", "No terminal id").write();
        if (!terminalId.isEmpty()) {
            if (!terminals.containsKey(terminalId)) return a.error("TerminalIDUnknown", "Terminal " + terminalId + " unknown").write();
            if (!terminals.get(terminalId).equals(terminal.getAttribute("key"))) return a.error("TransactionKeyIncorrect", "Wrong transaction key").write();
        }
        a.dateTimes();

        String amount = text(root, "Amount");
        String cardEaseReference = text(root, "CardEaseReference");
        Transaction original = cardEaseReference == null ? null
                : byReference.getOrDefault(cardEaseReference, byReference.get(byOperationReference.get(cardEaseReference)));
        switch (type) {
            case "Test":
                return a.result("TestOK").write();
            case "Auth":
            case "PreAuth":
            case "Refund":
            case "Offline":
            case "DeferredAuth": {
                if (amount == null || !amount.matches("\\d+")) return a.error("AmountInvalid", "Amount missing or invalid").write();
                long minor = Long.parseLong(amount);
                String result = "Approved", code = "00", approved = amount;
                boolean online = type.equals("Auth") || type.equals("PreAuth") || type.equals("Refund") && subType.isEmpty();
                if (online && amount.endsWith("05")) {
                    result = "Declined";
                    code = "05";
                } else if (online && amount.endsWith("91")) {
                    result = "Declined";
                    code = "91";
                    a.put("ProcessorErrorCode", "91");
                } else if (online && amount.endsWith("02")) {
                    result = "VoiceReferralRequired";
                    code = "02";
                    a.put("VoiceReferralTelephone", "0800" + terminalId);
                } else if (online && minor > 100000) {
                    result = "PartialApproval";
                    approved = "100000";
                }
                String reference = UUID.nameUUIDFromBytes((terminalId + "|" + text(root, "Reference") + "|" + (++counter)).getBytes(StandardCharsets.UTF_8)).toString();
                String transactionId = String.format(Locale.US, "%010d", counter);
                String state = result.equals("Declined") ? "declined" : "true".equals(messageType.getAttribute("autoconfirm")) ? "confirmed" : "authorised";
                byReference.put(reference, new Transaction(type, reference, text(root, "Reference"), transactionId, amount, state));
                if (operationReference != null) byOperationReference.put(operationReference, reference);
                a.result(result).put("CardEaseReference", reference).put("TransactionId", transactionId)
                        .put("AcquirerResponseCode", code).put("AmountAuthorised", approved);
                if (!result.equals("Declined")) a.put("AuthCode", hash(reference).substring(0, 6).toUpperCase(Locale.US));
                a.card(root);
                // the terminal's currency, pound sterling, when the request names none
                String currency = first(root, "Amount").getAttribute("currency");
                a.currency(currency.isEmpty() ? "826" : currency);
                // issuer response code for the card: the acquirer code as ASCII hex
                a.iccTag("0x8A", String.format("%02X%02X", (int) code.charAt(0), (int) code.charAt(1)));
                a.put("AuthorisationEntity", "Issuer");
                if (property(root, "gw-customer-vault") != null) a.property("gw-customer-vault-id", "V" + hash(reference).substring(0, 12));
                return a.write();
            }
            case "Conf":
            case "PartialConfirm":
                if (original == null) return a.error("TransactionNotFound", "No transaction " + cardEaseReference).write();
                if (original.state.equals("voided")) return a.error("TransactionAlreadyVoided", "Transaction voided").write();
                if (original.state.equals("declined")) return a.error("TransactionOriginallyDeclined", "Transaction declined").write();
                original.state = "confirmed";
                return a.result("Approved").put("CardEaseReference", original.cardEaseReference).put("TransactionId", original.transactionId).write();
            case "Void":
                if (original == null) return a.error("TransactionNotFound", "No transaction " + cardEaseReference).write();
                if (original.state.equals("voided")) return a.error("TransactionAlreadyVoided", "Transaction voided").write();
                original.state = "voided";
                return a.result("Approved").put("CardEaseReference", original.cardEaseReference).write();
            case "VoiceReferralNotification":
                if (original == null) return a.error("TransactionNotFound", "No transaction " + cardEaseReference).write();
                original.state = "Approved".equals(text(root, "VoiceReferralResult"))
                        ? ("true".equals(messageType.getAttribute("autoconfirm")) ? "confirmed" : "authorised") : "declined";
                return a.result("Approved").put("CardEaseReference", original.cardEaseReference).write();
            case "Query":
                if (subType.equals("reference")) {
                    for (Transaction t : byReference.values()) {
                        if (t.userReference != null && t.userReference.equals(text(root, "Reference"))) {
                            return a.result("Approved").put("CardEaseReference", t.cardEaseReference).write();
                        }
                    }
                    return a.result("Empty").write();
                }
                return a.error("MessageTypeInvalid", "Unknown query " + subType).write();
            case "Event":
                if (EVENTS.contains(property(root, "event-id")) && property(root, "event-dt") != null) return a.result("Approved").write();
                return a.error("InvalidData", "Unknown device event").write();
            default:
                return a.error("MessageTypeInvalid", "Unknown message type " + type).write();
        }
    }

    /** An answer being built: Result, values by element name, ICC tags, properties, errors. */
    private static class Answer {
        String result = "Declined";
        final Map<String, String> values = new HashMap<>();
        final Map<String, String> iccTags = new HashMap<>();
        final Map<String, String> properties = new HashMap<>();
        final Map<String, String> errors = new HashMap<>();
        String[] card;
        String[] currency;

        Answer result(String result) { this.result = result; return this; }
        Answer put(String name, String value) { if (value != null) values.put(name, value); return this; }
        Answer property(String name, String value) { properties.put(name, value); return this; }
        Answer iccTag(String id, String value) { iccTags.put(id, value); return this; }
        Answer error(String code, String message) { errors.put(code, message); return result("Declined"); }

        void dateTimes() {
            Date now = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            put("LocalDateTime", format.format(now));
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            put("UtcDateTime", format.format(now));
        }

        /** Card values made from the PAN of the track 2 (or keyed data) sent. */
        void card(Element root) {
            String track = text(root, "Track2");
            if (track == null) track = text(root, "EncryptedPANKeyEntryData");
            if (track == null) return;
            String pan = track.replaceAll("^;?([\\d*]{12,19}).*$", "$1"); // a PAN or a masked one
            String hash = hash(pan);
            String scheme = pan.startsWith("4") ? "1:VISA" : pan.startsWith("5") ? "2:MASTERCARD" : pan.startsWith("3") ? "4:AMEX" : "3:MAESTRO";
            card = new String[]{hash, UUID.nameUUIDFromBytes(hash.getBytes(StandardCharsets.UTF_8)).toString(),
                    "P" + hash.substring(0, 28).toUpperCase(Locale.US),
                    pan.matches("[\\d*]{12,19}") ? pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4) : null,
                    scheme.split(":")[0], scheme.split(":")[1]};
        }

        void currency(String numeric) {
            for (Currency c : Currency.getAvailableCurrencies()) {
                if (String.valueOf(c.getNumericCode()).equals(numeric.replaceFirst("^0+", ""))) {
                    currency = new String[]{numeric, c.getSymbol(Locale.UK), c.getCurrencyCode(), String.valueOf(c.getDefaultFractionDigits())};
                }
            }
        }

        String write() throws IOException {
            StringWriter text = new StringWriter();
            XMLWriter w = new XMLWriter(text);
            w.writeStartDocument();
            w.writeStartElement("GatewayResponse");
            w.writeElementString("Result", result);
            w.writeStartElement("TransactionDetails");
            for (String name : new String[]{"Reference", "CardEaseReference", "TransactionId", "AuthCode", "AmountAuthorised",
                    "AcquirerResponseCode", "ProcessorErrorCode", "AuthorisationEntity", "VoiceReferralTelephone", "UtcDateTime"}) {
                if (values.containsKey(name)) w.writeElementString(name, values.get(name));
            }
            if (values.containsKey("LocalDateTime")) {
                w.writeStartElement("LocalDateTime");
                w.writeAttributeString("format", "yyyyMMddHHmmss");
                w.writeString(values.get("LocalDateTime"));
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeStartElement("Card");
            if (card != null) {
                w.writeElementString("CardHash", card[0]);
                w.writeElementString("CardReference", card[1]);
                w.writeElementString("PaymentAccountReference", card[2]);
                if (card[3] != null) w.writeElementString("MaskedPAN", card[3]);
                w.writeStartElement("Scheme");
                w.writeAttributeString("id", card[4]);
                w.writeString(card[5]);
                w.writeEndElement();
            }
            w.writeStartElement("ICCTags");
            for (Map.Entry<String, String> tag : iccTags.entrySet()) {
                w.writeStartElement("ICCTag");
                w.writeAttributeString("id", tag.getKey());
                w.writeString(tag.getValue());
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndElement();
            if (currency != null) {
                w.writeStartElement("Currency");
                w.writeAttributeString("numeric", currency[0]);
                w.writeAttributeString("symbol", currency[1]);
                w.writeAttributeString("char", currency[2]);
                w.writeAttributeString("exponent", currency[3]);
                w.writeEndElement();
            }
            w.writeStartElement("Errors");
            for (Map.Entry<String, String> error : errors.entrySet()) {
                w.writeStartElement("Error");
                w.writeAttributeString("code", error.getKey());
                w.writeString(error.getValue());
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeStartElement("ExtendedProperties");
            for (Map.Entry<String, String> property : properties.entrySet()) {
                w.writeStartElement("Property");
                w.writeAttributeString("name", property.getKey());
                w.writeString(property.getValue());
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndElement();
            w.close();
            return text.toString();
        }
    }

    private static Element first(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element root, String name) {
        Element e = first(root, name);
        return e == null ? null : e.getTextContent();
    }

    private static String property(Element root, String name) {
        NodeList nodes = root.getElementsByTagName("Property");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.getAttribute("name").equalsIgnoreCase(name)) return e.getTextContent();
        }
        return null;
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
