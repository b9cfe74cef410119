/*
 * Drives the app's printer method channel in JVM tests, sending calls through DartSide as the Dart
 * code would. Robolectric builds MainActivity, whose Flutter host registers the channel handler.
 * send returns the Reply at once, so a test can see that no reply has come while a permission
 * request is open. call instead runs the main looper for up to 5 seconds. The Bluetooth adapter,
 * USB manager and permissions are set through Robolectric shadows before each call, and two custom
 * shadows keep the last WebView and every USB bulk transfer in static fields for the tests to
 * read.
 */
package com.talderen.muthokhata

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import dart.DartSide
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterChannelTest.LastWebView::class, PrinterChannelTest.RecordingUsbConnection::class])
class PrinterChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * setup() runs onCreate, so the host has made its engine and the channel has its handler
     * before any test sends a call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun send(method: String, vararg args: Pair<String, Any>) =
        DartSide.send(activity, "com.talderen.muthokhata/printer", method, mapOf(*args))

    private fun call(method: String, vararg args: Pair<String, Any>) = DartSide.await(send(method, *args), 5_000)

    @Test
    fun pairedDevicesWaitForThePermission() {
        shadowOf(adapter).setEnabled(true)
        val named = adapter.getRemoteDevice(ADDRESS)
        shadowOf(named).setName("Counter printer")
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("66:77:88:99:AA:BB")))

        // No permission has been granted yet, so the call opens a permission request and the reply
        // stays empty until it is answered.
        val granted = send("getPairedDevices")
        assertNull(granted.kind)
        DartSide.answerPermissions(activity, true)
        // No await follows the answer, so the list is expected by the time the result has been
        // delivered. The bonded device with no name set is expected as "Thermal Printer".
        assertEquals(
            setOf(
                mapOf("name" to "Counter printer", "address" to ADDRESS, "type" to "bluetooth"),
                mapOf("name" to "Thermal Printer", "address" to "66:77:88:99:AA:BB", "type" to "bluetooth"),
            ),
            (granted.value as List<*>).toSet(),
        )

        // The answer above granted the permission, so it is taken away again and the second call
        // must ask once more.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
        val denied = send("getPairedDevices")
        assertNull(denied.kind)
        // A refusal still gives success, with an empty list rather than an error.
        DartSide.answerPermissions(activity, false)
        assertEquals(emptyList<Any>(), denied.value)
    }

    @Test
    fun usbPrintersAndUnknownMethods() {
        val device = usbPrinter()
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        // The id joins the vendor and product ids in decimal, 1208 and 3605 from usbPrinter, and
        // the name is the product name, not the manufacturer.
        assertEquals(
            listOf(mapOf("name" to "TM-20", "address" to device.deviceName, "id" to "1208:3605", "type" to "usb")),
            call("getUsbPrinters").value,
        )
        // getUsbPrinters was answered, so the channel has a handler, and this reply comes from the
        // app's handler for an unknown method name.
        assertEquals("not implemented", call("nosuch").kind)
    }

    @Test
    fun bluetoothBytesGoInChunksToTheSocket() {
        val bytes = ByteArray(1300) { it.toByte() }
        // Without BLUETOOTH_CONNECT the reply is an error at once, not a wait on a permission
        // request as in getPairedDevices.
        assertEquals("BT_PERMISSION", call("printBluetoothBytes", "address" to ADDRESS, "bytes" to bytes).code)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        assertEquals("BT_OFF", call("printBluetoothBytes", "address" to ADDRESS, "bytes" to bytes).code)
        // The adapter is still off here, yet an empty address gives false and not BT_OFF, so the
        // address is checked before the adapter state.
        assertEquals(false, call("printBluetoothBytes", "address" to "", "bytes" to bytes).value)

        shadowOf(adapter).setEnabled(true)
        // The host hands every RFCOMM socket out as the same one.
        val socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // The sink yields what the app writes to the socket. A separate thread drains it while the
        // call runs on the test thread, and stops once it holds as many bytes as were sent.
        val sink = shadowOf(socket).outputStreamSink
        val received = ByteArrayOutputStream()
        val reader = thread {
            val buffer = ByteArray(4096)
            while (received.size() < bytes.size) received.write(buffer, 0, sink.read(buffer))
        }
        assertEquals(true, call("printBluetoothBytes", "address" to ADDRESS.lowercase(), "bytes" to bytes).value)
        // join waits at most a second. A reader that is still short leaves fewer bytes, and the
        // array comparison then fails.
        reader.join(1_000)
        assertArrayEquals(bytes, received.toByteArray())
    }

    @Test
    fun usbBytesGoToThePrinterInterfacesOutEndpoint() {
        val device = usbPrinter()
        val bytes = ByteArray(40_000) { (it % 251).toByte() }
        // The device is not attached yet, so the address matches nothing and the reply is false
        // rather than an error.
        assertEquals(false, call("printUsbBytes", "address" to device.deviceName, "bytes" to bytes).value)

        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        assertEquals("USB_PERMISSION", call("printUsbBytes", "address" to device.deviceName, "bytes" to bytes).code)

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        // sent is static and outlives each call, so it is emptied before the one transfer that is
        // compared.
        RecordingUsbConnection.sent.reset()
        assertEquals(true, call("printUsbBytes", "address" to device.deviceName, "bytes" to bytes).value)
        // 0x02 is the printer interface's bulk OUT endpoint. The keyboard's 0x01 comes first in
        // the device, and IN endpoint 0x81 comes first in the printer interface, so taking the
        // first endpoint found in either would fail here.
        assertEquals(0x02, RecordingUsbConnection.endpoint)
        // sent joins every bulkTransfer in order, so this holds however the app splits the 40 000
        // bytes into transfers.
        assertArrayEquals(bytes, RecordingUsbConnection.sent.toByteArray())
    }

    @Test
    fun systemHtmlIsPrintedEscapedOnceThePageLoads() {
        val reply = send("printSystemHtml", "text" to "<b>1 & 2</b>", "title" to "Receipt", "paperSize" to "80mm")
        // Idling runs the main-thread work that creates the WebView and loads the page.
        shadowOf(Looper.getMainLooper()).idle()
        // The page is still loading when the garbage collector runs.
        System.gc()
        // last is weak, so after System.gc() this lookup succeeds only while the WebView, which
        // holds this shadow, is still strongly referenced.
        val webView = LastWebView.last.get()!!
        val page = webView.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("font-size: 13px"))
        // Escaped exactly once: < becomes &lt; and & becomes &amp;. A second pass would have
        // turned &lt; into &amp;lt;.
        assertTrue(page.contains("&lt;b&gt;1 &amp; 2&lt;/b&gt;"))
        // The shadow never finishes a page, so the test calls the app's WebViewClient itself, with
        // a null view and URL.
        webView.webViewClient.onPageFinished(null, null)
        // The host has no print service: PrintManager.print takes the job and prints nothing.
        assertEquals(true, DartSide.await(reply, 5_000).value)
    }

    /** A printer with a keyboard interface first, and IN before OUT on its printer interface. */
    private fun usbPrinter(): UsbDevice {
        // An HID keyboard interface (class 3) whose interrupt OUT endpoint 0x01 is the first OUT
        // endpoint in the device.
        val keyboard = UsbInterface(0, 0, "keyboard", 3, 1, 1).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 3, 8, 10))) }
        val printer = UsbInterface(1, 0, "printer", 7, 1, 2).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(keyboard, printer)) }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", 1208, 3605, 0, 0, 0, "Epson", "TM-20", "1.0",
            arrayOf(configuration), "S1", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "S1"
        })
    }

    @Implements(WebView::class)
    class LastWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // Kept weakly so that the test itself does not hold the WebView alive across
            // System.gc().
            last = WeakReference(this)
        }

        /** The host's WebView makes no print adapter; this one stands in for the page's. */
        @Implementation
        fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            // Neither callback is ever called, so the print job never receives a layout or written
            // pages.
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}

            override fun onWrite(pages: Array<out PageRange>?, fd: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) {}
        }

        companion object {
            var last = WeakReference<LastWebView>(null)
        }
    }

    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // Only the last endpoint is kept, while every transfer's bytes are appended.
            Companion.endpoint = endpoint.address
            sent.write(buffer, offset, length)
            return length
        }

        companion object {
            /**
             * -1 until a transfer happens. Both fields are static and shared by every test in the
             * run.
             */
            var endpoint = -1
            val sent = ByteArrayOutputStream()
        }
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
