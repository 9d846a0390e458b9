/*
 * Stand-in for the gateway library's XML writer: writes elements, attributes and text to a Writer,
 * escaping & < > " ' and keeping a start tag open until its attributes are written. A null value
 * is written as empty text. close() flushes and closes the Writer without ending open elements.
 */
package com.tellalix.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public class XMLWriter {
    private final Writer out;
    private final Deque<String> open = new ArrayDeque<>();
    private boolean startTagOpen;

    public XMLWriter(Writer out) {
        this.out = out;
    }

    public void writeStartDocument() throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }

    public void writeStartElement(String name) throws IOException {
        closeStartTag();
        out.write("<" + name);
        open.push(name);
        startTagOpen = true;
    }

    public void writeAttributeString(String name, String value) throws IOException {
        if (!startTagOpen) throw new IOException("No start tag open for attribute " + name);
        out.write(" " + name + "=\"" + escape(value) + "\"");
    }

    public void writeString(String text) throws IOException {
        closeStartTag();
        out.write(escape(text));
    }

    public void writeElementString(String name, String value) throws IOException {
        writeStartElement(name);
        writeString(value);
        writeEndElement();
    }

    public void writeEndElement() throws IOException {
        if (open.isEmpty()) throw new IOException("No element to end");
        String name = open.pop();
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            out.write("</" + name + ">");
        }
    }

    public void close() throws IOException {
        closeStartTag();
        out.flush();
        out.close();
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write(">");
            startTagOpen = false;
        }
    }

    private static String escape(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
