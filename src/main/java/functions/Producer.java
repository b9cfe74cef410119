package functions;

/** Makes a value when it is asked for. */
public interface Producer {
    Object produce();
}
