/*
 * Converts between hex text and bytes in both directions, two hex digits per byte.
 */
package cn.torrelix.bluetooth;

/** Turns hex text into bytes and back. */
public class ByteTool {
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /** The bytes of a hex string such as "0A1b", or null when its length is odd or a character isn't a hex digit. */
    public static byte[] Hex2Bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Upper-casing lets lower-case digits match the table, and a character outside the
            // table gives −1.
            int high = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i)));
            int low = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0) {
                return null;
            }
            // For "0A", high 0 and low 10 give 0x0A; for "FF", 15 << 4 | 15 = 255, which is stored
            // as −1.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** Upper-case hex text of the bytes, two digits each, without separators. */
    public static String Bytes2Hex(byte[] bytes) {
        // A null array throws NullPointerException here.
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The byte is sign-extended, so −1 >> 4 is still −1; masking with 0xF leaves 15, and
            // the byte prints as "FF".
            hex.append(HEX_DIGITS.charAt(b >> 4 & 0xF)).append(HEX_DIGITS.charAt(b & 0xF));
        }
        return hex.toString();
    }
}
