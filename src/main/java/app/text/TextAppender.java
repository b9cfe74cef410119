/*
 * Appends one element to a StringBuilder: through transform when one is given, otherwise as a
 * CharSequence (a null element appends "null"), as a single char, or as its toString text.
 */
package app.text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public abstract class TextAppender {
    public static void appendTo(StringBuilder sb, Object obj, Function1 transform) throws IOException {
        if (transform != null) {
            sb.append((CharSequence) transform.invoke(obj));
        } else if (obj != null ? obj instanceof CharSequence : true) {
            sb.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            sb.append(((Character) obj).charValue());
        } else {
            sb.append(obj.toString());
        }
    }
}
