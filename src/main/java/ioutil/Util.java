package ioutil;

import java.nio.charset.Charset;

public final class Util {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static long reverseBytesLong(long j) {
        // Swaps all eight bytes by masking each one and shifting it to its mirrored position;
        // unsigned shifts keep the sign bit from smearing, e.g. 0x0102030405060708 becomes
        // 0x0807060504030201.
        return (j & 255) << 56 | ((-72057594037927936L & j) >>> 56) | ((71776119061217280L & j) >>> 40) | ((280375465082880L & j) >>> 24) | ((1095216660480L & j) >>> 8) | ((4278190080L & j) << 8) | ((16711680 & j) << 24) | ((65280 & j) << 40);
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

    public static void checkOffsetAndCount(long j, long j2, long j3) {
        // OR-ing the two values catches either being negative in one test; comparing size minus
        // offset against count avoids the overflow that offset plus count could cause.
        if ((j2 | j3) < 0 || j2 > j || j - j2 < j3) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s", new Object[]{Long.valueOf(j), Long.valueOf(j2), Long.valueOf(j3)}));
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

    public static boolean arrayRangeEquals(byte[] bArr, int i, byte[] bArr2, int i2, int i3) {
        // Does not check bounds itself; callers must ensure both ranges fit, or an index exception
        // escapes.
        for (int i4 = 0; i4 < i3; i4++) {
            if (bArr[i4 + i] != bArr2[i4 + i2]) {
                return false;
            }
        }
        return true;
    }
}
