/*
 * Stand-in for the gateway library's client: serialises a Request (or takes a given XML string
 * unchanged), POSTs it as text/xml to the server URLs in order, requires HTTP 200 and parses the
 * answer into a Response. Each send carries a fresh operation reference (header
 * X-Operation-Reference) by which the gateway can void it. A failure before the request could
 * arrive gives RecoveryAction.None; once it may have arrived (no answer, broken connection) it
 * gives RecoveryAction.Void with that operation reference.
 */
package com.tellalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Client {
    public static final String OPERATION_REFERENCE_HEADER = "X-Operation-Reference";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_TIMEOUT = 45000;
    private static final Map<String, Integer> configOptions = new ConcurrentHashMap<>();

    private final List<ServerURL> serverURLs = new ArrayList<>();
    private Request request;
    private Response response;
    private X509Certificate xmlEncryptionCertificate;

    /** Options for every client (TransferMode, ReliabilityMode, OperationHeadTimeout, OperationPostTimeout, ...). */
    public static void setConfigOption(String name, int value) {
        configOptions.put(name, value);
    }

    public void addServerURL(String url, int timeout) throws CardEaseXMLCommunicationException {
        serverURLs.add(new ServerURL(url, timeout));
    }

    public void addServerURL(ServerURL serverURL) {
        serverURLs.add(serverURL);
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setXmlEncryptionCertificate(X509Certificate certificate) {
        this.xmlEncryptionCertificate = certificate;
    }

    /** XML encryption is not part of this stand-in. */
    public boolean isXmlEncryptionAvailable() {
        return false;
    }

    public String saveEncryptedRequestAsString() throws CardEaseXMLRequestException {
        throw new CardEaseXMLRequestException("XML encryption is not available");
    }

    public String getRequestAsString() throws CardEaseXMLRequestException {
        if (request == null) throw new CardEaseXMLRequestException("No request set");
        return request.write();
    }

    public Response getResponse() {
        return response;
    }

    public void processRequest() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
        processRequest(getRequestAsString());
    }

    public void processRequest(Request request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
        setRequest(request);
        processRequest();
    }

    public void processRequest(String requestXml) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
        if (requestXml == null || requestXml.isEmpty()) throw new CardEaseXMLRequestException("Empty request");
        if (serverURLs.isEmpty()) throw new CardEaseXMLCommunicationException("No server URL for the request");
        byte[] body = requestXml.getBytes(StandardCharsets.UTF_8);
        String operationReference = UUID.randomUUID().toString();
        response = null;
        CardEaseXMLCommunicationException failure = null;
        // fail-over: a URL that cannot be reached gives way to the next one
        for (ServerURL serverURL : serverURLs) {
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) serverURL.url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(serverURL.timeout > 0 ? serverURL.timeout
                        : configOptions.getOrDefault("OperationPostTimeout", DEFAULT_TIMEOUT));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                connection.setRequestProperty(OPERATION_REFERENCE_HEADER, operationReference);
                connection.connect();
            } catch (IOException e) {
                failure = new CardEaseXMLCommunicationException("Unable to connect to " + serverURL.url + ": " + e.getMessage(),
                        e, operationReference, RecoveryAction.None);
                continue;
            }
            response = exchange(connection, body, operationReference);
            return;
        }
        throw failure;
    }

    private Response exchange(HttpURLConnection connection, byte[] body, String operationReference)
            throws CardEaseXMLCommunicationException, CardEaseXMLResponseException {
        byte[] answer;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CardEaseXMLCommunicationException("HTTP status " + status + " from " + connection.getURL(),
                        null, operationReference, RecoveryAction.None);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                answer = bytes.toByteArray();
            }
        } catch (SocketTimeoutException e) {
            throw new CardEaseXMLCommunicationException("Read timeout, no response from " + connection.getURL(),
                    e, operationReference, RecoveryAction.Void);
        } catch (IOException e) {
            throw new CardEaseXMLCommunicationException("Connection lost after the request was sent: " + e.getMessage(),
                    e, operationReference, RecoveryAction.Void);
        } finally {
            connection.disconnect();
        }
        if (answer.length == 0) return null;
        try {
            return new Response(answer);
        } catch (CardEaseXMLResponseException e) {
            e.operationReference = operationReference;
            throw e;
        }
    }
}
