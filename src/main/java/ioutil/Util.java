/*
 * Static helpers that reverse the byte order of long, short and int values, check an offset and
 * count against a size, compare byte ranges of two arrays, and throw checked exceptions without
 * declaring them.
 */
package ioutil;

import java.nio.charset.Charset;

public final class Util {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static long reverseBytesLong(long v) {
        // Each byte is masked and shifted to its mirrored position, so 0x0102030405060708L becomes
        // 0x0807060504030201L. Right shifts are unsigned, so the top byte brings in no sign bits.
        return (v & 0xffL) << 56 | ((0xff00000000000000L & v) >>> 56) | ((0x00ff000000000000L & v) >>> 40) | ((0x0000ff0000000000L & v) >>> 24) | ((0x000000ff00000000L & v) >>> 8) | ((0x00000000ff000000L & v) << 8) | ((0x0000000000ff0000L & v) << 24) | ((0x000000000000ff00L & v) << 40);
    }

    public static short reverseBytesShort(short s) {
        // Masking with 0xffff drops the sign extension that a negative short would carry into the
        // int.
        int i = s & 0xffff;
        return (short) (((i & 0xff) << 8) | ((0xff00 & i) >>> 8));
    }

    public static int reverseBytesInt(int i) {
        return ((i & 0xff) << 24) | ((0xff000000 & i) >>> 24) | ((0x00ff0000 & i) >>> 8) | ((0x0000ff00 & i) << 8);
    }

    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // A negative offset or count sets the sign bit of the OR. Subtracting instead of adding
        // avoids overflow: size=10, offset=4, byteCount=7 gives 6 < 7 and throws.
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
        // Indices are not checked first, so a range past either array end throws
        // ArrayIndexOutOfBoundsException, and byteCount 0 returns true.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
