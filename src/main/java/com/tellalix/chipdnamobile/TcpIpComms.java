/*
 * Opens a plain TCP connection to a host resolved when the object is built and starts SocketComms
 * on it. Resolution and connection failures become PaymentDeviceException codes.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class TcpIpComms extends SocketComms {
    private InetAddress remoteAddress;
    private int port;

    TcpIpComms(String ipAddress, int port, PortCommsListener listener) throws PaymentDeviceException {
        super(listener);
        this.port = port;
        try {
            // Accepts a host name or a literal IP address; an unresolvable name fails at
            // construction with InvalidAddress, not later in open().
            this.remoteAddress = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidAddress);
        }
    }

    @Override
    void open() throws PaymentDeviceException {
        try {
            // The constructor connects before returning; any IOException there is reported as
            // ConnectionFailed.
            socket = new Socket(remoteAddress, port);
            socket.setKeepAlive(true);

            if (socket.isConnected()) {
                // Assigns socket first, as start() requires, then starts the threads.
                start();
            } else {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
    }
}
