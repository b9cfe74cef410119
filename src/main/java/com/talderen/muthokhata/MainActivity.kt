/*
 * Connects two Flutter method channels to Android device features: receipt printing through the
 * system print dialog, Bluetooth RFCOMM sockets or USB bulk transfers, plus camera capture,
 * gallery picking, Bangla speech input, text sharing, device info and app-update calls.
 * configureFlutterEngine registers both channels, each with a call handler built around this
 * activity. Calls that must wait for an activity result or a runtime permission park their
 * MethodChannel.Result in a pending field; onActivityResult or onRequestPermissionsResult later
 * reads that field, clears it and answers it. A new request of the same kind answers any older
 * parked call first. Bluetooth and USB writes block, so they run on new threads and post their
 * answers back through mainHandler.
 */
package com.talderen.muthokhata

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.window.SplashScreenView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID

class MainActivity: FlutterFragmentActivity() {
    
    private val CHANNEL = "com.example.mutho_khata/device_bridge"
    
    /**
     * Request codes for startActivityForResult; onActivityResult tells camera, gallery and voice
     * results apart only by these values, so they must stay distinct.
     */
    private val REQ_CAMERA = 1001
    private val REQ_GALLERY = 1002
    private val REQ_VOICE = 1003
    
    /**
     * Permission request codes matched in onRequestPermissionsResult; they sit in their own range,
     * away from the activity request codes.
     */
    private val PERM_REQ_CAMERA = 2001
    private val PERM_REQ_AUDIO = 2002
    private val PERM_REQ_BLUETOOTH_CONNECT = 2003
    
    /**
     * Each pending result holds one Dart call that waits on an activity or permission callback;
     * the field is cleared before or right after the call is answered, so a later callback finds
     * nothing to answer twice.
     */
    private var pendingCameraResult: MethodChannel.Result? = null
    private var pendingGalleryResult: MethodChannel.Result? = null
    private var pendingVoiceResult: MethodChannel.Result? = null
    /**
     * Set only by getPairedDevices while the BLUETOOTH_CONNECT prompt is open.
     */
    private var pendingBtPrintersResult: MethodChannel.Result? = null
    /**
     * Absolute path of the file given to the camera as EXTRA_OUTPUT; onActivityResult reads it and
     * clears it.
     */
    private var currentCameraPhotoPath: String? = null
    /**
     * Non-null only while a headless recognition runs; stopVoiceInput uses this to tell whether a
     * recognizer call is still waiting.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Kept so cleanupSpeechRecognizer can remove the ten-second stop task from mainHandler before
     * it fires.
     */
    private var voiceWatchdogRunnable: Runnable? = null
    /** WebViews of system prints whose pages are loading; held so none is collected first. */
    private val loadingPrintWebViews = mutableSetOf<WebView>()
    /**
     * Worker threads post their result replies here so they run on the main looper; the voice
     * watchdog is also scheduled on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * The window draws edge to edge behind the system bars. On Android 12 and later, the splash
     * exit listener is installed before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener(SplashExitListener())
        }
        super.onCreate(savedInstanceState)
    }

    /** Flutter result এ success পাঠায়; result null বা exception হলে চুপচাপ উপেক্ষা করে */
    internal fun safeSuccess(result: MethodChannel.Result?, value: Any?) {
        try { result?.success(value) } catch (_: Exception) {}
    }

    /**
     * Counterpart of safeSuccess for error replies; details defaults to null, so most callers pass
     * only a code and a message.
     */
    private fun safeError(result: MethodChannel.Result?, code: String, message: String?, details: Any? = null) {
        try { result?.error(code, message, details) } catch (_: Exception) {}
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Printer Channel
        val printerChannel = "com.talderen.muthokhata/printer"
        // The second constructor argument is 0 for this printer channel and 1 for the device
        // bridge channel below; both channels share the engine's binary messenger.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, printerChannel)
            .setMethodCallHandler(MainActivityCallHandler(this, 0))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(MainActivityCallHandler(this, 1))
    }

