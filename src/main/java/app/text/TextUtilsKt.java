package app.text;

import arguments.ArgumentErrors;

import kotlin.ranges.IntProgression;

import support.StringConcat;

public abstract class TextUtilsKt extends TextUtilsBase {
    /**
     * Case-sensitive search from the start of str.
     */
    public static boolean contains(String str, String str2) {
        if (indexOf2(str, str2, 0, false) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A null first argument gives false, even when the second is also null.
     */
    public static boolean equalsIgnoreCase(String str, String str2) {
        if (str == null) {
            return false;
        }
        return str.equalsIgnoreCase(str2);
    }

    /**
     * Returns the first start at or after index where str matches, or -1. A negative index is
     * treated as 0.
     */
    public static final int indexOf2(CharSequence charSequence, String str, int index, boolean ignoreCase) {
        // A case-sensitive search in a plain String goes to String.indexOf.
        if (!ignoreCase && (charSequence instanceof String)) {
            return ((String) charSequence).indexOf(str, index);
        }
        int length = charSequence.length();
        if (index < 0) {
            index = 0;
        }
        int length2 = charSequence.length();
        if (length > length2) {
            length = length2;
        }
        IntProgression range = IntProgression.Companion.fromClosedRange(index, length, 1);
        boolean isString = charSequence instanceof String;
        int last = range.getLast();
        // Tries every start up to last; regionMatches returns false wherever str would run past
        // the end.
        if (isString && str != null) {
            if (index <= last) {
                while (true) {
                    int otherLength = str.length();
                    boolean regionMatches;
                    if (!ignoreCase) {
                        regionMatches = str.regionMatches(0, (String) charSequence, index, otherLength);
                    } else {
                        regionMatches = str.regionMatches(ignoreCase, 0, (String) charSequence, index, otherLength);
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
                    int otherLength = str.length();
                    // Skips starts where str would not fit before the end of charSequence.
                    if (index >= 0 && str.length() - otherLength >= 0 && index <= charSequence.length() - otherLength) {
                        int offset = 0;
                        while (true) {
                            // An empty str matches at the first start tried.
                            if (offset >= otherLength) {
                                return index;
                            }
                            char charAt = str.charAt(offset);
                            char charAt2 = charSequence.charAt(index + offset);
                            boolean same;
                            if (charAt != charAt2) {
                                if (ignoreCase) {
                                    char upper = Character.toUpperCase(charAt);
                                    char upper2 = Character.toUpperCase(charAt2);
                                    // Also comparing the lower-case forms catches characters whose
                                    // upper-case forms differ but that still count as equal when
                                    // case is ignored.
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

    public static boolean isBlank(CharSequence charSequence) {
        if (charSequence.length() != 0) {
            int length = charSequence.length();
            int i = 0;
            while (true) {
                if (i >= length) {
                    return true;
                }
                char charAt = charSequence.charAt(i);
                // isSpaceChar also catches no-break spaces, which isWhitespace does not.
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
     * Pads str on the right with spaces up to length. A longer str is returned unchanged, not cut.
     * For example, padEnd(5, "ab") gives "ab   ".
     */
    public static String padEnd(int length, String str) {
        CharSequence charSequence;
        if (length >= 0) {
            if (length <= str.length()) {
                charSequence = str.subSequence(0, str.length());
            } else {
                StringBuilder sb = new StringBuilder(length);
                sb.append((CharSequence) str);
                int padding = length - str.length();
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
        // Negative lengths are rejected.
        ArgumentErrors.illegalArgument(StringConcat.join(length, "Desired length ", " is less than zero."));
        return null;
    }

    public static boolean startsWith(String str, String str2, boolean ignoreCase) {
        boolean regionMatches;
        if (!ignoreCase) {
            return str.startsWith(str2);
        }
        // With ignoreCase, a prefix longer than str never matches.
        int length = str2.length();
        if (!ignoreCase) {
            regionMatches = str.regionMatches(0, str2, 0, length);
        } else {
            regionMatches = str.regionMatches(ignoreCase, 0, str2, 0, length);
        }
        return regionMatches;
    }

    /**
     * Returns the part after the first occurrence of str2, or all of str if str2 is absent. For
     * example, "k=v=x" with "=" gives "v=x".
     */
    public static String substringAfter(String str, String str2) {
        int index = indexOf2(str, str2, 0, false);
        if (index == -1) {
            return str;
        }
        String substring = str.substring(str2.length() + index, str.length());
        return substring;
    }

    /**
     * First moves start past the leading blanks, then moves end back over the trailing ones. For "
     * ab " this gives start 2 and end 3, so "ab". All-blank input leaves start past end and gives
     * an empty sequence.
     */
    public static CharSequence trim(String str) {
        int end = str.length() - 1;
        int start = 0;
        boolean startFound = false;
        while (start <= end) {
            char charAt = str.charAt(!startFound ? start : end);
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
        return str.subSequence(start, end + 1);
    }

    /**
     * Drops leading characters that appear in chars. If every character does, the result is "".
     * With no chars, str is returned whole.
     */
    public static String trimStart(String str, char... chars) {
        CharSequence charSequence = str;
        int i = 0;
        while (true) {
            if (i >= str.length()) {
                charSequence = "";
                break;
            }
            char charAt = str.charAt(i);
            boolean found = false;
            for (char c : chars) {
                if (charAt == c) {
                    found = true;
                }
            }
            if (!found) {
                charSequence = str.subSequence(i, str.length());
                break;
            }
            i++;
        }
        return charSequence.toString();
    }
}
