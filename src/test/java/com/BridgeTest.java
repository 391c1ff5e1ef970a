package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bridge as com.main starts it, on the emulated stack, with the device stand-in in a JVM of its own. */
public class BridgeTest {
    private static final byte [] ACK = "wwww".getBytes();
    private static final byte [] ERROR = { (byte) 0xAB, (byte) 0xCD };
    private static final String DEVICE = "001122334455";

    private static String startup;
    private static Process device;

    @BeforeClass
    public static void startBridgeAndDevice() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer with autoflush, and the finally block restores the real stream
        // even if main throws. main.main runs on this thread, so setup continues only once it
        // returns.
        System.setOut(new PrintStream(printed, true));
        try {
            main.main(new String [0]);
        } finally {
            System.setOut(out);
        }
        startup = printed.toString();

        // The same java binary and classpath are used, with DEVICE as the emulated address so that
        // BT_CONNECT with DEVICE reaches this process. stderr is merged so the line scan sees
        // every message.
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.deviceAddress=" + DEVICE, "-cp", System.getProperty("java.class.path"), "DeviceStandIn")
                .redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(device.getInputStream()));
        for (String line = ""; !line.startsWith("Waiting for a connection"); line = lines.readLine()) {
            assertTrue("device stand-in ended", line != null);
        }
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    private static Socket open() throws Exception {
        Socket client = null;
        // Each refused connect sleeps 100 ms and counts down from 50. The attempt made at zero
        // rethrows, so there are 51 attempts over about 5 s.
        for (int tries = 50; client == null; tries--) {
            try {
                client = new Socket("localhost", 1115);
            } catch (ConnectException e) {
                if (tries == 0) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The 15 s read timeout exceeds the bridge's 10 s and 5 s waits tested below, so a missing
        // reply fails the test instead of hanging it.
        client.setSoTimeout(15000);
        return client;
    }

    private static byte [] ask(Socket client, int command, String payload) throws Exception {
        // For example, a command with "abc" gives 7 bytes: the int low byte first, then the ASCII
        // payload. Payloads here are ASCII, so length() equals the byte count.
        client.getOutputStream().write(ByteBuffer.allocate(4 + payload.length()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).put(payload.getBytes()).array());
        byte [] answer = new byte [300];
        // A single read is expected to hold the whole reply. End of stream returns -1, which
        // Math.max turns into an empty array.
        int length = client.getInputStream().read(answer);
        return Arrays.copyOf(answer, Math.max(length, 0));
    }

    private static void bye(Socket client) throws Exception {
        // Commands that need no argument still send the one byte "x".
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.CLOSE_SOCKET, "x"));
        client.close();
    }

    @Test
    public void startsOnTheEmulatedAdapterAndAnswersAClient() throws Exception {
        assertTrue(startup, startup.contains("Stack: emulator"));
        Socket client = open();
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        bye(client);
    }

    @Test
    public void closeSocketLetsTheNextClientIn() throws Exception {
        bye(open());
        // The second client is served only after the first sent CLOSE_SOCKET.
        bye(open());
    }

    @Test
    public void silentClientIsDroppedAfterTenSeconds() throws Exception {
        Socket silent = open();
        long start = System.currentTimeMillis();
        // Nothing is sent, so read returns -1 only when the bridge drops the client. The 9000 ms
        // bound leaves slack under ten seconds.
        assertEquals(-1, silent.getInputStream().read());
        assertTrue(System.currentTimeMillis() - start >= 9000);
        silent.close();
        bye(open());
    }

    @Test
    public void unknownCommandGetsTheError() throws Exception {
        Socket client = open();
        assertArrayEquals(ERROR, ask(client, 0x22, "x"));
        bye(client);
    }

    @Test
    public void sentPacketsComeBackInTurnThenNoneWithinFiveSeconds() throws Exception {
        Socket client = open();
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_CONNECT, DEVICE));
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_SEND_DATA, "abc"));
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_SEND_DATA, "defg"));
        // The echoes come back in the order they were sent.
        assertArrayEquals("abc".getBytes(), ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        assertArrayEquals("defg".getBytes(), ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        long start = System.currentTimeMillis();
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        // With the queue empty, ERROR arrives only after about five seconds.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_DISCONNECT, "x"));
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_SEND_DATA, "abc"));
        bye(client);
    }

    @Test
    public void disconnectEndsTheLinkAndAReconnectWorks() throws Exception {
        Socket client = open();
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_CONNECT, DEVICE));
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_SEND_DATA, "lost"));
        // The pause lets the echo of "lost" arrive before the disconnect.
        Thread.sleep(500);
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_DISCONNECT, "x"));
        long start = System.currentTimeMillis();
        // The pending echo is not returned after disconnect, and ERROR comes well before the
        // five-second wait.
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        assertTrue(System.currentTimeMillis() - start < 4000);

        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_CONNECT, DEVICE));
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_SEND_DATA, "again"));
        assertArrayEquals("again".getBytes(), ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        assertArrayEquals(ACK, ask(client, InpulseSocketCommands.BT_DISCONNECT, "x"));
        bye(client);
    }

    @Test
    public void connectToAnAbsentDeviceGetsTheError() throws Exception {
        Socket client = open();
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_CONNECT, "00AA00AA00AA"));
        assertArrayEquals(ERROR, ask(client, InpulseSocketCommands.BT_GET_RESPONSE, "x"));
        bye(client);
    }
}
