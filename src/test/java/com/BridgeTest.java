package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bridge as com.main starts it, on the emulated stack. */
public class BridgeTest {
    private static final byte [] ERROR = { (byte) 0xAB, (byte) 0xCD };

    private static String startup;

    @BeforeClass
    public static void startBridge() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.main(new String [0]);
        } finally {
            System.setOut(out);
        }
        startup = printed.toString();
    }

    private static Socket open() throws Exception {
        Socket client = null;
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
        client.setSoTimeout(15000);
        return client;
    }

    private static byte [] ask(Socket client, int command, String payload) throws Exception {
        client.getOutputStream().write(ByteBuffer.allocate(4 + payload.length()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).put(payload.getBytes()).array());
        byte [] answer = new byte [300];
        int length = client.getInputStream().read(answer);
        return Arrays.copyOf(answer, Math.max(length, 0));
    }

    private static void bye(Socket client) throws Exception {
        assertEquals(0, ask(client, InpulseSocketCommands.CLOSE_SOCKET, "x").length);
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
        Socket next = open();
        assertArrayEquals(ERROR, ask(next, 0x7F, "x"));
        bye(next);
    }

    @Test
    public void silentClientIsDroppedAfterTenSeconds() throws Exception {
        Socket silent = open();
        long start = System.currentTimeMillis();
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
}
