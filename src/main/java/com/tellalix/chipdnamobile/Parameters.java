/*
 * The request and result type of every SDK operation: text keys and values, kept in the order
 * they were added. Errors gather under the key ERRORS as a comma separated list.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Parameters {

    private static final String ERRORS = "ERRORS";

    private final Map<String, String> values = new LinkedHashMap<>();

    public Parameters() {
    }

    public void add(String key, String value) {
        values.put(key, value);
    }

    public void add(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public void addError(String error) {
        String errors = values.get(ERRORS);
        values.put(ERRORS, errors == null || errors.isEmpty() ? error : errors + "," + error);
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public int count() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public List<Parameter> toList() {
        List<Parameter> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            list.add(new Parameter(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * The keys and values for a log line; the values of password keys are left out.
     */
    public String getLoggableString() {
        StringBuilder builder = new StringBuilder("[");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            String value = entry.getKey().contains("PASSWORD") ? "****" : entry.getValue();
            builder.append(entry.getKey()).append('=').append(value);
        }
        return builder.append(']').toString();
    }

    public String toLogString() {
        return getLoggableString();
    }

    @Override
    public String toString() {
        return getLoggableString();
    }
}
