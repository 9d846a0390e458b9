/*
 * What a Transport's processMessage made of one framed message: an awaited Response, an
 * Unsolicited message, or a part to Discard (a chained packet still being gathered), with the body.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class TransportVerdict {

    enum Type { Response, Unsolicited, Discard }

    private final Type type;
    private final ArrayList<Integer> response;

    TransportVerdict(Type type, ArrayList<Integer> response) {
        this.type = type;
        this.response = response;
    }

    Type getType() {
        return type;
    }

    ArrayList<Integer> getResponse() {
        return response;
    }
}
