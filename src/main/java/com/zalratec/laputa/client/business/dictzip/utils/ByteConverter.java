/*
 * Reads raw bytes as unsigned values: one byte as 0 to 255 or as hex, and four bytes from an
 * offset as a big-endian unsigned 32-bit number in a long.
 */
package com.zalratec.laputa.client.business.dictzip.utils;

public class ByteConverter {
    /**
     * 不改变符号的转变byte
     */
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * byte to hex
     */
    public static String byteToHex(byte b) {
        int i = b & 0xFF;
        // Gives no leading zero, so 0x0A becomes "a", not "0a".
        return Integer.toHexString(i);
    }


    /**
     * 转变4字节
     */
    public static long unsigned4BytesToInt(byte[] buf, int pos) {
        int firstByte = 0;
        int secondByte = 0;
        int thirdByte = 0;
        int fourthByte = 0;

        int index = pos;
        firstByte = (0x000000FF & ((int) buf[index]));
        secondByte = (0x000000FF & ((int) buf[index + 1]));
        thirdByte = (0x000000FF & ((int) buf[index + 2]));
        fourthByte = (0x000000FF & ((int) buf[index + 3]));
        index = index + 4;
        // The long mask stops the top bit from sign-extending, so bytes 80 00 00 01 give
        // 2147483649 rather than a negative value.
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte << 0)) & 0xFFFFFFFFL;
    }
}
