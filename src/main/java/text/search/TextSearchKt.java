/*
 * String search helpers used by DelimiterSearch and the substring utilities. indexOfString is the
 * core search, with a String.indexOf fast path for case-sensitive String input and a manual index
 * walk built on the two region-match helpers otherwise. indexOfWithDefaults applies a bit mask of
 * defaulted arguments before delegating, and substringAfter and contains call it with fixed masks;
 * indexOfChar, substringAfterLast and isBlank work on their own.
 */
package text.search;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ranges.IndexProgression;
import ranges.IndexProgressionIterator;
import ranges.IndexRange;
import runtime.NullChecks;

public abstract class TextSearchKt extends TextSearchBase {

    /**
     * Compares text from its start against other at startIndex for length characters; ignoreCase
     * picks between the two String.regionMatches overloads.
     */
    public static final boolean regionMatches(String text, String other, int startIndex, int length, boolean ignoreCase) {
        NullChecks.checkParameter(text, "<this>");
        NullChecks.checkParameter(other, "other");
        return !ignoreCase ? text.regionMatches(0, other, startIndex, length) : text.regionMatches(ignoreCase, 0, other, startIndex, length);
    }

    /**
     * Checks that text's first length characters equal other's from otherOffset. Returns false
     * when the offset is negative, text is shorter than length, or the region would pass other's
     * end. Under ignoreCase a mismatch is forgiven when the characters agree after upper-casing or
     * after upper- then lower-casing, so 'a' and 'A' match.
     */
    public static final boolean regionMatchesAt(int otherOffset, int length, CharSequence other, String text, boolean ignoreCase) {
        NullChecks.checkParameter(text, "<this>");
        NullChecks.checkParameter(other, "other");
        if (otherOffset >= 0 && text.length() - length >= 0 && otherOffset <= other.length() - length) {
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                char otherChar = other.charAt(otherOffset + i);
                if (c != otherChar) {
                    if (ignoreCase) {
                        char upper = Character.toUpperCase(c);
                        char otherUpper = Character.toUpperCase(otherChar);
                        if (upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)) {
                            continue;
                        }
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String substringAfter(String text, String delimiter) {
        NullChecks.checkParameter(delimiter, "delimiter");
        // Mask 6 searches case-sensitively from 0; e.g. "key=value" with "=" finds index 3 and
        // returns "value", while a missing delimiter returns the whole text.
        int index = indexOfWithDefaults(0, 6, text, delimiter, false);
        if (index == -1) {
            return text;
        }
        String substring = text.substring(delimiter.length() + index, text.length());
        NullChecks.checkExpressionValue(substring, "substring(...)");
        return substring;
    }

    /**
     * Returns the part after the last '.'; "archive.tar.gz" gives "gz", and text with no dot,
     * including empty text, is returned whole.
     */
    public static String substringAfterLast(String text) {
        NullChecks.checkParameter(text, "<this>");
        NullChecks.checkParameter(text, "missingDelimiterValue");
        int lastIndexOf = text.lastIndexOf('.', lastIndex(text));
        if (lastIndexOf == -1) {
            return text;
        }
        String substring = text.substring(lastIndexOf + 1, text.length());
        NullChecks.checkExpressionValue(substring, "substring(...)");
        return substring;
    }

    public static boolean contains(String text, String other) {
        NullChecks.checkParameter(text, "<this>");
        // Mask 2 forces the search to start at 0, and matching stays case-sensitive.
        return indexOfWithDefaults(0, 2, text, other, false) >= 0;
    }

    public static final int lastIndex(CharSequence text) {
        NullChecks.checkParameter(text, "<this>");
        return text.length() - 1;
    }

    public static final int indexOfString(CharSequence text, String string, int startIndex, boolean ignoreCase) {
        int result;
        NullChecks.checkParameter(text, "<this>");
        NullChecks.checkParameter(string, "string");
        // Case-sensitive search in a String uses String.indexOf directly and skips the progression
        // below.
        if (!ignoreCase && (text instanceof String)) {
            return ((String) text).indexOf(string, startIndex);
        }
        IndexProgression indices = new IndexRange(startIndex < 0 ? 0 : startIndex, text.length(), 1);
        boolean isString = text instanceof String;
        int step = indices.step;
        int last = indices.last;
        int index = indices.first;
        if (isString && string != null) {
            // An empty progression, such as first past last with a positive step, returns -1
            // before any comparison.
            if ((step <= 0 || index > last) && (step >= 0 || last > index)) {
                return -1;
            }
            // Each index compares the whole search string against text at that position, stepping
            // until last, which is inclusive.
            while (!TextSearchKt.regionMatches(string, (String) text, index, string.length(), ignoreCase)) {
                if (index == last) {
                    return -1;
                }
                index += step;
            }
            return index;
        } else {
            if ((step <= 0 || index > last) && (step >= 0 || last > index)) {
                return -1;
            }
            while (true) {
                if (TextSearchKt.regionMatchesAt(index, string.length(), text, string, ignoreCase)) {
                    result = index;
                    break;
                }
                if (index == last) {
                    result = -1;
                    break;
                }
                index += step;
            }
            return result;
        }
    }

    /** Bit 2 of the mask resets the start index to 0, bit 4 turns off case-insensitive matching. */
    public static int indexOfWithDefaults(int startIndex, int defaultsMask, CharSequence text, String string, boolean ignoreCase) {
        if ((defaultsMask & 2) != 0) {
            startIndex = 0;
        }
        if ((defaultsMask & 4) != 0) {
            ignoreCase = false;
        }
        return indexOfString(text, string, startIndex, ignoreCase);
    }

    /**
     * Only mask bit 4 is honoured, and the search starts at 0. Case-sensitive searches use
     * String.indexOf; others scan every index and accept a character that matches directly or
     * after the same upper/lower folding as regionMatchesAt.
     */
    public static int indexOfChar(String text, char c, boolean ignoreCase, int defaultsMask) {
        if ((defaultsMask & 4) != 0) {
            ignoreCase = false;
        }
        if (!ignoreCase) {
            return text.indexOf(c, 0);
        }
        char[] chars = {c};
        if (ignoreCase) {
            int last = new IndexRange(0, lastIndex(text), 1).last;
            // When last is negative the loop never runs and -1 is returned.
            boolean hasNext = last >= 0;
            int index = hasNext ? 0 : last;
            while (hasNext) {
                int next;
                if (index == last) {
                    if (!hasNext) {
                        throw new NoSuchElementException();
                    }
                    hasNext = false;
                    next = index;
                } else {
                    next = index + 1;
                }
                char charAt = text.charAt(index);
                char wanted = chars[0];
                if (wanted == charAt) {
                    return index;
                }
                if (ignoreCase) {
                    char upper = Character.toUpperCase(wanted);
                    char otherUpper = Character.toUpperCase(charAt);
                    if (upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)) {
                        return index;
                    }
                }
                index = next;
            }
            return -1;
        }
        return text.indexOf(chars[0], 0);
    }

    /**
     * Empty text counts as blank; otherwise each character must be whitespace or a Unicode space
     * character, so a no-break space (U+00A0), which isWhitespace rejects but isSpaceChar accepts,
     * is blank too.
     */
    public static boolean isBlank(CharSequence text) {
        NullChecks.checkParameter(text, "<this>");
        if (text.length() != 0) {
            IndexProgression indices = new IndexRange(0, text.length() - 1, 1);
            if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                Iterator iterator = indices.iterator();
                while (((IndexProgressionIterator) iterator).hasMore) {
                    char c = text.charAt(((IndexProgressionIterator) iterator).nextIndex());
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
