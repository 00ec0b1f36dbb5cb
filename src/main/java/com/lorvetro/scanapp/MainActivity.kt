/*
 * Lets a user identify an item either by scanning a barcode with the camera or by typing a name,
 * looks it up on an HTTP API whose address and key come from the saved settings, shows the
 * returned HTML description in a WebView and posts an entered quantity back for that item. A scan
 * goes through startCamera, the detector's processor, handleScannedCode and queryApi to
 * handleApiResponse; a typed search goes through performSearch and parseSearchResults, where one
 * hit is handled like a scan and several open a choice dialog. lastReceivedCode links the
 * looked-up item to the later send. isScanning and pendingCameraStart coordinate the camera with
 * the surface lifecycle. OkHttp callbacks run off the UI thread, so every view change they cause
 * is posted through runOnUiThread.
 */
package com.lorvetro.scanapp

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Passed to requestPermissions and matched again in onRequestPermissionsResult; results
         * that carry any other code are ignored there.
         */
        private const val CAMERA_PERMISSION_REQUEST = 100
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * One client serves every request; enqueue runs its callbacks on OkHttp's background threads,
     * not on the UI thread.
     */
    private val client = OkHttpClient()

    // Function to parse search results
    private fun parseSearchResults(responseData: String): List<SearchResult> {
        // Any parse failure turns the whole result into an empty list, never a partial one: body
        // not a JSON array, an element that is not an object, or a missing "nazwa" (getString
        // throws).
        return try {
            val jsonArray = JSONArray(responseData)
            // The list holds nullable entries and filterNotNull then drops the skipped ones, e.g.
            // three items where the middle one has neither "kod" nor "api" give two results.
            List(jsonArray.length()) { index ->
                val item = jsonArray.getJSONObject(index)
                val nazwa = item.getString("nazwa")

                // "kod" is tested first, so an item carrying both keys becomes a Product.
                when {
                    item.has("kod") -> SearchResult.Product(
                        kod = item.getString("kod"),
                        nazwa = nazwa
                    )
                    item.has("api") -> SearchResult.ApiAction(
                        api = item.getString("api"),
                        nazwa = nazwa
                    )
                    else -> null  // Skip items that don't match either type
                }
            }.filterNotNull()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Code that the send button posts. It is set by a Product search result or by a response that
     * carries "kod", and cleared by clearFields(true); while it is null the send is refused.
     */
    private var lastReceivedCode: String? = null

    private lateinit var preferencesManager: PreferencesManager
    private lateinit var searchContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var searchButton: ImageButton
    private lateinit var scanButton: Button
    private lateinit var webView: WebView
    private lateinit var quantityInput: EditText
    private lateinit var sendButton: Button
    private lateinit var cameraContainer: FrameLayout
    private lateinit var surfaceView: SurfaceView
    private var cameraSource: CameraSource? = null
    private var barcodeDetector: BarcodeDetector? = null
    /**
     * Taken from the view in setupCamera, so it is non-null before any surface exists; it becomes
     * null only in surfaceDestroyed and is set again in surfaceCreated.
     */
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * True only after cameraSource.start returned without error; handleScannedCode ignores
     * detections while it is false.
     */
    private var isScanning = false
    /**
     * Set when startCamera is called with no surface; surfaceCreated then retries the start, and
     * stopCameraPreview cancels it.
     */
    private var pendingCameraStart = false
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var vibrator: Vibrator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        mediaPlayer = MediaPlayer.create(this, R.raw.beep)

        preferencesManager = PreferencesManager(this)

        // Views must be looked up before the setup calls attach listeners to them, otherwise the
        // lateinit fields throw on access.
        initializeViews()
        setupSearchInput()
        setupScanButton()
        setupCamera()
        setupSendButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                showSettingsDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The dialog is filled from the stored settings. Values are saved exactly as typed and only on
     * the positive button, so a malformed address shows up only as an error on the next request.
     */
    private fun showSettingsDialog() {
        val dialogLayout = layoutInflater.inflate(R.layout.settings_layout, null)
        val urlInput = dialogLayout.findViewById<EditText>(R.id.api_url_input)
        val keyInput = dialogLayout.findViewById<EditText>(R.id.api_key_input)
        val soundSwitch = dialogLayout.findViewById<Switch>(R.id.sound_switch)
        val vibrationSwitch = dialogLayout.findViewById<Switch>(R.id.vibration_switch)

        urlInput.setText(preferencesManager.getApiUrl())
        keyInput.setText(preferencesManager.getApiKey())
        soundSwitch.isChecked = preferencesManager.getSoundEnabled()
        vibrationSwitch.isChecked = preferencesManager.getVibrationEnabled()

        AlertDialog.Builder(this)
            .setTitle("Ustawienia")
            .setView(dialogLayout)
            .setPositiveButton("Zapisz") { _, _ ->
                preferencesManager.setApiUrl(urlInput.text.toString())
                preferencesManager.setApiKey(keyInput.text.toString())
                preferencesManager.setSoundEnabled(soundSwitch.isChecked)
                preferencesManager.setVibrationEnabled(vibrationSwitch.isChecked)
            }
            .setNegativeButton("Porzuć", null)
            .show()
    }

    private fun initializeViews() {
        searchContainer = findViewById(R.id.search_container)
        searchInput = findViewById(R.id.search_input)
        searchButton = findViewById(R.id.search_button)
        scanButton = findViewById(R.id.scan_button)
        sendButton = findViewById(R.id.send_button)
        cameraContainer = findViewById(R.id.camera_container)
        surfaceView = findViewById(R.id.camera_preview)
        webView = findViewById(R.id.web_view)
        quantityInput = findViewById(R.id.quantity_input)

        // Done or a hardware Enter submits through the send button's click handler, so the same
        // checks apply. With an empty field the event is consumed and nothing is sent.
        quantityInput.imeOptions = EditorInfo.IME_ACTION_DONE
        quantityInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                if (quantityInput.text.isNotEmpty()) {
                    sendButton.performClick()
                }
                true
            } else {
                false
            }
        }
    }

    private fun setupSearchInput() {
        // A search starts from the keyboard's search action, from Enter, or from the button below.
        searchInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                performSearch()
                true
            } else {
                false
            }
        }

        searchButton.setOnClickListener {
            performSearch()
        }
    }

    /**
     * Text that is empty after trimming does nothing. Otherwise the controls stay disabled until
     * the request either fails or gets a response, since both callbacks re-enable them.
     */
    private fun performSearch() {
        val searchText = searchInput.text.toString().trim()
        if (searchText.isNotEmpty()) {
            showProgress(true)
            // addQueryParameter percent-encodes the search text. Spaces and Polish letters are
            // safe in the URL.
            // An address without http:// or https:// can't be parsed. The controls are enabled
            // again and the error is shown like a failed search.
            val request = try {
                Request.Builder()
                    .url(
                        "${preferencesManager.getApiUrl()}/nazwa.prg".toHttpUrl().newBuilder()
                            .addQueryParameter("nazwa", searchText)
                            .build()
                    )
                    .addHeader("X-API-Key", preferencesManager.getApiKey())
                    .build()
            } catch (e: IllegalArgumentException) {
                showProgress(false)
                showError("Błąd wyszukiwania: ${e.message}")
                return
            }

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showProgress(false)
                    showError("Błąd wyszukiwania: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The controls are enabled again as soon as any response arrives, before the
                    // body is read.
                    showProgress(false)
                    if (response.isSuccessful) {
                        // The body is read and parsed on the callback thread; handleSearchResponse
                        // posts only the UI work.
                        response.body?.string()?.let { responseData ->
                            handleSearchResponse(responseData)
                        }
                    } else {
                        // On the success path string() consumes and closes the body, so only this
                        // path closes it by hand.
                        response.close()
                        showError("API error: ${response.code}")
                    }
                }
            })
        }
    }

    /**
     * Posted to the UI thread so that the OkHttp callbacks can call it directly.
     */
    private fun showProgress(show: Boolean) {
        runOnUiThread {
            searchButton.isEnabled = !show
            searchInput.isEnabled = !show
            scanButton.isEnabled = !show
        }
    }

    /**
     * parseSearchResults already turns malformed JSON into an empty list, so a bad body ends in
     * the no-results message rather than in the catch below.
     */
    private fun handleSearchResponse(responseData: String) {
        try {
            val results = parseSearchResults(responseData)

            runOnUiThread {
                if (results.isEmpty()) {
                    showError("Nie znaleziono wyników")
                } else if (results.size == 1) {
                    // Single result - process just like a barcode scan result
                    handleSingleResult(results[0])
                } else {
                    // Multiple results - show selection dialog
                    showResultSelectionDialog(results)
                }
            }
        } catch (e: Exception) {
            showError("Błąd przetwarzania danych: ${e.message}")
        }
    }

    /**
     * A Product switches to quantity entry and fetches its description by code through the same
     * endpoint a scan uses. Its code is stored before queryApi, so the send still works if that
     * response lacks "kod". An ApiAction only calls its own URL.
     */
    private fun handleSingleResult(result: SearchResult) {
        when (result) {
            is SearchResult.Product -> {
                // Show the quantity input and send button
                lastReceivedCode = result.kod  // Store the code for later
                searchContainer.visibility = View.GONE
                quantityInput.visibility = View.VISIBLE
                quantityInput.setText("")  // Clear any previous quantity
                sendButton.visibility = View.VISIBLE

                // Show keyboard with a slight delay
                quantityInput.requestFocus()
                // The request to show the keyboard runs 200 ms later on the UI thread, after focus
                // and the visibility changes above.
                quantityInput.postDelayed({
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT)
                }, 200)  // 200ms delay

                queryApi(result.kod)
            }
            is SearchResult.ApiAction -> {
                executeApiAction(result.api)
            }
        }
    }

    /**
     * Labels keep the order of results, so the index passed to the click handler maps straight
     * back to the result. The search text is cleared only when a row is chosen; cancelling keeps
     * it.
     */
    private fun showResultSelectionDialog(results: List<SearchResult>) {
        val items = results.map {
            when (it) {
                is SearchResult.Product -> it.nazwa
                is SearchResult.ApiAction -> it.nazwa
            }
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Wybierz pozycję")
            .setItems(items) { _, which ->
                handleSingleResult(results[which])
                searchInput.setText("")
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    private fun executeApiAction(apiUrl: String) {
        // Handle relative URLs by prepending the base URL
        val fullUrl = if (apiUrl.startsWith("/")) {
            "${preferencesManager.getApiUrl()}$apiUrl"
        } else {
            apiUrl
        }

        val request = try {
            Request.Builder()
                .url(fullUrl)
                .addHeader("X-API-Key", preferencesManager.getApiKey())
                .build()
        } catch (e: IllegalArgumentException) {
            showError("API request failed: ${e.message}")
            return
        }

        // The response is handled like a scan result; this request does not disable the controls
        // the way performSearch does.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showError("API request failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseData ->
                        handleApiResponse(responseData)
                    }
                } else {
                    response.close()
                    showError("API error: ${response.code}")
                }
            }
        })
    }

    private fun setupScanButton() {
        // Permission is checked on every press. When it is missing, startCamera is called from
        // onRequestPermissionsResult once it has been granted.
        scanButton.setOnClickListener {
            // Check camera permission when scan button is pressed
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST
                )
            } else {
                startCamera()
            }
        }
    }

    private fun setupCamera() {
        surfaceHolder = surfaceView.holder
        surfaceHolder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceHolder = holder
                // Posting defers the retry until this callback has returned.
                surfaceView.post {
                    if (pendingCameraStart) {
                        pendingCameraStart = false
                        startCamera()
                    }
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            // The camera stops with its surface. A later startCamera then waits for the next
            // surfaceCreated through pendingCameraStart.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceHolder = null
                stopCameraPreview()
            }
        })
    }

    /**
     * Without a surface, the camera area is only shown and the start is left to surfaceCreated
     * through the flag.
     */
    private fun startCamera() {
        if (surfaceHolder == null) {
            // If surface isn't ready yet, set flag and return
            pendingCameraStart = true
            searchContainer.visibility = View.GONE
            webView.visibility = View.GONE
            cameraContainer.visibility = View.VISIBLE
            return
        }

        // A running preview is stopped before it is rebuilt, which also resets isScanning.
        if (isScanning) {
            stopCameraPreview()
        }

        // Resets the description and lastReceivedCode, so every scan starts with no item selected.
        clearFields(clearWebView = true)
        searchContainer.visibility = View.GONE
        webView.visibility = View.GONE
        cameraContainer.visibility = View.VISIBLE

        // Release existing instances
        cameraSource?.release()
        // Old instances are released before they are replaced, and the detector is built first
        // because CameraSource.Builder takes it.
        barcodeDetector?.release()

        // Create new instances
        initializeBarcodeDetector()

        // Initialize camera source
        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setAutoFocusEnabled(true)
            .setRequestedPreviewSize(1920, 1080)
            .build()

        // The start runs 100 ms later on the UI thread and checks the permission again before
        // calling start. isScanning turns true only when start did not throw, and an IOException
        // is shown as an error.
        surfaceView.postDelayed({
            try {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    cameraSource?.start(surfaceHolder)
                    isScanning = true
                }
            } catch (e: IOException) {
                showError("błąd uruchomienia kamery: ${e.message}")
            }
        }, 100)
    }

    /**
     * Any barcode format is accepted. The processor is called on the detector's thread, so
     * handling is posted to the UI thread.
     */
    private fun initializeBarcodeDetector() {
        barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()

        barcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                if (barcodes.size() > 0) {
                    // Only the first barcode of a frame is used. Every frame that holds a code
                    // posts a handling call, and the isScanning check in handleScannedCode lets
                    // only the first of them act.
                    val code = barcodes.valueAt(0).displayValue
                    runOnUiThread {
                        handleScannedCode(code)
                    }
                }
            }
        })
    }

    /**
     * Both settings are read at call time, so a change in the dialog applies to the next scan.
     * Failures are swallowed so that a scan is never blocked by its feedback.
     */
    private fun signalSuccessfulScan() {
        // Za każdym razem gdy następuje zeskanowanie kodu i rozpoczęcie zapytania
        if (preferencesManager.getVibrationEnabled()) {
            try {
                // VibrationEffect exists only from API 26; older devices use the deprecated
                // duration overload with the same 100 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(100)
                }
            } catch (e: Exception) {
                // Błąd jest pomijany, program działa dalej
            }
        }

        if (preferencesManager.getSoundEnabled()) {
            try {
                // Rewinding lets a repeated scan replay the beep from its start.
                mediaPlayer.seekTo(0)
                mediaPlayer.start()
            } catch (e: Exception) {
                // Błąd jest pomijany, program działa dalej
            }
        }
    }

    /**
     * Needs no running camera, because cameraSource is accessed with ?.; clearing
     * pendingCameraStart cancels a deferred start.
     */
    private fun stopCameraPreview() {
        pendingCameraStart = false
        isScanning = false
        cameraSource?.stop()
    }

    /**
     * stopCameraPreview sets isScanning to false before the query, so later detections already
     * posted from the same session do nothing.
     */
    private fun handleScannedCode(barcode: String) {
        if (isScanning) {
            signalSuccessfulScan()
            stopCameraPreview()
            cameraContainer.visibility = View.GONE
            searchContainer.visibility = View.VISIBLE
            queryApi(barcode)
        }
    }

    private fun queryApi(code: String) {
        val request = try {
            Request.Builder()
                .url(
                    "${preferencesManager.getApiUrl()}/ean.prg".toHttpUrl().newBuilder()
                        .addQueryParameter("code", code)
                        .build()
                )
                .addHeader("X-API-Key", preferencesManager.getApiKey())
                .build()
        } catch (e: IllegalArgumentException) {
            // The address setting can't be parsed, e.g. it lacks http:// or https://.
            showError("API request failed: ${e.message}")
            return
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showError("API request failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    response.body?.string()?.let { responseData ->
                        handleApiResponse(responseData)
                    }
                } else {
                    response.close()
                    showError("API error: ${response.code}")
                }
            }
        })
    }

    /**
     * Everything, including JSON parsing, runs on the UI thread. "opis" decides whether anything
     * is shown, and "kod" only decides whether quantity entry opens.
     */
    private fun handleApiResponse(responseData: String) {
        runOnUiThread {
            try {
                val jsonResponse = JSONObject(responseData)

                // Sprawdź czy kod i opis istnieją
                val hasKod = jsonResponse.has("kod") && jsonResponse.getString("kod").isNotEmpty()
                val hasOpis = jsonResponse.has("opis") && jsonResponse.getString("opis").isNotEmpty()

                if (hasOpis) {
                    val opis = jsonResponse.getString("opis")
                    webView.visibility = View.VISIBLE
                    // The description is rendered as HTML with no base URL.
                    webView.loadDataWithBaseURL(null, opis, "text/html", "UTF-8", null)

                    // A new "kod" replaces the stored code and opens quantity entry.
                    if (hasKod) {
                        lastReceivedCode = jsonResponse.getString("kod")  // Store the code
                        searchContainer.visibility = View.GONE
                        quantityInput.visibility = View.VISIBLE
                        quantityInput.setText("")  // Clear any previous quantity
                        sendButton.visibility = View.VISIBLE

                        // Show keyboard with a slight delay
                        quantityInput.requestFocus()
                        quantityInput.postDelayed({
                            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputMethodManager.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT)
                        }, 200)  // 200ms delay
                    } else {
                        // Jeśli mamy tylko opis, pozostawiamy interfejs search
                        if (lastReceivedCode == null) {  // Tylko jeśli nie było wcześniej zeskanowanego kodu
                            searchContainer.visibility = View.VISIBLE
                            quantityInput.visibility = View.GONE
                            sendButton.visibility = View.GONE
                        }
                    }
                } else {
                    // Without a description everything resets, including lastReceivedCode, because
                    // clearFields defaults to clearing the WebView.
                    showError("Brak danych do wyświetlenia")
                    clearFields()
                }
            } catch (e: Exception) {
                showError("błąd odpowiedzi serwera: ${e.message}")
                clearFields()
            }
        }
    }

    private fun setupSendButton() {
        // A missing code (nothing scanned or chosen yet) gets the same message as an empty
        // quantity.
        sendButton.setOnClickListener {
            val quantity = quantityInput.text.toString()
            val currentCode = lastReceivedCode  // Capture the current value

            if (quantity.isNotEmpty() && currentCode != null) {
                sendDataToApi(currentCode, quantity)
            } else {
                showError("najpierw wpisz ilość")
            }
        }
    }

    /**
     * quantity.toInt() throws for text such as "2.5" or "abc", and the outer catch reports it as a
     * preparation error. The body for code "123" and quantity "3" is {"kod":"123","ilosc":3}. The
     * URL is plain concatenation, so an unparsable address also lands in the outer catch.
     */
    private fun sendDataToApi(code: String, quantity: String) {
        try {
            val jsonObject = JSONObject().apply {
                put("kod", code)
                put("ilosc", quantity.toInt())
            }

            val requestBody = jsonObject.toString().toRequestBody(JSON)

            val request = Request.Builder()
                .url("${preferencesManager.getApiUrl()}/zapis.prg")
                .addHeader("X-API-Key", preferencesManager.getApiKey())
                .post(requestBody)
                .build()

            client.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        showError("Failed to send data: ${e.message}")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Any 2xx counts as sent. A body with "opis" shows the new description and
                        // returns to search while keeping it visible. A body without it, or one
                        // that is not JSON, gives the success toast and a full reset.
                        if (response.isSuccessful) {
                            try {
                                response.body?.string()?.let { responseData ->
                                    runOnUiThread {
                                        try {
                                            val jsonResponse = JSONObject(responseData)
                                            if (jsonResponse.has("opis")) {
                                                // Mamy nowy kod i opis do wyświetlenia
                                                if (jsonResponse.has("kod")) {
                                                    lastReceivedCode = jsonResponse.getString("kod")
                                                }
                                                val opis = jsonResponse.getString("opis")
                                                webView.visibility = View.VISIBLE
                                                webView.loadDataWithBaseURL(null, opis, "text/html", "UTF-8", null)
                                                // Ukryj klawiaturę, wyczyść ilość i ukryj przycisk wysyłania
                                                hideKeyboard()
                                                quantityInput.setText("")
                                                quantityInput.visibility = View.GONE
                                                sendButton.visibility = View.GONE
                                                searchContainer.visibility = View.VISIBLE
                                                Toast.makeText(this@MainActivity, "Dane wysłane poprawnie", Toast.LENGTH_SHORT).show()
                                            } else {
                                                // Brak opisu - wyświetl komunikat sukcesu i wyczyść wszystko
                                                Toast.makeText(this@MainActivity, "Dane wysłane poprawnie", Toast.LENGTH_SHORT).show()
                                                clearFields()
                                            }
                                        } catch (e: Exception) {
                                            // Jeśli odpowiedź nie jest poprawnym JSONem - traktuj jako sukces
                                            Toast.makeText(this@MainActivity, "Dane wysłane poprawnie", Toast.LENGTH_SHORT).show()
                                            clearFields()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                showError("Error processing response: ${e.message}")
                            }
                        } else {
                            response.close()
                            showError("API error: ${response.code}")
                        }
                    }
                })
        } catch (e: Exception) {
            showError("Error preparing data: ${e.message}")
        }
    }

    /**
     * Always hides the keyboard, empties both inputs and returns to the search state. The
     * description and lastReceivedCode are dropped only when clearWebView is true, which is also
     * the default.
     */
    private fun clearFields(clearWebView: Boolean = true) {
        hideKeyboard()
        searchInput.setText("")
        quantityInput.setText("")

        if (clearWebView) {
            webView.loadData("", "text/html", "UTF-8")
            webView.visibility = View.GONE
        }

        quantityInput.visibility = View.GONE
        sendButton.visibility = View.GONE
        searchContainer.visibility = View.VISIBLE

        if (clearWebView) {
            lastReceivedCode = null
        }
    }

    /**
     * Posted to the UI thread so that it can be called from network callbacks as well as from the
     * UI.
     */
    private fun showError(message: String) {
        runOnUiThread {
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Only one permission is requested, so only the first result is read; an empty array,
            // as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                showError("Camera permission is required")
            }
        }
    }

    override fun onBackPressed() {
        // isScanning is false while a start is pending or during the 100 ms delay, so back then
        // follows the other branches.
        if (isScanning) {
            stopCameraPreview()
            cameraContainer.visibility = View.GONE
            searchContainer.visibility = View.VISIBLE
            clearFields(clearWebView = true)
        } else if (webView.visibility == View.VISIBLE) {
            // Go back to search input
            clearFields(clearWebView = true)
            searchContainer.visibility = View.VISIBLE
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview and cancels a pending start. cameraSource is kept until the next
        // startCamera replaces it or onDestroy releases it.
        stopCameraPreview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The preview is stopped before the camera and detector are released, and the beep player
        // is released last.
        stopCameraPreview()
        cameraSource?.release()
        barcodeDetector?.release()
        mediaPlayer.release()
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a focused view there is no window token to pass, so the call is skipped.
        val currentFocus = currentFocus
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }
}
