/*
 * Kotlin-style string helpers over String and CharSequence. Searches go through indexOf2, which
 * hands case-sensitive String searches to String.indexOf and otherwise tries each start position,
 * either with regionMatches or with a char-by-char comparison; contains and substringAfter build
 * on it. isBlank and trim treat a char as blank when Character.isWhitespace or isSpaceChar accepts
 * it, so no-break spaces count as blank. A negative padEnd length is reported through
 * ArgumentErrors.
 */
package app.text;

import arguments.ArgumentErrors;

import kotlin.ranges.IntProgression;

import support.StringConcat;

public abstract class TextUtilsKt extends TextUtilsBase {
    /**
     * Case-sensitive search from the start of text.
     */
    public static boolean contains(String text, String other) {
        if (indexOf2(text, other, 0, false) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A null text never matches, even a null other, and String.equalsIgnoreCase also returns false
     * for a null other.
     */
    public static boolean equalsIgnoreCase(String text, String other) {
        if (text == null) {
            return false;
        }
        return text.equalsIgnoreCase(other);
    }

    /**
     * Returns the first start at or after index where other matches, or -1. A negative index is
     * treated as 0.
     */
    public static final int indexOf2(CharSequence text, String other, int index, boolean ignoreCase) {
        // Only case-sensitive String input takes this shortcut. Any other CharSequence, or
        // ignoreCase, falls through to the start-by-start loops below.
        if (!ignoreCase && (text instanceof String)) {
            return ((String) text).indexOf(other, index);
        }
        int length = text.length();
        if (index < 0) {
            index = 0;
        }
        int length2 = text.length();
        if (length > length2) {
            length = length2;
        }
        IntProgression range = IntProgression.Companion.fromClosedRange(index, length, 1);
        boolean isString = text instanceof String;
        // Starts run from index up to text.length() inclusive, so an empty other matches even at
        // the very end. An index past the end tries no start and gives -1.
        int last = range.getLast();
        // Tries every start up to last; regionMatches returns false wherever other would run
        // past the end.
        if (isString && other != null) {
            if (index <= last) {
                while (true) {
                    int otherLength = other.length();
                    boolean regionMatches;
                    if (!ignoreCase) {
                        regionMatches = other.regionMatches(0, (String) text, index, otherLength);
                    } else {
                        regionMatches = other.regionMatches(ignoreCase, 0, (String) text, index, otherLength);
                    }
                    if (regionMatches) {
                        return index;
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        } else {
            if (index <= last) {
                while (true) {
                    int otherLength = other.length();
                    // Skips starts where other would not fit before the end of text.
                    if (index >= 0 && other.length() - otherLength >= 0 && index <= text.length() - otherLength) {
                        int offset = 0;
                        while (true) {
                            // An empty other string matches at the first start tried.
                            if (offset >= otherLength) {
                                return index;
                            }
                            char charAt = other.charAt(offset);
                            char charAt2 = text.charAt(index + offset);
                            boolean same;
                            if (charAt != charAt2) {
                                // Two chars match ignoring case when their upper-case forms agree
                                // or, failing that, the lower-case forms of those upper-case forms
                                // agree; 'a' and 'A' both become 'A' and match.
                                if (ignoreCase) {
                                    char upper = Character.toUpperCase(charAt);
                                    char upper2 = Character.toUpperCase(charAt2);
                                    same = upper == upper2
                                            || Character.toLowerCase(upper) == Character.toLowerCase(upper2);
                                } else {
                                    same = false;
                                }
                            } else {
                                same = true;
                            }
                            if (!same) {
                                break;
                            }
                            offset++;
                        }
                    }
                    if (index == last) {
                        break;
                    }
                    index++;
                }
            }
        }
        return -1;
    }

    /**
     * Empty text is blank. Otherwise every char must be whitespace or a space separator, so text
     * made only of no-break spaces also counts as blank.
     */
    public static boolean isBlank(CharSequence text) {
        if (text.length() != 0) {
            int length = text.length();
            int i = 0;
            while (true) {
                if (i >= length) {
                    return true;
                }
                char charAt = text.charAt(i);
                if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                    return false;
                }
                i++;
            }
        } else {
            return true;
        }
    }

    /**
     * Pads text on the right with spaces up to length. A longer text is returned unchanged, not
     * cut. For example, padEnd(5, "ab") gives "ab   ".
     */
    public static String padEnd(int length, String text) {
        CharSequence charSequence;
        // A negative length does not build a string; it goes to ArgumentErrors.illegalArgument.
        if (length >= 0) {
            if (length <= text.length()) {
                charSequence = text.subSequence(0, text.length());
            } else {
                // Sized to length up front, since the padded result is exactly length chars long.
                StringBuilder sb = new StringBuilder(length);
                sb.append(text);
                int padding = length - text.length();
                int count = 1;
                if (1 <= padding) {
                    while (true) {
                        sb.append(' ');
                        if (count == padding) {
                            break;
                        }
                        count++;
                    }
                }
                charSequence = sb;
            }
            return charSequence.toString();
        }
        ArgumentErrors.illegalArgument(StringConcat.join(length, "Desired length ", " is less than zero."));
        return null;
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        boolean regionMatches;
        // Case-sensitive checks go straight to String.startsWith. Only the ignore-case path below
        // compares prefix.length() chars with regionMatches.
        if (!ignoreCase) {
            return text.startsWith(prefix);
        }
        // With ignoreCase, a prefix longer than text never matches.
        int length = prefix.length();
        if (!ignoreCase) {
            regionMatches = text.regionMatches(0, prefix, 0, length);
        } else {
            regionMatches = text.regionMatches(ignoreCase, 0, prefix, 0, length);
        }
        return regionMatches;
    }

    /**
     * Returns the part after the first occurrence of delimiter, or all of text if delimiter is
     * absent. For example, "k=v=x" with "=" gives "v=x".
     */
    public static String substringAfter(String text, String delimiter) {
        // Case-sensitive search from 0. An empty delimiter is found at 0, so the whole text comes
        // back.
        int index = indexOf2(text, delimiter, 0, false);
        if (index == -1) {
            return text;
        }
        return text.substring(delimiter.length() + index, text.length());
    }

    /**
     * Scans forward past leading whitespace, then scans back from the end until a non-whitespace
     * char. For "  ab " start becomes 2 and end 3, giving "ab". Text that is all whitespace ends
     * with start past end and gives an empty sequence. The result is a CharSequence, not a String.
     */
    public static CharSequence trim(String text) {
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            char charAt = text.charAt(!startFound ? start : end);
            if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                if (startFound) {
                    break;
                }
                startFound = true;
            } else if (!startFound) {
                start++;
            } else {
                end--;
            }
        }
        return text.subSequence(start, end + 1);
    }

    /**
     * Drops leading characters that appear in chars. If every character does, the result is "".
     * With no chars, text is returned whole.
     */
    public static String trimStart(String text, char... chars) {
        // Each char is checked against every entry of chars, and the first char not listed marks
        // where the kept suffix starts. With '-', "--x-" gives "x-".
        CharSequence charSequence = text;
        int i = 0;
        while (true) {
            if (i >= text.length()) {
                charSequence = "";
                break;
            }
            char charAt = text.charAt(i);
            boolean found = false;
            for (char c : chars) {
                if (charAt == c) {
                    found = true;
                }
            }
            if (!found) {
                charSequence = text.subSequence(i, text.length());
                break;
            }
            i++;
        }
        return charSequence.toString();
    }
}
