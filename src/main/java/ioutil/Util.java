package ioutil;

import java.nio.charset.Charset;

public final class Util {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static long reverseBytesLong(long v) {
        // Swaps all eight bytes by masking each one and shifting it to its mirrored position;
        // unsigned shifts keep the sign bit from smearing, e.g. 0x0102030405060708 becomes
        // 0x0807060504030201.
        return (v & 255) << 56 | ((-72057594037927936L & v) >>> 56) | ((71776119061217280L & v) >>> 40) | ((280375465082880L & v) >>> 24) | ((1095216660480L & v) >>> 8) | ((4278190080L & v) << 8) | ((16711680 & v) << 24) | ((65280 & v) << 40);
    }

    public static short reverseBytesShort(short s) {
        // Masking to 16 bits first stops sign extension, so 0x80FF becomes 0xFF80 rather than
        // picking up high one-bits.
        int i = s & 65535;
        return (short) (((i & 255) << 8) | ((65280 & i) >>> 8));
    }

    public static int reverseBytesInt(int i) {
        return ((i & 255) << 24) | ((-16777216 & i) >>> 24) | ((16711680 & i) >>> 8) | ((65280 & i) << 8);
    }

    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing the two values catches either being negative in one test; comparing size minus
        // offset against count avoids the overflow that offset plus count could cause.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    public static void sneakyThrow(Throwable th) {
        Util.sneakyRethrow(th);
    }

    // Throws a checked exception without declaring it by erasing the type parameter.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyRethrow(Throwable th) throws T {
        throw (T) th;
    }

    public static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // Does not check bounds itself; callers must ensure both ranges fit, or an index exception
        // escapes.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
