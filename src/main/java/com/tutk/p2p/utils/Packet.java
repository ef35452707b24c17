package com.tutk.p2p.utils;

/**
 * Little-endian packing helpers for IOCtrl payloads and frame info.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b, int offset) {
        // Reads b[offset..offset+3] low byte first. The masks stop sign extension, so bytes 01 00
        // 00 80 give 0x80000001.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** The first len bytes as hex, e.g. "00 01 ff" */
    public static String getHex(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        // Stops at the array end when len is longer. A len of 0 gives an empty string.
        for (int i = 0; i < len && i < b.length; i++) {
            sb.append(String.format("%02x ", b[i]));
        }
        return sb.toString().trim();
    }
}
