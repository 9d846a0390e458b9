/*
 * Thrown by BluetoothPortComms when a write to the Bluetooth socket fails or the link is down.
 */
package com.tellalix.chipdnamobile;

class BluetoothIOException extends PortCommsIOException {
}
