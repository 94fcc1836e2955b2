/*
 * Reads the text of the active window on each accessibility event, parses it into an offer, and
 * for a new offer with premium access shows a placeholder card at once. A single worker thread
 * then geocodes the pickup and the destination, rates both with the risk engine and logs the
 * result, after which the main thread writes the rated legs and an optional cost onto the same
 * overlay card. A later click whose text holds "Aceitar" registers the last analysed offer as an
 * accepted ride. Fields are read and written from the main thread, while the worker touches only
 * the geocoder, the risk engine and the log.
 */
package br.com.brivevex

import android.accessibilityservice.AccessibilityService
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lê as ofertas dos aplicativos de corrida, avalia o risco da coleta e do destino e mostra o
 * resultado num cartão sobreposto à tela.
 */
class OfferReaderService : AccessibilityService() {
    private lateinit var geocoder: OfflineGeocoder
    private lateinit var riskEngine: RiskEngine
    /**
     * One thread runs the warm-up and then each analysis in submission order, so the geocoder is
     * never used by two tasks at once.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var overlay: TextView? = null
    /**
     * This holds the key of the last offer seen, whether or not it was analysed, so repeated
     * events for an unchanged screen stop at the check below.
     */
    private var lastKey: String? = null
    /** The app and the offer of the last analysis, which an "Aceitar" click registers. */
    private var analysed: Pair<String, ParsedOffer>? = null

    override fun onServiceConnected() {
        geocoder = OfflineGeocoder(this)
        riskEngine = RiskEngine(this)
        // Warm-up is queued before any analysis on the same single thread, so the first find runs
        // only after it finishes.
        worker.execute { geocoder.warmUp() }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Until an analysis has completed, analysed is null and clicks are ignored, even on an
            // accept button.
            val (app, offer) = analysed ?: return
            if (event.text.joinToString(" ").contains("Aceitar", ignoreCase = true)) {
                // The offer key goes with the ride, so a second accept click on the same offer
                // reuses the stored ride rather than adding another.
                AcceptedRideHistory.registerAccepted(this, app, offer.fare.orEmpty(), offer.pickup.orEmpty(),
                    offer.destination.orEmpty(), offer.totalKm(), key(offer))
            }
            return
        }
        val lines = mutableListOf<String>()
        rootInActiveWindow?.let { collect(it, lines) }
        val offer = OfferParser.parse(lines)
        val key = key(offer)
        // Screens with no fare are skipped. lastKey is recorded before the access check, so an
        // offer refused by the gate is not checked again while its fare, pickup and destination
        // stay the same.
        if (offer.fare == null || key == lastKey) return
        lastKey = key
        val sourceApp = event.packageName?.toString().orEmpty()
        // O acesso Premium continua obrigatório: sem ele a oferta não é analisada.
        if (PremiumAccessGate.autorizado()) analyse(sourceApp, offer)
        else PremiumAccessGate.verificar { autorizado -> if (autorizado) analyse(sourceApp, offer) }
    }

    override fun onInterrupt() = removeOverlay()

    override fun onDestroy() {
        removeOverlay()
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * joinToString writes null as "null", so a fare "R$ 23,40" with no addresses gives the key "R$
     * 23,40|null|null".
     */
    private fun key(offer: ParsedOffer) = listOf(offer.fare, offer.pickup, offer.destination).joinToString("|")

    private fun collect(node: AccessibilityNodeInfo, lines: MutableList<String>) {
        // The tree is walked depth-first, parent before children, so lines keep screen order. Text
        // is trimmed and empty text is dropped, which the parser relies on.
        node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { lines += it }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, lines) }
    }

    private fun analyse(sourceApp: String, offer: ParsedOffer) {
        // The placeholder appears at once on the main thread, so the card shows before the slow
        // geocoding starts.
        show(leg("Coleta", riskEngine.locating(), null) + "\n" + leg("Destino", riskEngine.locating(), null))
        val started = SystemClock.elapsedRealtime()
        worker.execute {
            val pickup = geocoder.find(offer.pickup)
            val destination = geocoder.find(offer.destination)
            // A place the geocoder cannot find is rated with unavailable() instead of a point, so
            // each leg always gets a result.
            val pickupRisk = pickup?.let { riskEngine.analyzePoint(it.lat, it.lon) } ?: riskEngine.unavailable()
            val destinationRisk = destination?.let { riskEngine.analyzePoint(it.lat, it.lon) } ?: riskEngine.unavailable()
            FieldTestLogger.append(this, sourceApp, offer, pickup, destination, pickupRisk, destinationRisk,
                SystemClock.elapsedRealtime() - started)
            main.post {
                // analysed is set only after the result is ready, so an accept click during the
                // analysis still refers to the previous offer or none.
                analysed = sourceApp to offer
                // A cost is added only when the overlay option of the vehicle settings is on;
                // otherwise the card ends at the destination line.
                val cost = if (VehicleSettings.enabled(this)) VehicleSettings.estimatedCost(this, offer.totalKm()) else null
                show(leg("Coleta", pickupRisk, pickup) + "\n" + leg("Destino", destinationRisk, destination) +
                    (cost?.let { "\nCusto estimado: " + VehicleSettings.money(it) } ?: ""))
            }
        }
    }

    /**
     * listOfNotNull drops a null area or place, and a blank confidence becomes null first, so a
     * leg reads like "Coleta: MENOR RISCO  •  90 pts  •  MÉDIA  •  RUA CHILE • CENTRO • nº 20"
     * with no empty parts.
     */
    private fun leg(title: String, risk: RiskResult, place: OfflineLocation?) =
        listOfNotNull("$title: ${risk.label}", "${risk.score} pts", risk.area, risk.confidence.ifBlank { null }, place?.matched)
            .joinToString("  •  ")

    private fun show(text: String) {
        // The card is built and added to the window only once; later calls only replace its text.
        val view = overlay ?: TextView(this).also { card ->
            // Same card as AuthActivity's fields and buttons: navy gradient, blue border, white text.
            fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
            card.setTextColor(Color.WHITE)
            card.textSize = 14f
            card.setPadding(dp(14), dp(12), dp(14), dp(12))
            card.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.rgb(10, 39, 84), Color.rgb(6, 24, 54))).apply {
                cornerRadius = dp(14).toFloat(); setStroke(dp(1), Color.rgb(0, 149, 255))
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP }
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(card, params)
            overlay = card
        }
        view.text = text
    }

    private fun removeOverlay() {
        overlay?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        // Clearing the field makes the next show build and add a fresh card.
        overlay = null
    }
}
