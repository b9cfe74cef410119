/*
 * Carries a method-channel result in one final field and adds no behaviour, so a later task can
 * reply on it.
 */
package channels;

import io.flutter.plugin.common.MethodChannel;

/** Holds a channel result for a task that answers it later. */
public final class ResultWrapper {
    public final MethodChannel.Result result;

    public ResultWrapper(MethodChannel.Result result) {
        this.result = result;
    }
}
