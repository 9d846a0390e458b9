/*
 * Thrown by a PortComms when a read or write fails because the link is down or broken.
 */
package com.tellalix.chipdnamobile;

class PortCommsIOException extends Exception {
}
