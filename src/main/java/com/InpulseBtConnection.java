/*
 * Bridges one Bluetooth L2CAP link to the socket server: the constructor only logs details of the
 * local adapter, connect opens a link and replaces any earlier one, and send and receive act only
 * while the connected flag is set. Only a successful connect sets the flag, and disconnect clears
 * it. Failures are logged and turned into return codes, except in receive, which throws them to
 * its caller.
 */
package com;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public class InpulseBtConnection {
    private boolean m_isConnected;
    private L2CAPConnection m_l2cap;

    public InpulseBtConnection() {
        System.out.println("Created InpulseBtConnection");
        m_isConnected = false;

        try {
            LocalDevice d = LocalDevice.getLocalDevice();
            System.out.println("Addr: " + d.getBluetoothAddress());

            System.out.println("Bluetooth Available: " + LocalDevice.isPowerOn());

            System.out.println("Stack: " + LocalDevice.getProperty("bluecove.stack"));
        } catch (Exception e) {
            System.out.println("Exception while accessing bluetooth: " + e);
        }
    }

    /**
     * Returns 0 on success and -1 on any exception, which the socket layer turns into an ack or an
     * error reply.
     */
    public int connect(String bdaddr) {
        try {
            LocalDevice.getLocalDevice();
            // The 250-byte MTUs match the 250-byte buffer that receive allocates, so one packet
            // fits.
            String conStr = "btl2cap://" + bdaddr + ":1001;ReceiveMTU=250;TransmitMTU=250";
            System.out.println("Trying to connect to " + conStr);

            // Any earlier link is closed first, so a reconnect never leaves two links open.
            if (m_l2cap != null) {
                m_l2cap.close();
                m_l2cap = null;
                m_isConnected = false;
            }

            m_l2cap = (L2CAPConnection) Connector.open(conStr);

            m_isConnected = true;

            return 0;
        } catch (Exception e) {
            System.out.println("Exception while trying to connect via bluetooth: " + e);

            return -1;
        }
    }

    public void disconnect() {

        System.out.println("Trying to disconnect from bluetooth...");
        try {
            m_l2cap.close();

            m_isConnected = false;
        } catch (Exception e) {
            System.out.println("Exception while trying to disconnect via bluetooth: " + e);
        }
    }

    public boolean getIsConnected() {
        return m_isConnected;
    }

    public boolean send(byte [] buffer) {
        if (m_isConnected) {
            try {
                m_l2cap.send(buffer);
                System.out.println("Sent " + buffer.length + "B of bluetooth data");

                return true;
            } catch (Exception e) {
                System.out.println("Exception while trying to send bluetooth data: " + e);
            }
        } else {
            System.out.println("Can't send bluetooth data: not connected");
        }

        return false;
    }

    public byte [] receive() throws Exception {
        if (m_isConnected) {
            byte [] buffer = new byte [250];
            // Polls up to 50 times with 100 ms sleeps, so a packet must be ready within about 5
            // seconds or an exception is thrown. Only the first ready packet is returned, trimmed
            // to its received length.
            for (int i = 0; i < 50; i++) {
                if (m_l2cap.ready()) {
                    int bytes_received = m_l2cap.receive(buffer);

                    byte [] new_buffer = new byte [bytes_received];
                    for (int j = 0; j < bytes_received; j++) {
                        new_buffer[j] = buffer[j];
                    }

                    return new_buffer;
                } else {
                    Thread.sleep(100);
                }
            }
            throw new Exception("from receive(): no data received");
        } else {
            throw new Exception("from receive(): not connected");
        }
    }
}
