/*
 * Exercises the activity's method channel under Robolectric. Each test sends a call as the Dart
 * side would, then checks the reply's kind, value or error code and the intents the activity
 * started. Shadows set what the device reports, such as the installer, install permission, granted
 * permissions and an installed speech recognizer service, and they deliver results to started
 * activities. JUnit builds a new instance for each test, so every test gets a freshly set-up
 * activity.
 */
package com.talderen.muthokhata

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.FrameLayout
import android.window.SplashScreenView
import androidx.core.content.FileProvider
import dart.DartSide
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DeviceBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through creation and resume until it is visible, so it can take
     * channel calls at once.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /** FileProvider keeps its roots for the process; each test here has a cache directory of its own. */
    @Before
    fun forgetTheLastTestsCacheDirectory() {
        // Uses reflection because the map is a private static field. Clearing it means roots are
        // built again from this test's directories.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private fun send(method: String, vararg args: Pair<String, Any>) =
        DartSide.send(activity, "com.example.mutho_khata/device_bridge", method, mapOf(*args))

    /**
     * Adds to send a wait of up to 5_000 ms for the reply. send alone lets a test answer a
     * permission request or a started activity first.
     */
    private fun call(method: String, vararg args: Pair<String, Any>) = DartSide.await(send(method, *args), 5_000)

    /** A speech recognizer service on the device, and the microphone allowed. */
    private fun offerARecognizer() {
        // Grants the microphone, and registers a service under the RecognitionService interface so
        // the package manager finds a recognizer.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val recognizer = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The activity that the app started for a result answers. */
    private fun answerTheStartedActivity(resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)

    /** The person backs out of the activity that method starts: the reply is null. */
    private fun assertBackingOutAnswersNull(method: String) {
        val reply = send(method)
        // A cancelled result with no data must still be a success, with a null value rather than
        // an error.
        answerTheStartedActivity(RESULT_CANCELED, null)
        assertEquals("success", reply.kind)
        assertNull(reply.value)
    }

    @Test
    fun deviceVersionAndInstallSource() {
        // Sets the name the user gave the device, stored in global settings under device_name.
        Settings.Global.putString(app.contentResolver, "device_name", "Shop phone")
        val info = call("getDeviceInfo").value as Map<*, *>
        assertEquals("Shop phone", info["userDeviceName"])
        // Expects the SDK level and release string of the platform this run emulates.
        assertEquals(35, info["sdkInt"])
        assertEquals("15", info["androidVersion"])

        val packages = shadowOf(app.packageManager)
        // Sets the version code on the package info the app reads, so the reply carries 42.
        packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = 42
        assertEquals(42, call("getAppVersionCode").value)

        // With no installer recorded, the reply holds an empty name rather than null. Recording
        // the Play Store's installer package turns isPlayStore true.
        assertEquals(mapOf("installerPackage" to "", "isPlayStore" to false), call("getInstallSource").value)
        packages.setInstallSourceInfo(app.packageName, null, "com.android.vending")
        assertEquals(mapOf("installerPackage" to "com.android.vending", "isPlayStore" to true), call("getInstallSource").value)

        // Follows the package manager's permission to request installs, which is false until the
        // test sets it.
        assertEquals(false, call("canInstallPackages").value)
        packages.setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallPackages").value)
    }

    @Test
    fun shareTextStartsAChooser() {
        // Answers true once a chooser is started; the chooser wraps an ACTION_SEND intent that
        // carries the text.
        assertEquals(true, call("shareText", "text" to "Total 120", "title" to "Bill").value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Total 120", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun installApkOnlyFromTheCacheAndInstallSettings() {
        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        // A file in the cache directory is shared through the app's FileProvider as a content URI
        // under cache/, typed as a package archive.
        assertEquals(true, call("installApk", "path" to apk.path).value)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.talderen.muthokhata.fileprovider/cache/update.apk", install.data.toString())

        val outside = File(app.filesDir, "update.apk").apply { writeText("apk") }
        // A file of the same name outside the cache is refused with INSTALL_ERROR.
        assertEquals("INSTALL_ERROR", call("installApk", "path" to outside.path).code)

        // Opens the unknown-sources settings screen for this package, addressed by a package: URI.
        assertEquals(true, call("openInstallPermissionSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.talderen.muthokhata", settings.data.toString())
    }

    @Test
    fun cameraAsksForThePermissionThenAnswersThePhotosPath() {
        // Without the camera permission the call requests it first; denying the request answers
        // PERMISSION_DENIED.
        val denied = send("openCamera")
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        DartSide.answerPermissions(activity, false)
        assertEquals("PERMISSION_DENIED", denied.code)

        // A new openCamera while one is still pending answers the earlier call with CANCELLED.
        val superseded = send("openCamera")
        DartSide.answerPermissions(activity, true)
        // Takes the capture intent started for the earlier call off the list, so the next one read
        // belongs to the photo call.
        shadowOf(activity).nextStartedActivityForResult
        val photo = send("openCamera")
        assertEquals("CANCELLED", superseded.code)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.talderen.muthokhata.fileprovider", output.authority)
        // The camera app writes the photo behind the URI, a file in the cache.
        File(app.cacheDir, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // An OK result with no data means the file was written, and the reply is the path of that
        // file, holding the three bytes.
        shadowOf(activity).receiveResult(capture, RESULT_OK, null)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(photo.value as String).readBytes())

        // A camera app that writes no file answers with a thumbnail, which is saved in its place.
        val thumbnail = send("openCamera")
        val thumbnailBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        answerTheStartedActivity(RESULT_OK, Intent().putExtra("data", thumbnailBitmap))
        // Only the file's length is checked, not its bytes.
        assertTrue(File(thumbnail.value as String).length() > 0)

        // Backing out of the camera answers null, not an error.
        assertBackingOutAnswersNull("openCamera")
    }

    @Test
    fun galleryCopiesThePickedImageIntoTheCache() {
        val picked = File(app.filesDir, "picked.jpg").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        val reply = send("openGallery")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // Uses the system photo picker action. The picked file is copied, and the reply is the
        // copy, placed directly in the cache with the same bytes.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val copy = File(reply.value as String)
        assertEquals(app.cacheDir, copy.parentFile)
        assertArrayEquals(byteArrayOf(4, 5, 6), copy.readBytes())

        assertBackingOutAnswersNull("openGallery")
    }

    @Test
    fun voiceInputAnswersTheFirstTextAndEmptyOnErrorOrStop() {
        offerARecognizer()

        val heard = send("startVoiceInput")
        // Two candidate texts are offered, and only the first becomes the answer.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("দুই কেজি চাল", "দুই কেজি")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        assertEquals("দুই কেজি চাল", DartSide.await(heard, 1_000).value)

        val failed = send("startVoiceInput")
        // A no-match error answers an empty string rather than an error reply.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("", DartSide.await(failed, 1_000).value)

        val stopped = send("startVoiceInput")
        // Stopping answers true itself, and ends the pending listen with an empty string.
        assertEquals(true, call("stopVoiceInput").value)
        assertEquals("", DartSide.await(stopped, 1_000).value)
        // An unknown method gets the not-implemented reply.
        assertEquals("not implemented", call("nosuch").kind)
    }

    @Test
    fun activityGoesEdgeToEdgeRemovesTheSplashAndStopsListeningOnDestroy() {
        // With decorFitsSystemWindows false, the window draws behind the system bars.
        assertFalse(activity.window.decorFitsSystemWindows())
        val splash = SplashScreenView(activity)
        // Gives the splash a parent layout before the exit listener runs; the listener must leave
        // it GONE.
        FrameLayout(activity).addView(splash)
        SplashExitListener().onSplashScreenExit(splash)
        assertEquals(View.GONE, splash.visibility)

        offerARecognizer()
        send("startVoiceInput")
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        controller.destroy()
        // Destroying the activity must also destroy the recognizer it was listening with.
        assertTrue(shadowOf(listening).isDestroyed)
    }
}
