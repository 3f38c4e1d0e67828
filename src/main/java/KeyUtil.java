/**
 * Parses a hex key string: it XORs the value with a constant and subtracts it from Long.MAX_VALUE,
 * then takes the low four bits as a check nibble. The rest is kept only if times 777 mod 16 it
 * matches the nibble, otherwise 0 is returned. clearFlag and hasFlag work on bit 59.
 */
public class KeyUtil {

    private static final long SECRET_KEY = 0xB592E14C79D675A3L;

    public static String bytesToString(byte[] bytes) {
        String s = "";
        for (int i=0; i<bytes.length; i++) {
            s = s + (char)bytes[i];
        }
        return s;
    }

    public static long parseKey(String s) {
        long l = Long.MAX_VALUE - (Long.parseLong(s, 16) ^ SECRET_KEY);
        int  h = (int)l & 0xF;
        l = l >>> 4;

        if (l * 777 % 16 != h) {
            // hash check failed
            return 0;
        }

        return l;
    }

    public static long clearFlag(long l) {
        return l & 0xF7FFFFFFFFFFFFFFL;
    }

    public static boolean hasFlag(long l) {
        return (l & 0x0800000000000000L) != 0;
    }
}
