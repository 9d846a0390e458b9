/*
 * Receives a port's connection result through connected, and later loss of the link through
 * disconnected.
 */
package com.tellalix.chipdnamobile;

interface PortCommsListener{
	void connected(boolean connected);
	void disconnected();
}
