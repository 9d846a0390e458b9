/*
 * Reads a SOAP response string with an XmlPullParser and keeps two values from it: the
 * CallNameValueResult text and, when the server sent an Error element, its Code text. parse sets
 * up the parser and hands off to a chain of nested readers: read finds Body,
 * readCallNameValueResponse picks CallNameValueResponse or Error, and the innermost readers call
 * readText. skip throws away any subtree that is not wanted. Results are stored in the two fields
 * as side effects, so callers run parse first and then read the getters.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Reads the CallNameValueResult text and, if present, the error Code from a SOAP response.
class SOAPResponseXMLParser {

	/**
	 * Stays null unless an Error element with a Code child was read; parse never resets either
	 * field, so a reused instance keeps values from an earlier response that the new one lacks.
	 */
	String errorCode = null;
	String soapResult = null;
	
	String getErrorCode() {
		return errorCode;
	}

	String getSoapResult() {
		return soapResult;
	}

	/**
	 * Returns false only on XML or stream failures; true does not mean a value was found, so the
	 * getters can still return null.
	 */
	public boolean parse(String soapResponse) {
		try {
			try (InputStream in = new ByteArrayInputStream(EncodingUtils.getBytes(soapResponse, "UTF-8"))) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding makes the parser work the encoding out from the XML itself.
				parser.setInput(in, null);
				// Moves onto the root start tag so that read loops over the root's children and
				// stops at the root's end tag.
				parser.nextTag(); // s:Envelope
				read(parser);
			}
			return true;
		} catch (XmlPullParserException | IOException e) {
			return false;
		}
	}

	private void read(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Each read loop consumes the current element's children up to its own end tag; text and
		// other events are passed over. Nested elements are fully consumed by the called reader or
		// by skip, so the next END_TAG seen here is always this element's own.
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("Body")) {
				readCallNameValueResponse(parser);
			} else {
				skip(parser);
			}
		}  
	}

	private void readCallNameValueResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("CallNameValueResponse")) {
				readCallNameValueResult(parser);
			} else if (tagName.equals("Error")) {
				readCode(parser);
			} else {
				skip(parser);
			}
		}
	}

	private void readCallNameValueResult(XmlPullParser parser) throws XmlPullParserException, IOException {
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("CallNameValueResult")) {
				soapResult = readText(parser);
			} else {
				skip(parser);
			}
		}
	}
	
	private void readCode(XmlPullParser parser) throws XmlPullParserException, IOException {
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("Code")) {
				errorCode = readText(parser);
			} else {
				skip(parser);
			}
		}
	}	
    
	/**
	 * Leaves the parser on the element's end tag in both cases: after text, nextTag moves there;
	 * for an empty element the first next() is already that end tag and "" is returned.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Consumes a whole subtree by counting depth, e.g. <a><b/></a>: starts at 1 on a, START b
	 * gives 2, END b gives 1, END a gives 0 and stops on a's end tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Badly formatted XML");
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
