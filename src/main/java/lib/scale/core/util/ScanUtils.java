/*
 * Finds the scale's data block inside a raw advertisement and reads single fields from it. Every
 * reader after getScaleData assumes a block of at least 9 bytes, which getScaleData guarantees.
 */
package lib.scale.core.util;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.Arrays;

/**
 * Reads the scale advertisement: the manufacturer-specific data (AD type 0xFF) of the scan
 * record, after its 2-byte company id, holds
 * 0 device type, 1-2 model id, 3 scale version, 4 flags, 5-6 weight times 100 and 7-8
 * resistance, both unsigned little-endian.
 */
public class ScanUtils {
    /**
     * Bits of data byte 4. A packet may carry several at once, and hasFlag tests one mask.
     */
    public static final int FLAG_STEADY = 0x01;
    public static final int FLAG_PEEL = 0x02;
    public static final int FLAG_NEGATIVE = 0x04;
    public static final int FLAG_OVERLOAD = 0x08;
    public static final int FLAG_STORED = 0x10;
    public static final int FLAG_CONFIRMED = 0x20;
    public static final int FLAG_SCALE_OFF = 0x40;

    /**
     * The scale data of a scan record, or null when it has no manufacturer-specific data or
     * fewer than 9 bytes after the company id.
     */
    public static byte[] getScaleData(byte[] scanRecord) {
        int i = 0;
        // Walks AD structures made of a length byte, a type byte and a payload. A zero length ends
        // the walk, as does a length byte with no type byte after it.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF) {
                // End is clamped to the array, so a declared length running past the record is cut
                // short. Example: a length of 12 at i = 0 gives end 13 and copies bytes 4 to 12,
                // which is 9 bytes; a length of 11 gives 8 bytes and null.
                int end = Math.min(i + 1 + length, scanRecord.length);
                return end - (i + 4) >= 9 ? Arrays.copyOfRange(scanRecord, i + 4, end) : null;
            }
            i += length + 1;
        }
        return null;
    }

    public static int getDeviceType(ScanResult scanResult) {
        byte[] data = getScaleData(scanResult.getScanRecord().getBytes());
        // 0 when the record has no scale data. The scan record itself must not be null.
        return data == null ? 0 : data[0] & 0xFF;
    }

    /**
     * The model id as four hex digits, bytes 1 and 2 in that order.
     */
    public static String getModelId(ScanResult scanResult) {
        byte[] data = getScaleData(scanResult.getScanRecord().getBytes());
        // %02X formats a negative byte as its unsigned value, so bytes 0x01 and 0x2A give "012A"
        // and byte 0xAB gives "AB".
        return data == null ? null : String.format("%02X%02X", data[1], data[2]);
    }

    public static boolean hasFlag(byte[] data, int flag) {
        return (data[4] & flag) != 0;
    }

    public static int getScaleVersion(byte[] data) {
        return data[3] & 0xFF;
    }

    public static double getWeight(byte[] data) {
        // Example: bytes 0x6E and 0x14 give 0x146E = 5230, so the weight is 52.3.
        return ((data[5] & 0xFF) | (data[6] & 0xFF) << 8) / 100.0;
    }

    public static double getResistance(byte[] data) {
        // Not scaled: bytes 0x20 and 0x03 give 800.
        return (data[7] & 0xFF) | (data[8] & 0xFF) << 8;
    }
}
