/*
 * Validates the MAC and id strings, turns each into raw bytes and lays them, with two single
 * bytes, into a 16-byte buffer that is read back as a UUID. The three public methods differ only
 * in what they pass for byte 8, byte 9 and the app MAC.
 */
package sdk.core.scale.advertise;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Packs the data a scale reads from the advertised service UUID into its 16 bytes. Every method
 * returns null when a MAC is not six colon-separated hex bytes or an id is not four hex digits.
 */
public class AdvertiseUuidUtils {
    private static final String MAC_PATTERN = "([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}";
    private static final String ID_PATTERN = "[0-9A-Fa-f]{4}";

    /**
     * Bytes 0-5 scale MAC, 6-7 userId, 8 gender, 9-15 zero.
     */
    public static UUID buildUuid(String mac, String userId, int gender) {
        // Passing an all-zero MAC as the app MAC fills bytes 10-15 with zeros while still passing
        // validation.
        return build(mac, userId, gender, 0, "00:00:00:00:00:00");
    }

    /**
     * Bytes 0-5 scale MAC, 6-7 modelId, 8 sex with 0x10 for numId and 0x20 for showFat, 9 mode,
     * 10-15 app MAC.
     */
    public static UUID buildQs1Uuid(String mac, String appMac, String modelId, int sex, boolean numId, boolean showFat, int mode) {
        // Example: sex 1 with numId and showFat gives 0x01 | 0x10 | 0x20 = 0x31, so with mode 2,
        // bytes 8-9 are 31 02.
        return build(mac, modelId, sex | (numId ? 0x10 : 0) | (showFat ? 0x20 : 0), mode, appMac);
    }

    /**
     * Bytes 0-5 scale MAC, 6-7 userId, 8 gender, 9 zero, 10-15 app MAC.
     */
    public static UUID buildFoodietUuid(String mac, String appMac, String userId, int gender) {
        return build(mac, userId, gender, 0, appMac);
    }

    private static UUID build(String mac, String id, int byte8, int byte9, String appMac) {
        byte[] scaleMac = toBytes(mac, MAC_PATTERN);
        byte[] idBytes = toBytes(id, ID_PATTERN);
        byte[] appMacBytes = toBytes(appMac, MAC_PATTERN);
        if (scaleMac == null || idBytes == null || appMacBytes == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // 6 + 2 + 1 + 1 + 6 bytes fill the buffer exactly. The casts keep only the low 8 bits of
        // byte8 and byte9.
        buffer.put(scaleMac).put(idBytes).put((byte) byte8).put((byte) byte9).put(appMacBytes);
        buffer.flip();
        // ByteBuffer reads big-endian, so byte 0 leads the UUID string: scale MAC
        // AA:BB:CC:DD:EE:01 gives a UUID starting "aabbccdd-ee01".
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private static byte[] toBytes(String text, String pattern) {
        // matches needs the whole string to fit, so a five-part MAC or "0A0G" is rejected.
        if (text == null || !text.matches(pattern)) {
            return null;
        }
        String hex = text.replace(":", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
