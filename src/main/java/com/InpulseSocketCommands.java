package com;

/**
 * Command codes that the client sends as the 4-byte little-endian header before each payload.
 */
public class InpulseSocketCommands {
    // talk
    public static final int BT_SEND_DATA    = 0x00;
    public static final int BT_GET_RESPONSE = 0x01;

    // lifecycle
    public static final int BT_CONNECT      = 0x20;
    public static final int BT_DISCONNECT   = 0x21;
    public static final int CLOSE_SOCKET    = 0x30;
}
