/*
 * Reads unsigned little-endian 16-, 32- and 64-bit numbers from a byte array at an offset. Masks
 * keep byte signs from spreading into higher bits.
 */
package org.tornenex.sv.util.zip;

/**
 * Decoding of the little-endian numbers of the zip format.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static int decodeShort(byte[] buffer, int offset) {
        // For example, bytes 0x34 then 0x12 decode to 0x1234.
        return (buffer[offset] & 0xFF) | ((buffer[offset+1] & 0xFF) << 8);
    }

    public static int decodeInt(byte[] buffer, int offset) {
        // Values with the top bit set come out as negative ints.
        return decodeShort(buffer, offset) | (decodeShort(buffer, offset+2) << 16);
    }

    public static long decodeLong(byte[] buffer, int offset) {
        // The low word is masked to unsigned so its sign cannot fill the high 32 bits.
        return (decodeInt(buffer, offset) & 0xFFFFFFFFL) | ((long) decodeInt(buffer, offset+4) << 32);
    }
}
