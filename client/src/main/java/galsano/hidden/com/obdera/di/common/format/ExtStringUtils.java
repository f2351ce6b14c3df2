/*
 * Char-array helpers for URL keys: a bounded prefix test, in-place reversal of a range, and
 * reversal of the order of delimiter-separated tokens, which UrlNormalizer uses to turn host names
 * around, plus views over arrays without copying. Token reversal first reverses the whole range
 * and then reverses each token back, so both public reversal entry points end in reverseInPlace0.
 * The nested UnsafeString reads and writes String's private fields through sun.misc.Unsafe,
 * resolving their offsets once in a static initializer.
 */
package galsano.hidden.com.obdera.di.common.format;

import java.lang.reflect.Field;
import java.nio.CharBuffer;

import sun.misc.Unsafe;

public class ExtStringUtils {

    /**
     * Only the first prefixLength chars are compared; indices are not checked against array
     * lengths, so callers must keep both ranges inside their arrays.
     */
    public static boolean startsWith(char[] sourceChars, int sourceOffset, int sourceLength, char[] prefixChars, int prefixOffset, int prefixLength) {
        if (sourceLength < prefixLength) {
            return false;
        }

        if (prefixLength == 0) {
            return true;
        }

        final int maxPrefixOffset = prefixOffset + prefixLength;
        while (prefixOffset < maxPrefixOffset) {
            if (sourceChars[sourceOffset] != prefixChars[prefixOffset]) {
                return false;
            }
            sourceOffset++;
            prefixOffset++;
        }

        return true;
    }

    public static void reverseByDelimiterInPlace(char[] chars, int offset, int length, char c) {
        // Length 0 gives an end index before the start, which the helpers below treat as an empty
        // range.
        reverseByDelimiterInPlace0(chars, offset, offset + length - 1, c);
    }

    public static String reverseByDelimiter(String str, char c) {
        final char[] chars = str.toCharArray();
        reverseByDelimiterInPlace(chars, 0, chars.length, c);

        // chars is the private copy from toCharArray; hook copies it into the new String.
        return hook(chars);
    }

    public static void reverseInPlace(char[] chars, int offset, int length) {
        reverseInPlace0(chars, offset, offset + length - 1);
    }

    public static char[] hook(String s) {
        // Reads String's value field directly and casts it to char[]; no copy is made, so writes
        // to the returned array are visible through s.
        return UnsafeString.getChars(s);
    }

    public static String hook(char[] c) {
        return new String(c);
    }

    public static CharSequence charSequence(final char[] chars, final int offset, final int length) {
        // The view shares chars without copying, so later writes to the array show through; charAt
        // adds offset but does not check index against length.
        return new CharSequence() {
            @Override
            public int length() {
                return length;
            }

            @Override
            public char charAt(int index) {
                return chars[index + offset];
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return ExtStringUtils.charSequence(chars, offset + start, end - start);
            }

            @Override
            public String toString() {
                // Only toString copies the chars out of the shared array.
                return new String(chars, offset, length);
            }
        };
    }

    private static void reverseByDelimiterInPlace0(char[] chars, int startIncluding, int endIncluding, char c) {
        // Reversing the whole range puts the tokens in reverse order, each spelled backwards, and
        // the loop reverses each token again. Trace "a.bc.d": the whole range gives "d.cb.a", then
        // the tokens d, cb and a become d, bc and a, giving "d.bc.a".
        reverseInPlace0(chars, startIncluding, endIncluding);

        int startToken = startIncluding;

        while (startIncluding <= endIncluding) {
            if (chars[startIncluding] == c) {
                reverseInPlace0(chars, startToken, startIncluding - 1);
                startToken = startIncluding + 1;
            }

            startIncluding++;
        }

        // The last token has no trailing delimiter, so it is reversed after the loop;
        // startIncluding equals endIncluding + 1 here.
        reverseInPlace0(chars, startToken, startIncluding - 1);
    }

    private static void reverseInPlace0(char[] chars, int startIncluding, int endIncluding) {
        // Swaps from both ends inward and stops when the pointers meet or cross, so single-char
        // and empty ranges are left unchanged.
        while (startIncluding < endIncluding) {
            char c = chars[endIncluding];
            chars[endIncluding] = chars[startIncluding];
            chars[startIncluding] = c;

            startIncluding++;
            endIncluding--;
        }
    }

    private static class UnsafeString {
        private static final Unsafe unsafe;
        private static final long valueOffset;
        private static long offsetOffset;
        private static long countOffset;

        static {
            // Failing to reach theUnsafe or String.value rethrows as RuntimeException, which fails
            // class initialization; count and offset are optional and set to -1 when String lacks
            // them.
            try {
                Field field = Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                unsafe = (Unsafe) field.get(null);
                valueOffset = unsafe.objectFieldOffset(String.class.getDeclaredField("value"));
                Field declaredField;
                try {
                    declaredField = String.class.getDeclaredField("count");
                } catch (NoSuchFieldException e) {
                    declaredField = null;
                }
                if (declaredField != null) {
                    countOffset = unsafe.objectFieldOffset(declaredField);
                } else {
                    countOffset = -1;
                }
                try {
                    declaredField = String.class.getDeclaredField("offset");
                } catch (NoSuchFieldException e) {
                    declaredField = null;
                }
                if (declaredField != null) {
                    offsetOffset = unsafe.objectFieldOffset(declaredField);
                } else {
                    offsetOffset = -1;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static String buildUnsafe(char[] chars) {
            String mutable = new String();
            // Puts chars itself into the empty String's value field, so the String and the caller
            // share one array.
            unsafe.putObject(mutable, valueOffset, chars);
            if (countOffset != -1) {
                unsafe.putInt(mutable, countOffset, chars.length);
            }
            return mutable;
        }

        public static String buildUnsafe(char[] chars, int offset, int length) {
            String mutable = new String();
            unsafe.putObject(mutable, valueOffset, chars);
            // count and offset are written only when a count field exists; otherwise only the
            // array is set.
            if (countOffset != -1) {
                unsafe.putInt(mutable, countOffset, length);
                unsafe.putIntVolatile(mutable, offsetOffset, offset);
            }
            return mutable;
        }

        public static char[] getChars(String s) {
            return (char[]) unsafe.getObject(s, valueOffset);
        }

        public static int getOffset(String s) {
            // Reports 0 when String has no offset field.
            if (offsetOffset == -1) return 0;
            else return unsafe.getInt(s, offsetOffset);
        }

        public static CharBuffer getStringAsCharBuffer(String s) {
            // The buffer wraps the String's own array, so puts into it change the String.
            return CharBuffer.wrap(getChars(s));
        }
    }
}
