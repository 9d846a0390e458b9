/*
 * Stand-in for the gateway library: a parsed gateway answer. Root GatewayResponse with Result,
 * TransactionDetails, Card, Verification, Currency, Errors (Error code="...") and
 * ExtendedProperties (Property name="..."); an absent value reads as null, lists are never null.
 */
package com.tellalix;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Response {
    private final Element root;
    private final ResultCode resultCode;
    private final List<Error> errors = new ArrayList<>();
    private final List<ICCTag> iccTags = new ArrayList<>();
    private final List<ExtendedProperty> extendedProperties = new ArrayList<>();

    /** The currency of an answer. */
    public static class CurrencyData {
        private final Element element;

        CurrencyData(Element element) {
            this.element = element;
        }

        public String getNumericCode() { return element.getAttribute("numeric"); }
        public String getSymbol() { return element.getAttribute("symbol"); }
        public String getCharCode() { return element.getAttribute("char"); }
        public int getExponent() { return Integer.parseInt(element.getAttribute("exponent")); }
    }

    Response(byte[] body) throws CardEaseXMLResponseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                factory.setExpandEntityReferences(false); // a parser without the feature (Android's)
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // reported by the exception below, not on stderr
            Document doc = builder.parse(new ByteArrayInputStream(body));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            throw new CardEaseXMLResponseException("Unreadable response: " + e.getMessage());
        }
        if (!"GatewayResponse".equals(root.getTagName())) {
            throw new CardEaseXMLResponseException("Unexpected response element " + root.getTagName());
        }
        try {
            resultCode = ResultCode.valueOf(text("Result"));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new CardEaseXMLResponseException("Unknown response result " + text("Result"));
        }
        for (Element e : elements("Error")) errors.add(new Error(ErrorCode.parse(e.getAttribute("code")), e.getTextContent()));
        for (Element e : elements("ICCTag")) iccTags.add(new ICCTag(e.getAttribute("id"), e.getTextContent()));
        for (Element e : elements("Property")) extendedProperties.add(new ExtendedProperty(e.getAttribute("name"), e.getTextContent()));
    }

    private List<Element> elements(String name) {
        NodeList nodes = root.getElementsByTagName(name);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    private Element element(String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private String text(String name) {
        Element e = element(name);
        return e == null ? null : e.getTextContent();
    }

    private String attribute(String name, String attribute) {
        Element e = element(name);
        return e == null || !e.hasAttribute(attribute) ? null : e.getAttribute(attribute);
    }

    public ResultCode getResultCode() { return resultCode; }
    public List<Error> getErrors() { return errors; }
    public List<ICCTag> getICCTags() { return iccTags; }
    public List<ExtendedProperty> getExtendedProperties() { return extendedProperties; }

    public CurrencyData getCurrencyData() {
        Element e = element("Currency");
        return e == null ? null : new CurrencyData(e);
    }

    public String getUserReference() { return text("Reference"); }
    public String getCardEaseReference() { return text("CardEaseReference"); }
    public String getAuthCode() { return text("AuthCode"); }
    public String getTransactionId() { return text("TransactionId"); }
    /** Local date time of the transaction, in getDateTimeFormat() (yyyyMMddHHmmss). */
    public String getLocalDateTime() { return text("LocalDateTime"); }
    public String getDateTimeFormat() { return attribute("LocalDateTime", "format"); }
    public String getUtcDateTime() { return text("UtcDateTime"); }
    /** Minor units. */
    public String getAmountAuthorised() { return text("AmountAuthorised"); }
    public String getAcquirerResponseCode() { return text("AcquirerResponseCode"); }
    public String getProcessorErrorCode() { return text("ProcessorErrorCode"); }
    public String getPinBlock() { return text("PinBlock"); }
    public String getVoiceReferralTelephone() { return text("VoiceReferralTelephone"); }
    public boolean isOnlinePinRequired() { return Boolean.parseBoolean(text("OnlinePinRequired")); }
    /** A decline the card may pass with strong customer authentication (online PIN, contact). */
    public boolean isSoftDeclined() { return Boolean.parseBoolean(text("SoftDeclined")); }
    public boolean isScaRequired() { return Boolean.parseBoolean(text("ScaRequired")); }
    /** The processor wants the card data tags sent again. */
    public boolean isCardDataRequested() { return Boolean.parseBoolean(text("CardDataRequested")); }

    public AuthorisationEntity getAuthorisationEntity() {
        String entity = text("AuthorisationEntity");
        try {
            return entity == null ? null : AuthorisationEntity.valueOf(entity);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getCardHash() { return text("CardHash"); }
    public String getCardReference() { return text("CardReference"); }
    public String getPaymentAccountReference() { return text("PaymentAccountReference"); }
    public String getMaskedPAN() { return text("MaskedPAN"); }
    public String getCardholderFirstName() { return attribute("Cardholder", "first"); }
    public String getCardholderLastName() { return attribute("Cardholder", "last"); }
    public String getCardScheme() { return text("Scheme"); }
    public String getCardSchemeId() { return attribute("Scheme", "id"); }

    /** Tokens of the card by token type (CardToken type="..."), empty when there are none. */
    public HashMap<String, String> getCardTokens() {
        HashMap<String, String> tokens = new HashMap<>();
        for (Element e : elements("CardToken")) tokens.put(e.getAttribute("type"), e.getTextContent());
        return tokens;
    }

    public String getAddressResult() { return attribute("Verification", "address"); }
    public String getZipCodeResult() { return attribute("Verification", "zip"); }
    public String getCscResult() { return attribute("Verification", "csc"); }
}
