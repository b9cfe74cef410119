/*
 * A static helper that always throws a NoSuchElementException with no message.
 */
package iteration;

import java.util.NoSuchElementException;

public final class IterationErrors {
    private IterationErrors() {
    }

    /** Thrown by next() past the last element. */
    public static void noSuchElement() {
        throw new NoSuchElementException();
    }
}
