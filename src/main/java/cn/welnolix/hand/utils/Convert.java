/*
 * Converts between spaced hex text and bytes, the form the transports take payloads in and the
 * tests expect replies in.
 */
package cn.welnolix.hand.utils;

/**
 * 十六进制转换
 */

public class Convert {

    //"01 03 00 00" 转字节
    public static byte[] HexToByteArr(String hex) {
        // Spaces are dropped first; an odd trailing digit is ignored because the length is halved,
        // and non-hex text throws NumberFormatException.
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    //字节转 "01 03 00 00 "
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        // Negative bytes print unsigned, e.g. -1 gives "FF "; every byte ends with a space, and an
        // empty array gives an empty string.
        for (byte b : bytes) stringBuilder.append(String.format("%02X ", b));
        return stringBuilder.toString();
    }
}
