/*
 * An EMV application offered for selection: its name as the reader lists it, and the priority
 * that identifies it when the choice is sent back to the reader.
 */
package com.tellalix.chipdnamobile;

class Application {

    private final String name;
    private final int priority;

    Application(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    String getName() {
        return name;
    }

    int getPriority() {
        return priority;
    }
}
