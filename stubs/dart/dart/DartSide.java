/*
 * A second answer to the same Reply overwrites the first here, while the Result that Flutter hands
 * a handler throws IllegalStateException once a reply has been submitted.
 */
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.talderen.muthokhata.MainActivity;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the Dart side of the app (stubs/): Robolectric starts MainActivity on the Flutter
 * stand-in host, and this sends it method calls as the Dart code would and reads the replies.
 * main(CHANNEL, METHOD, key=value...) sends one call and prints its reply; the value of "bytes"
 * goes as the UTF-8 of its text. The app's runtime permissions are granted, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {

    public static void main(String[] args) {
        // The sandbox loads this class anew, so the call reaches it as a property.
        System.setProperty("dart.call", String.join("\n", args));
        org.junit.runner.Result run = new JUnitCore().run(Request.method(DartSide.class, "start"));
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws PackageManager.NameNotFoundException {
        String[] args = System.getProperty("dart.call").split("\n");
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            arguments.put(pair[0], pair[0].equals("bytes") ? value.getBytes(StandardCharsets.UTF_8) : value);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The person at the device allows what the app's manifest asks for.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        System.out.println(await(send(activity, args[0], args[1], arguments), 15_000));
    }

    public static Reply send(FlutterFragmentActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The person at the device answers the permission request that the activity has open. */
    public static void answerPermissions(Activity activity, boolean allow) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main looper, where replies are posted, until the reply comes or the time is up. */
    public static Reply await(Reply reply, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (reply.kind == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return reply;
    }

    /** What the Dart side receives: success and value, error and code and message, or not implemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "not implemented";
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply";
            }
            switch (kind) {
                case "success":
                    return "success: " + value;
                case "error":
                    return "error: " + code + ": " + message;
                default:
                    return kind;
            }
        }
    }
}
