/*
 * Splits text into lines lazily as a Kotlin-style Iterator. hasNext finds the end of the line
 * starting at position and caches it, and next returns that slice and moves position past the line
 * break. A line ends at "\n", "\r" or "\r\n". Empty text yields one empty line, and a trailing
 * break yields a final empty line.
 */
package app.text;

import iteration.IterationErrors;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class LineIterator implements Iterator, KMappedMarker {

    public final String text;
    // Length of the line break after the current line, or -1 after the last line.
    public int breakLength;
    public int lineEnd;
    public int position;
    /**
     * 0 means the next line is not found yet, 1 that lineEnd and breakLength hold it, and 2 that
     * iteration is over. hasNext only scans in state 0, so calling it again does not advance.
     */
    public int state;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        int currentState = this.state;
        if (currentState != 0) {
            return currentState == 1;
        }
        int delimiterLength = 2;
        if (this.breakLength < 0) {
            this.state = 2;
            return false;
        }
        String str = this.text;
        int end = str.length();
        int index = this.position;
        int length = str.length();
        while (true) {
            if (index >= length) {
                delimiterLength = -1;
                break;
            }
            char charAt = str.charAt(index);
            if (charAt != '\n' && charAt != '\r') {
                index++;
                continue;
            }
            int following;
            // A '\r' followed by '\n' keeps the length of 2, and a lone '\r' or '\n' gives 1. For
            // "a\r\nb" the first line ends at 1 and the next one starts at 3.
            if (charAt != '\r' || (following = index + 1) >= str.length() || str.charAt(following) != '\n') {
                delimiterLength = 1;
            }
            end = index;
            break;
        }
        this.state = 1;
        this.breakLength = delimiterLength;
        this.lineEnd = end;
        return true;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = 0;
            int end = this.lineEnd;
            int start = this.position;
            this.position = this.breakLength + end;
            return this.text.subSequence(start, end).toString();
        }
        IterationErrors.noSuchElement();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
