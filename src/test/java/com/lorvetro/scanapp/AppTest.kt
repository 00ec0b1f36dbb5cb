package com.lorvetro.scanapp

import android.Manifest
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.util.SparseArray
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.StockApiStub

/**
 * Runs MainActivity as Android would, against the stock API stand-in on a free loopback port,
 * with the settings pointed at it. What the device does (camera, beep, decoding) is done here
 * through Robolectric's shadows.
 */
abstract class AppTest {
    protected lateinit var stub: StockApiStub
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected var beep: MediaPlayer? = null

    @Before
    fun startApp() {
        stub = StockApiStub(0, KEY)
        PreferencesManager(RuntimeEnvironment.getApplication()).apply {
            setApiUrl("http://localhost:${stub.port}")
            setApiKey(KEY)
        }
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.lorvetro.scanapp/${R.raw.beep}"),
            ShadowMediaPlayer.MediaInfo(150, 0)
        )
        ShadowMediaPlayer.setCreateListener { player, _ -> beep = player }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopStub() = stub.stop()

    protected fun isShown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    protected fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    protected fun click(id: Int) = activity.findViewById<View>(id).performClick()

    protected fun search(text: String) {
        type(R.id.search_input, text)
        click(R.id.search_button)
    }

    /**
     * The page that the shown web view renders. WebView reads loadData's text as a data: URL, so
     * "#" ends it and "%" starts an escape; loadDataWithBaseURL's text is shown as it is.
     */
    protected fun shownHtml(): String? {
        if (!isShown(R.id.web_view)) return null
        val web = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        return web.lastLoadDataWithBaseURL?.data ?: web.lastLoadData?.data?.let { Uri.decode(it.substringBefore('#')) }
    }

    /** Idles the main looper until the answer from OkHttp's thread has shown, or fails. */
    protected fun waitFor(what: String, shown: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shown()) return
            Thread.sleep(20)
        }
        fail("not shown: $what")
    }

    protected fun waitForToast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    /** For toasts that end with the exception's own message. */
    protected fun waitForToastStartingWith(prefix: String) =
        waitFor(prefix) { ShadowToast.getTextOfLatestToast().startsWith(prefix) }

    protected fun waitForHtml(text: String) = waitFor(text) { shownHtml()?.contains(text) == true }

    /** Scan button with the camera permission granted and a back camera on the device. */
    protected fun startScan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        click(R.id.scan_button)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    protected fun vibratedFor() = shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds

    protected fun camera(): Camera = field(field(activity, CameraSource::class.java), Camera::class.java)

    /** Hands a decoded barcode to the processor that the activity set on its detector. */
    protected fun detect(code: String) {
        val detector = field(activity, Detector::class.java)
        @Suppress("UNCHECKED_CAST")
        val processor = field(detector, Detector.Processor::class.java) as Detector.Processor<Barcode>
        val barcodes = SparseArray<Barcode>().apply {
            put(0, Barcode().apply { rawValue = code; displayValue = code })
        }
        processor.receiveDetections(Detector.Detections(barcodes, Frame.Metadata(), true))
    }

    private fun <T> field(owner: Any, type: Class<T>): T {
        var declaring: Class<*>? = owner.javaClass
        while (declaring != null) {
            declaring.declaredFields.firstOrNull { type.isAssignableFrom(it.type) }?.let {
                it.isAccessible = true
                return type.cast(it.get(owner))
            }
            declaring = declaring.superclass
        }
        throw NoSuchFieldException(type.name)
    }

    companion object {
        const val KEY = "klucz-testowy"
    }
}
