/*
 * Relays commands from a TCP client to the Bluetooth connection. The thread accepts one client at
 * a time on port 1115 and reads a 4-byte little-endian command code, then a payload chunk. It
 * dispatches the command to the Bluetooth connection and writes back an ack, an error marker or
 * the received Bluetooth bytes. The socket, its streams and the listening socket are shared fields
 * that checkAndWaitForConnection creates on demand. Any failure or 10-second silence closes the
 * client so that a new one is accepted.
 */
package com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class InpulseSocket extends Thread {
    private Socket          m_socket;
    private ServerSocket    m_serverSocket;
    private DataInputStream m_dataIn;
    private DataOutputStream m_dataOut;
    private InpulseBtConnection  m_connection;

    public InpulseSocket( InpulseBtConnection c ) {
        System.out.println("inPulse L2CAPServer Started v1.0.1");

        m_connection = c;
        m_socket = null;
       
    }

    /**
     * Creates the listening socket on first use and blocks in accept only when no open client
     * exists. With a client open it returns at once, which is why run can call it on every pass.
     * IOExceptions are only logged, leaving the fields as they were.
     */
    public void checkAndWaitForConnection() {
        try {
            if(m_serverSocket == null || !m_serverSocket.isBound() ) {
                m_serverSocket = new ServerSocket( 1115 );
            }

            if(m_socket == null || m_socket.isClosed()) {
                System.out.println("Waiting for a connection...");
                m_socket = m_serverSocket.accept();
                System.out.println("Got a connection");

                //open the streams to communicate over
                m_dataIn  = new DataInputStream( m_socket.getInputStream() );
                m_dataOut = new DataOutputStream( m_socket.getOutputStream() );
            }
        } catch(IOException e) {
            System.out.println("Exception while waiting for connection: " + e);
        }
    }

    @Override
    public void run() {
        // Each pass handles at most one command, then goes back to the connection check.
        for ( ; ; ) {
            checkAndWaitForConnection();

            //start a new data receiving loop
            try {
                //loop until there is data avaliable
                long start_time = (new Date()).getTime();
                while(true) {
                    if(m_dataIn.available() > 0) {
                        byte [] buffer = new byte [1024];
                        int bytes_read = m_dataIn.read(buffer,0,4);

                        int command = getIntFromBuffer(buffer);

                        //read the data
                          long s = (new Date()).getTime();

                        // The payload is whatever a single read returns, up to 1024 bytes. A
                        // command's data must therefore be available in one read, and any later
                        // bytes are taken as the next header.
                        while(true) {
                          if(m_dataIn.available() > 0) {
                                bytes_read = m_dataIn.read(buffer);
                                byte [] new_buffer = new byte[bytes_read];
                                for(int i = 0;i<bytes_read;i++) {
                                    new_buffer[i] = buffer[i];
                                }

                                parseCommand(command,new_buffer);
                                break;
                            } else {
      System.out.println("B " + ((new Date()).getTime() - s) + "  S: " + s );
                                // The payload must follow its header within 10 seconds, or the
                                // client is dropped.
                                if(((new Date()).getTime() - s) > 10000) {
                                    //we lost the socket communication channel? wait for a new client connection
                                    throw new Exception("Timed Out Waiting for Data");
                                }
                            }
                        }
                        //leave the wait loop and go back to check the
                        //connection before the next socket receive
                        break;
                    } else {
                        if(((new Date()).getTime() - start_time) > 10000) {
                            //we lost the socket communication channel? wait for a new client connection
                            throw new Exception("Timed Out Waiting for Data");
                        }
                    }
                } // wait for data

            } catch( Exception e ) {
                // Any failure, timeouts included, closes the client, so the following check
                // accepts a new one.
                System.out.println("Exception while in data receive loop: " + e);
                //close the socket
                try {
                    m_socket.close();
                    sendAck();
                } catch(Exception f) {
                    System.out.println("Exception while closing socket: " + f);
                }
                //jump to the top and wait for a connection
                checkAndWaitForConnection();
            }
        }
    }

    private void parseCommand(int command, byte [] buffer) {
        System.out.println("Parsing Command " + command);
        System.out.println("Buffer of length " + buffer.length);
        // Each branch writes one reply: four 'w' bytes as ack, the two-byte marker as error, or
        // for BT_GET_RESPONSE the raw Bluetooth bytes with no length prefix and no ack.
        switch(command) {
        case InpulseSocketCommands.CLOSE_SOCKET:
            try {
                // The ack is written before closing, because the stream cannot be written to
                // afterwards.
                sendAck();
                m_socket.close();
            } catch(Exception e) {
                System.out.println("Exception while closing socket: " + e);
            }
            break;

        case InpulseSocketCommands.BT_SEND_DATA:
            if(m_connection.send( buffer )) {
                sendAck();
            } else {
                sendError();
            }
            break;

        case InpulseSocketCommands.BT_GET_RESPONSE:
            try {
                byte [] receive_buffer = m_connection.receive();
                m_dataOut.write(receive_buffer);
                System.out.println("Received " + receive_buffer.length + "B of bt data ");
            } catch(Exception e) {
                System.out.println("Exception while trying to receive bluetooth data: " + e);
                sendError();
            }
            break;

        // The payload bytes become the address string through the platform default charset, with
        // no trimming, so the client must send exactly the address.
        case InpulseSocketCommands.BT_CONNECT:
            //connect using bluetooth address specified in data
            if(m_connection.connect( new String(buffer) ) == 0) {
                sendAck();
            } else {
                sendError();
            }
            break;

        case InpulseSocketCommands.BT_DISCONNECT:
            //disconnect from bluetooth
            m_connection.disconnect();
            sendAck();
            break;

        default:
            //send back an error
            sendError();
            break;
        }
    }

    /**
     * Builds an int from the first four bytes in little-endian order, masking each byte to stop
     * sign extension. For example, 0x21 0x00 0x00 0x00 gives 33 (BT_DISCONNECT), and 0x00 0x01
     * 0x00 0x00 gives 256, which falls to the default error branch.
     */
    private int getIntFromBuffer(byte [] buffer) {
        int ret = 0;

        ret |= (buffer[3] & 0x000000FF);
        ret <<= 8;

        ret |= (buffer[2] & 0x000000FF);
        ret <<= 8;

        ret |= (buffer[1] & 0x000000FF);
        ret <<= 8;

        ret |= (buffer[0] & 0x000000FF);

        return ret;
    }

    private void sendAck() {
        byte [] buffer = new byte[4];
        buffer[0] = (byte)'w';
        buffer[1] = (byte)'w';
        buffer[2] = (byte)'w';
        buffer[3] = (byte)'w';

        try {
          m_dataOut.write(buffer);
        } catch(Exception e) {
            System.out.println("Exception while sending ack: " + e);
        }
    }

    /**
     * Two bytes long, so a client can tell it apart from the four-byte ack.
     */
    private void sendError() {
        System.out.println("========================== Sending Error response");
        byte [] buffer = new byte[2];
        buffer[0] = (byte)0xAB;
        buffer[1] = (byte)0xCD;

        try {
          m_dataOut.write(buffer);
        } catch(Exception e) {
            System.out.println("Exception while sending ack: " + e);
        }
    }
}
