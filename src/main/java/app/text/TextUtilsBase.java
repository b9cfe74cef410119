package app.text;

/** Base of the text helpers. */
public abstract class TextUtilsBase {
}