    /**
     * Dispatches printer-channel methods. Missing arguments fall back to defaults, so a call
     * without paperSize prints as "58mm". The byte-printing branches hand their result to a worker
     * thread and return at once.
     */
    private fun handlePrinterCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "printSystemHtml" -> {
                val html = call.argument<String>("text") ?: ""
                val title = call.argument<String>("title") ?: "রসিদ"
                val paperSize = call.argument<String>("paperSize") ?: "58mm"
                
                // The job goes to mainHandler with all of its arguments and the result, so this
                // branch returns without answering; the posted task carries the reply.
                mainHandler.post(ActivityTaskRunnable(this, paperSize, html, result, title))
            }
            "getPairedDevices" -> {
                // Bonded-device access needs the BLUETOOTH_CONNECT runtime permission only on
                // Android 12 and later; older versions skip straight to the listing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Only one prompt result can be tracked, so an earlier waiting call gets an
                    // empty list before this call replaces it.
                    val prev = pendingBtPrintersResult
                    if (prev != null) {
                        this.safeSuccess(prev, emptyList<Map<String, String>>())
                        pendingBtPrintersResult = null
                    }
                    pendingBtPrintersResult = result
                    // onRequestPermissionsResult answers this call with the device list, or with
                    // an empty list on denial.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERM_REQ_BLUETOOTH_CONNECT)
                    return
                }
                this.safeSuccess(result, this.pairedBluetoothDevices())
            }
            "getUsbPrinters" -> {
                // Each UsbManager.deviceList entry becomes one map. "address" is the map key that
                // printUsbBytes later matches, and "id" joins the two ids, so vendorId 1155 and
                // productId 22304 give "1155:22304". Listing needs no USB permission.
                val devices = mutableListOf<Map<String, Any?>>()
                try {
                    (getSystemService(Context.USB_SERVICE) as? UsbManager)?.deviceList?.forEach { (key, dev) ->
                        devices.add(mapOf(
                            "name" to (dev.productName ?: dev.deviceName),
                            "address" to key,
                            "id" to "${dev.vendorId}:${dev.productId}",
                            "type" to "usb"
                        ))
                    }
                } catch (_: Exception) {}
                // If the loop throws partway, the call still answers with the entries added before
                // the failure.
                this.safeSuccess(result, devices)
            }
            "printBluetoothBytes" -> {
                // An empty address or missing bytes answers false, not an error.
                val address = call.argument<String>("address") ?: ""
                val bytes = call.argument<ByteArray>("bytes")
                if (address.isEmpty() || bytes == null) {
                    this.safeSuccess(result, false)
                    return
                }
                // Unlike getPairedDevices, this branch does not wait for the prompt. It starts the
                // request and answers BT_PERMISSION at once, so Dart must call again after the
                // user grants the permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERM_REQ_BLUETOOTH_CONNECT)
                    this.safeError(result, "BT_PERMISSION", "bluetooth permission")
                    return
                }
                // Connecting and writing block, so each print gets a fresh thread that receives
                // the address, activity, bytes and result.
                Thread(MainActivityTask(address, this, bytes, result)).start()
            }
            "printUsbBytes" -> {
                val address = call.argument<String>("address") ?: ""
                val bytes = call.argument<ByteArray>("bytes")
                val manager = getSystemService(Context.USB_SERVICE) as? UsbManager
                var target: UsbTarget? = null
                // The printer lookup runs only when both the manager and the bytes exist; an
                // exception during the lookup counts as no printer found.
                if (manager != null && bytes != null) {
                    target = try { findUsbPrinter(manager, address) } catch (_: Exception) { null }
                }
                // Any missing piece answers false rather than raising an error.
                if (manager == null || bytes == null || target == null) {
                    this.safeSuccess(result, false)
                    return
                }
                // Without USB permission, the system dialog is requested and the call ends with
                // USB_PERMISSION at once. If starting the request throws, the call answers false
                // instead.
                if (!manager.hasPermission(target.device)) {
                    try {
                        this.askUsbPermission(manager, target.device)
                        this.safeError(result, "USB_PERMISSION", "usb permission")
                    } catch (_: Exception) {
                        this.safeSuccess(result, false)
                    }
                    return
                }
                // Claiming the interface and the bulk transfers run on their own thread; the
                // manager, target, bytes and result go with it.
                Thread(ActivityTaskRunnable(manager, target, this, bytes, result)).start()
            }
            else -> result.notImplemented()
        }
    }
    
    /**
     * Dispatches device-bridge methods: camera, gallery, voice, share, device info and the updater
     * calls.
     */
    private fun handleNativeCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openCamera" -> {
                // A second openCamera while one is waiting ends the older call with CANCELLED, so
                // its Dart future still completes.
                val previous = pendingCameraResult
                if (previous != null) {
                    safeError(previous, "CANCELLED", "\u0986\u0997\u09c7\u09b0 \u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09df\u09c7\u099b\u09c7")
                    pendingCameraResult = null
                }
                // Without camera permission, the result is parked and onRequestPermissionsResult
                // calls launchCamera after a grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    pendingCameraResult = result
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERM_REQ_CAMERA)
                } else {
                    launchCamera(result)
                }
            }
            "openGallery" -> {
                // Same replacement rule as the camera branch; no runtime permission is checked
                // here, and launchGallery parks the result itself.
                val previous = pendingGalleryResult
                if (previous != null) {
                    safeError(previous, "CANCELLED", "\u0986\u0997\u09c7\u09b0 \u0997\u09cd\u09af\u09be\u09b2\u09be\u09b0\u09bf \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09df\u09c7\u099b\u09c7")
                    pendingGalleryResult = null
                }
                launchGallery(result)
            }
            "startVoiceInput" -> {
                // An older voice call is answered with "", the value used for cancellations and
                // recognizer errors, rather than with an error.
                val previous = pendingVoiceResult
                if (previous != null) {
                    safeSuccess(previous, "")
                    pendingVoiceResult = null
                }
                // Without RECORD_AUDIO, the result is parked until the permission answer arrives.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    pendingVoiceResult = result
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERM_REQ_AUDIO)
                } else {
                    startHeadlessSpeechRecognition(result)
                }
            }
            "stopVoiceInput" -> {
                // The cancelled recognizer calls back no more, so a headless call still waiting
                // is answered here with "", as for cancellations.
                if (speechRecognizer != null) {
                    safeSuccess(pendingVoiceResult, "")
                    pendingVoiceResult = null
                }
                // When no recognizer exists, a call from the intent fallback stays parked;
                // onActivityResult answers it. The stop call itself answers true whatever was
                // running.
                cleanupSpeechRecognizer()
                safeSuccess(result, true)
            }
            "shareText" -> {
                // The title serves as both the share subject and the chooser heading.
                val text = call.argument<String>("text") ?: ""
                val title = call.argument<String>("title") ?: "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8"
                try {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    val shareIntent = Intent.createChooser(sendIntent, title)
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(shareIntent)
                    // Success means only that the chooser was started, not that the user picked a
                    // target.
                    safeSuccess(result, true)
                } catch (e: Exception) {
                    safeError(result, "SHARE_ERROR", "\u09b6\u09c7\u09df\u09be\u09b0 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf: ${e.localizedMessage}")
                }
            }
            "getAppVersionCode" -> {
                // Version code, install source and install-permission status are answered here
                // directly; installApk and openInstallPermissionSettings are handed the result to
                // answer.
                safeSuccess(result, PlatformUpdater.INSTANCE.getAppVersionCode(this))
            }
            "getDeviceInfo" -> {
                // Reading DEVICE_NAME may throw; a failure, like an absent setting, ends up as ""
                // in the map.
                var deviceName: String? = null
                try {
                    deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                } catch (e: Exception) {}
                
                // Each string field falls back to "", so Dart receives strings rather than nulls;
                // sdkInt stays an Int.
                val infoMap = mapOf(
                    "manufacturer" to (Build.MANUFACTURER ?: ""),
                    "brand" to (Build.BRAND ?: ""),
                    "model" to (Build.MODEL ?: ""),
                    "userDeviceName" to (deviceName ?: ""),
                    "androidVersion" to (Build.VERSION.RELEASE ?: ""),
                    "sdkInt" to Build.VERSION.SDK_INT
                )
                safeSuccess(result, infoMap)
            }
            "installApk" -> {
                val path = call.argument<String>("path") ?: ""
                // A missing path argument is passed on as "".
                PlatformUpdater.INSTANCE.installApk(this, path, result)
            }
            "getInstallSource" -> {
                safeSuccess(result, PlatformUpdater.INSTANCE.getInstallSource(this))
            }
            "canInstallPackages" -> {
                safeSuccess(result, PlatformUpdater.INSTANCE.canInstallPackages(this))
            }
            "openInstallPermissionSettings" -> {
                PlatformUpdater.INSTANCE.openInstallPermissionSettings(this, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Never throws: a missing adapter, a disabled adapter, a missing permission or any exception
     * yields the list built so far, usually empty. It checks the permission again because it is
     * also called after the permission prompt.
     */
    private fun pairedBluetoothDevices(): List<Map<String, String>> {
        val devices = mutableListOf<Map<String, String>>()
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return devices
            if (!adapter.isEnabled) return devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                return devices
            }
            // One map per bonded device; a device with a null name is listed as "Thermal Printer".
            for (dev in adapter.bondedDevices) {
                devices.add(
                    mapOf(
                        "name" to (dev.name ?: "Thermal Printer"),
                        "address" to dev.address,
                        "type" to "bluetooth"
                    )
                )
            }
        } catch (_: Exception) {}
        return devices
    }

    /**
     * Bundles the device, the chosen interface and its OUT endpoint, which claimInterface and
     * bulkTransfer need together.
     */
    class UsbTarget(
        val device: UsbDevice,
        val iface: UsbInterface,
        val endpoint: UsbEndpoint
    )

    /** প্রিন্টার (class 7) বা vendor (255) ইন্টারফেস এবং তার OUT endpoint খুঁজে বের করে */
    private fun findUsbPrinter(manager: UsbManager, address: String?): UsbTarget? {
        for (entry in manager.deviceList) {
            val device = entry.value
            // A null or empty address accepts the first usable device. Otherwise a device must
            // match the address either by its map key or by its deviceName.
            if (address != null && address.isNotEmpty()) {
                if (entry.key != address && device.deviceName != address) continue
            }
            // If no printer-class or vendor-class interface exists, interface 0 is used. A device
            // with interfaces [HID, vendor-specific] picks the second one, and one with only [HID]
            // falls back to that HID interface. Devices without interfaces are skipped.
            val iface = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER || it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC }
                ?: (if (device.interfaceCount > 0) device.getInterface(0) else null)
                ?: continue
            // A device whose chosen interface has no OUT endpoint is skipped, and the search moves
            // on to the next device.
            val endpoint = (0 until iface.endpointCount).map { iface.getEndpoint(it) }
                .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            return UsbTarget(device, iface, endpoint)
        }
        return null
    }

    /** SPP UUID দিয়ে secure, insecure ও reflection — এই ক্রমে সকেট খুলে সংযোগের চেষ্টা করে */
    private fun openPrinterSocket(device: BluetoothDevice): BluetoothSocket {
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        var lastError: Exception? = null
        // BluetoothTask receives the device, the UUID and a selector of 0 or 1; the third factory
        // is a plain lambda.
        val factories = listOf(
            BluetoothTask(device, uuid, 0),
            BluetoothTask(device, uuid, 1),
            { reflectiveSocketFor(device) }
        )
        for (factory in factories) {
            var socket: BluetoothSocket? = null
            try {
                // A socket whose connect fails is closed before the next factory is tried, so no
                // half-open socket is left behind.
                socket = factory() as BluetoothSocket
                socket.connect()
                return socket
            } catch (e: Exception) {
                lastError = e
                if (socket != null) {
                    try { socket.close() } catch (_: Exception) {}
                }
                // Waits 250 ms after each failure, so three failed attempts add 750 ms on top of
                // the connect timeouts.
                Thread.sleep(250L)
            }
        }
        // The caller sees the last attempt's exception; the IOException is used only when no
        // exception was recorded.
        throw lastError ?: IOException("printer not reachable")
    }

    companion object {
        @JvmStatic
        fun handlePrinterCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handlePrinterCall(call, result)

        @JvmStatic
        fun handleNativeCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleNativeCall(call, result)

        /**
         * The exception's message becomes the error message, and details stays null.
         */
        @JvmStatic
        fun postErrorResult(activity: MainActivity, result: MethodChannel.Result, code: String, e: Exception) =
            activity.safeError(result, code, e.message)

        /**
         * Removes the splash view at once, with no exit animation.
         */
        @JvmStatic
        fun handleSplashExit(view: SplashScreenView) = view.remove()

        /** Bluetooth প্রিন্টারে 512 byte করে বাইট পাঠায়; ব্যর্থ হলে যে ধাপে ব্যর্থ হয়েছে সেটিই error code */
        @JvmStatic
        fun printBluetoothBlocking(address: String, activity: MainActivity, bytes: ByteArray, result: MethodChannel.Result) {
            // stage holds the error code for whatever fails next: BT_OFF when the adapter is
            // missing or disabled, BT_CONNECT until a socket opens, then BT_WRITE. A write failure
            // at offset 1024 is therefore reported as BT_WRITE.
            var stage = "BT_CONNECT"
            var socket: BluetoothSocket? = null
            try {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null || !adapter.isEnabled) {
                    stage = "BT_OFF"
                    throw IllegalStateException("bluetooth off")
                }
                // getRemoteDevice accepts only upper-case addresses, so "aa:bb:cc:dd:ee:ff"
                // becomes "AA:BB:CC:DD:EE:FF".
                val device = adapter.getRemoteDevice(address.uppercase(Locale.ROOT))
                // A running discovery slows RFCOMM connects, so it is cancelled first; a failure
                // to cancel is ignored.
                try { adapter.cancelDiscovery() } catch (_: Exception) {}
                val connected = activity.openPrinterSocket(device)
                socket = connected
                stage = "BT_WRITE"
                val out = connected.outputStream
                var offset = 0
                // Writes 512 bytes at a time, flushing and pausing 20 ms after each chunk. A
                // 1300-byte job becomes writes of 512, 512 and 276 bytes.
                while (offset < bytes.size) {
                    val len = minOf(512, bytes.size - offset)
                    out.write(bytes, offset, len)
                    out.flush()
                    offset += len
                    Thread.sleep(20L)
                }
                // The socket stays open for 800 ms after the last flush before it is closed and
                // success is posted.
                Thread.sleep(800L)
                try { connected.close() } catch (_: Exception) {}
                activity.mainHandler.post { activity.safeSuccess(result, true) }
            } catch (e: Exception) {
                // The socket is non-null only after a connect succeeded; a connect failure has
                // already been closed inside openPrinterSocket.
                if (socket != null) {
                    try { socket.close() } catch (_: Exception) {}
                }
                // The posted task carries the code from the moment of failure.
                activity.mainHandler.post(MainActivityTask(activity, result, stage, e, 0))
            }
        }

        /**
         * Secure RFCOMM socket looked up by service UUID; it needs an authenticated, encrypted
         * link.
         */
        @JvmStatic
        fun secureSocketFor(device: BluetoothDevice, uuid: UUID): BluetoothSocket =
            device.createRfcommSocketToServiceRecord(uuid)

        /**
         * Same UUID lookup without authentication or encryption of the link.
         */
        @JvmStatic
        fun insecureSocketFor(device: BluetoothDevice, uuid: UUID): BluetoothSocket =
            device.createInsecureRfcommSocketToServiceRecord(uuid)

        /**
         * Calls the non-public createRfcommSocket by reflection on channel 1, skipping the UUID
         * lookup. If that method is missing, invoke throws, and openPrinterSocket records the
         * exception.
         */
        fun reflectiveSocketFor(device: BluetoothDevice): BluetoothSocket =
            device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                .invoke(device, 1) as BluetoothSocket

        /**
         * Watchdog target. After a normal stopListening, the listener's onResults or onError
         * answers the call; only when stopListening throws does this method clear the state and
         * answer "" itself.
         */
        fun stopListeningQuietly(recognizer: SpeechRecognizer, activity: MainActivity) {
            try { recognizer.stopListening() } catch (_: Exception) {
                val result = activity.pendingVoiceResult
                activity.pendingVoiceResult = null
                activity.cleanupSpeechRecognizer()
                activity.safeSuccess(result, "")
            }
        }

        /** WebView এ টেক্সট HTML হিসেবে রেন্ডার করে PrintManager দিয়ে প্রিন্ট করে */
        @JvmStatic
        fun printSystemHtmlBlocking(
            activity: MainActivity,
            paperSize: String,
            text: String,
            result: MethodChannel.Result,
            title: String
        ) {
            try {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                if (printManager != null) {
                    val webView = WebView(activity)
                    webView.settings.javaScriptEnabled = false
                    webView.settings.allowFileAccess = false
                    webView.settings.allowContentAccess = false
                    
                    // "80mm" gets 13px text; "58mm" or any other value gets 11px.
                    val fontSize = if (paperSize == "80mm") "13px" else "11px"
                    
                    // htmlEncode escapes markup characters, so the receipt text shows literally;
                    // pre-wrap keeps its spaces and line breaks, and the monospace font keeps
                    // columns aligned.
                    val html = "<html><head><meta charset='utf-8'><style>body { font-family: monospace; font-size: " +
                        fontSize +
                        "; margin: 0; padding: 4px; white-space: pre-wrap; }</style></head><body>" +
                        TextUtils.htmlEncode(text) + "</body></html>"

                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Releases the hold taken when loading began.
                            activity.loadingPrintWebViews.remove(webView)
                            val printAdapter: PrintDocumentAdapter = webView.createPrintDocumentAdapter(title)
                            // The attributes ask for ISO A4 in monochrome; paperSize changes only
                            // the font size above.
                            val printAttributes = PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                                .build()
                            printManager.print(title, printAdapter, printAttributes)
                            // true means the job was handed to PrintManager, which then shows its
                            // dialog; it does not mean paper was printed.
                            activity.safeSuccess(result, true)
                        }
                    }
                    // Added before loading starts, so the WebView stays referenced until
                    // onPageFinished runs.
                    activity.loadingPrintWebViews.add(webView)
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                } else {
                    activity.safeSuccess(result, false)
                }
            } catch (_: Exception) {
                activity.safeSuccess(result, false)
            }
        }

        @JvmStatic
        fun printUsbBlocking(
            manager: UsbManager,
            target: UsbTarget,
            activity: MainActivity,
            bytes: ByteArray,
            pending: MethodChannel.Result
        ) {
            // sent stays false unless the claim and every transfer succeed; each failure path,
            // including a null connection or a thrown exception, posts false.
            var sent = false
            try {
                val conn = manager.openDevice(target.device)
                if (conn != null) {
                    try {
                        // force = true detaches any kernel driver bound to the interface so it can
                        // be claimed.
                        sent = conn.claimInterface(target.iface, true)
                        sent = sent && activity.sendUsbBytes(conn, target.endpoint, bytes)
                        conn.releaseInterface(target.iface)
                    } finally {
                        // The connection closes even if a transfer throws; the catch below then
                        // leaves sent as it was.
                        conn.close()
                    }
                }
            } catch (_: Exception) {}
            // The final value of sent is posted to the main thread as the call's answer.
            activity.mainHandler.post { activity.safeSuccess(pending, sent) }
        }
    }

    /** 16KB করে bulk transfer করে; কোনো ট্রান্সফার ব্যর্থ হলে false */
    private fun sendUsbBytes(
        conn: UsbDeviceConnection,
        endpoint: UsbEndpoint,
        bytes: ByteArray
    ): Boolean {
        // Transfers up to 16 KB per call with a 5000 ms timeout. The offset advances by the count
        // actually sent, so 40000 bytes go as 16384, 16384 and 7232. A result of zero or less
        // stops with false.
        val chunk = 16 * 1024
        var offset = 0
        while (offset < bytes.size) {
            val len = minOf(chunk, bytes.size - offset)
            val n = conn.bulkTransfer(endpoint, bytes, offset, len, 5000)
            if (n <= 0) return false
            offset += n
        }
        return true
    }

    /**
     * The broadcast action is the package name plus ".USB_PERMISSION", limited to this package.
     * Android 12 and later require the mutability flag on the PendingIntent.
     */
    private fun askUsbPermission(manager: UsbManager, device: UsbDevice) {
        val pi = PendingIntent.getBroadcast(
            this, 0,
            Intent(packageName + ".USB_PERMISSION").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        manager.requestPermission(device, pi)
    }

    /**
     * Each step tolerates nothing running, so this can be called repeatedly. The watchdog is
     * removed first so it cannot fire against a destroyed recognizer.
     */
    private fun cleanupSpeechRecognizer() {
        voiceWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        voiceWatchdogRunnable = null
        try {
            speechRecognizer?.cancel()
            speechRecognizer?.destroy()
        } catch (_: Exception) {}
        speechRecognizer = null
    }

    private fun launchCamera(result: MethodChannel.Result) {
        // The photo goes in a new temp file in cacheDir.
        val photoFile = try {
            File.createTempFile("camera_photo_", ".jpg", cacheDir).apply {
                deleteOnExit()
            }
        } catch (_: Exception) {
            // If the temp file cannot be created, a timestamped name is used without creating the
            // file.
            File(cacheDir, "camera_photo_${System.currentTimeMillis()}.jpg")
        }

        val intent = try {
            currentCameraPhotoPath = photoFile.absolutePath
            var photoUri: Uri? = null
            try {
                // The authority must match the app's FileProvider declaration. Without a URI, the
                // intent carries no EXTRA_OUTPUT, and the camera returns only a thumbnail, which
                // onActivityResult handles.
                photoUri = FileProvider.getUriForFile(
                    applicationContext,
                    "${applicationContext.packageName}.fileprovider",
                    photoFile
                )
            } catch (_: Exception) {
                photoUri = null
            }
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                photoUri?.let {
                    putExtra(MediaStore.EXTRA_OUTPUT, it)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        } catch (e: Exception) {
            safeError(result, "CAMERA_ERROR", "\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf: ${e.localizedMessage}")
            pendingCameraResult = null
            currentCameraPhotoPath = null
            return
        }

        // Parked before launching so onActivityResult can find it. If both launch attempts fail,
        // the call gets CAMERA_ERROR and the state is cleared.
        pendingCameraResult = result
        try {
            startActivityForResult(intent, REQ_CAMERA)
        } catch (_: Exception) {
            // Second attempt with a bare capture intent, without the output URI or the grant
            // flags.
            try {
                val fallback = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(fallback, REQ_CAMERA)
            } catch (ex2: Exception) {
                safeError(pendingCameraResult, "CAMERA_ERROR", "\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf: ${ex2.localizedMessage}")
                pendingCameraResult = null
                currentCameraPhotoPath = null
            }
        }
    }

    /**
     * Parks the result first. If both intents fail to launch, the call gets GALLERY_ERROR and the
     * field is cleared.
     */
    private fun launchGallery(result: MethodChannel.Result) {
        pendingGalleryResult = result
        try {
            // Android 13 and later use the system photo picker; older versions use an openable,
            // local-only GET_CONTENT, and the fallback below drops the local-only limit.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                    type = "image/*"
                }
            } else {
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                }
            }
            startActivityForResult(intent, REQ_GALLERY)
        } catch (_: Exception) {
            try {
                val fallback = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }
                startActivityForResult(fallback, REQ_GALLERY)
            } catch (ex2: Exception) {
                safeError(pendingGalleryResult, "GALLERY_ERROR", "\u0997\u09cd\u09af\u09be\u09b2\u09be\u09b0\u09bf \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf: ${ex2.localizedMessage}")
                pendingGalleryResult = null
            }
        }
    }

    /** UI ছাড়া SpeechRecognizer দিয়ে বাংলা ভয়েস ইনপুট নেয়; না পেলে সিস্টেম ইন্টেন্টে যায় */
    private fun startHeadlessSpeechRecognition(result: MethodChannel.Result) {
        // Any earlier recognizer is torn down first, so only one runs at a time; the result is
        // parked before either path starts.
        cleanupSpeechRecognizer()
        pendingVoiceResult = result
        
        // When the device has no recognition service, the system speech activity is used instead.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            launchSpeechIntentFallback(result)
            return
        }

        try {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
            speechRecognizer = recognizer

            // Asks for free-form Bangla (bn-BD) with up to three matches and no partial results;
            // only the first match is returned.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bn-BD")
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "bn-BD")
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            }

            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}

                override fun onBeginningOfSpeech() {}

                override fun onRmsChanged(rmsdB: Float) {}

                override fun onBufferReceived(buffer: ByteArray?) {}

                override fun onEndOfSpeech() {}

                // Any error code ends the call with "" after cleanup, the same answer as a
                // cancellation.
                override fun onError(error: Int) {
                    val pending = pendingVoiceResult
                    pendingVoiceResult = null
                    cleanupSpeechRecognizer()
                    safeSuccess(pending, "")
                }

                // The pending field is cleared before cleanup, so the watchdog or a stop call
                // cannot answer this call a second time.
                override fun onResults(results: Bundle?) {
                    val pending = pendingVoiceResult
                    pendingVoiceResult = null
                    cleanupSpeechRecognizer()
                    
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    val text = matches?.firstOrNull() ?: ""
                    safeSuccess(pending, text)
                }

                override fun onPartialResults(partialResults: Bundle?) {}

                override fun onEvent(eventType: Int, params: Bundle?) {}
            })

            // ১০ সেকেন্ড পর শোনা বন্ধ করার watchdog
            voiceWatchdogRunnable = Runnable { stopListeningQuietly(recognizer, this@MainActivity) }
            mainHandler.postDelayed(voiceWatchdogRunnable!!, 10_000L)
            recognizer.startListening(intent)
        } catch (_: Exception) {
            // If creating or starting the recognizer throws, the same result moves to the intent
            // fallback.
            cleanupSpeechRecognizer()
            launchSpeechIntentFallback(result)
        }
    }

    /**
     * Launches the system speech activity; onActivityResult answers the call under REQ_VOICE. A
     * launch failure ends the call with VOICE_UNAVAILABLE.
     */
    private fun launchSpeechIntentFallback(result: MethodChannel.Result) {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bn-BD")
                putExtra(RecognizerIntent.EXTRA_PROMPT, "কথা বলুন (Speak in Bangla)...")
            }
            // Re-parked here because this method is also reached straight from
            // startHeadlessSpeechRecognition.
            pendingVoiceResult = result
            startActivityForResult(intent, REQ_VOICE)
        } catch (e: Exception) {
            safeError(result, "VOICE_UNAVAILABLE", "\u09ad\u09df\u09c7\u09b8 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf: ${e.localizedMessage}")
            pendingVoiceResult = null
        }
    }


    /**
     * Each branch takes its pending result and clears the field before any work, so a thrown
     * exception later cannot leave a stale call behind.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_CAMERA) {
            val pending = pendingCameraResult
            pendingCameraResult = null
            val expectedPath = currentCameraPhotoPath
            currentCameraPhotoPath = null

            // A result other than RESULT_OK, such as the user backing out, answers null, not an
            // error.
            if (resultCode == RESULT_OK) {
                try {
                    var pathToReturn: String? = null

                    val expectedFile = expectedPath?.let { File(it) }
                    // A non-empty file at the expected path means the camera wrote the full image,
                    // and that path is returned.
                    if (expectedFile != null && expectedFile.exists() && expectedFile.length() > 0L) {
                        pathToReturn = expectedFile.absolutePath
                    } else {
                        // Otherwise the small "data" thumbnail Bitmap is used; Android 13 and
                        // later need the typed getParcelable call.
                        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            data?.extras?.getParcelable("data", Bitmap::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            data?.extras?.get("data") as? Bitmap
                        }

                        if (bitmap != null) {
                            val saveFile = if (expectedPath != null) {
                                File(expectedPath)
                            } else {
                                File(cacheDir, "camera_photo_${System.currentTimeMillis()}.jpg")
                            }
                            // The thumbnail is saved as JPEG at quality 90. Its path is returned
                            // only if the file ends up non-empty; otherwise null is returned.
                            FileOutputStream(saveFile).use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            }
                            if (saveFile.exists() && saveFile.length() > 0L) {
                                pathToReturn = saveFile.absolutePath
                            }
                        }
                    }
                    safeSuccess(pending, pathToReturn)
                } catch (e: Exception) {
                    safeError(pending, "CAMERA_SAVE_ERROR", "\u099b\u09ac\u09bf \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf: ${e.localizedMessage}")
                }
            } else {
                safeSuccess(pending, null)
            }
        } else if (requestCode == REQ_GALLERY) {
            val pending = pendingGalleryResult
            pendingGalleryResult = null
            if (resultCode == RESULT_OK) {
                try {
                    // Takes the single data URI, or else the first clipData item; with no URI at
                    // all, null is answered.
                    val uri: Uri? = data?.data ?: data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                    if (uri != null) {
                        val outputFile = File(cacheDir, "gallery_photo_${System.currentTimeMillis()}.jpg")

                        // The content is copied into a new cache file, so Dart receives a file
                        // path instead of a content URI.
                        contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(outputFile).use { output ->
                                input.copyTo(output)
                            }
                        } ?: run {
                            // A null stream answers STREAM_ERROR and leaves onActivityResult at
                            // once.
                            safeError(pending, "STREAM_ERROR", "\u099b\u09ac\u09bf\u09b0 \u09a1\u09c7\u099f\u09be \u09aa\u09dc\u09a4\u09c7 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09df\u09c7\u099b\u09c7")
                            return
                        }

                        if (outputFile.exists() && outputFile.length() > 0L) {
                            safeSuccess(pending, outputFile.absolutePath)
                        } else {
                            safeError(pending, "EMPTY_FILE", "\u09a8\u09bf\u09b0\u09cd\u09ac\u09be\u099a\u09bf\u09a4 \u099b\u09ac\u09bf\u099f\u09bf \u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09b9\u09df\u09a8\u09bf")
                        }
                    } else {
                        safeSuccess(pending, null)
                    }
                } catch (e: Exception) {
                    safeError(pending, "GALLERY_COPY_ERROR", "গ্যালারির ছবি লোড করতে ব্যর্থ: ${e.localizedMessage}")
                }
            } else {
                safeSuccess(pending, null)
            }
        } else if (requestCode == REQ_VOICE) {
            val pending = pendingVoiceResult
            pendingVoiceResult = null
            // Without RESULT_OK or data, the call gets "", as for other voice cancellations.
            if (resultCode == RESULT_OK && data != null) {
                val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val text = matches?.firstOrNull() ?: ""
                safeSuccess(pending, text)
            } else {
                safeSuccess(pending, "")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the dialog is dismissed, counts as denied; only the first
        // entry is checked, because each request asks for one permission.
        val denied = grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED
        if (requestCode == PERM_REQ_CAMERA) {
            val pending = pendingCameraResult
            if (denied) {
                pendingCameraResult = null
                safeError(pending, "PERMISSION_DENIED", "\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8")
                return
            }
            // After a grant, the parked call goes to launchCamera, which parks the same result
            // again.
            if (pending != null) {
                launchCamera(pending)
            }
        } else if (requestCode == PERM_REQ_AUDIO) {
            val pending = pendingVoiceResult
            if (denied) {
                pendingVoiceResult = null
                safeError(pending, "PERMISSION_DENIED", "\u09ae\u09be\u0987\u0995\u09cd\u09b0\u09cb\u09ab\u09cb\u09a8 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8")
                return
            }
            if (pending != null) {
                startHeadlessSpeechRecognition(pending)
            }
        } else if (requestCode == PERM_REQ_BLUETOOTH_CONNECT) {
            // Cleared before answering; a denial is not an error here but an empty list.
            val pending = pendingBtPrintersResult
            pendingBtPrintersResult = null
            if (pending != null) {
                if (!denied) {
                    safeSuccess(pending, pairedBluetoothDevices())
                    return
                }
                safeSuccess(pending, emptyList<Map<String, String>>())
            }
        }
    }
    
    /**
     * Stops any running recognizer and its watchdog before the activity goes away.
     */
    override fun onDestroy() {
        cleanupSpeechRecognizer()
        super.onDestroy()
    }
    
}
