/*
 * Thrown by BluetoothLePortComms when a write to the GATT characteristic fails or the link is down.
 */
package com.tellalix.chipdnamobile;

class BluetoothLeIOException extends PortCommsIOException {
}
