/*
 * Runs OfferReaderService under Robolectric with a fake window tree holding one offer, then reads
 * the overlay from the shadow window manager and checks the stores it writes. Setup makes a fresh
 * account, turns on the diagnostic log, saves a vehicle whose cost appears on the card and runs
 * onServiceConnected so the geocoder and risk engine exist. Analysis runs on the service's worker
 * thread, so the subscriber test waits for the card instead of reading it at once.
 */
package br.com.brivevex

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OfferReaderServiceTest {
    /**
     * These lines match the parser test's offer, so the expected fare, addresses and 7.5 km carry
     * over.
     */
    private val lines = listOf("UberX", "R$ 23,40", "4 min (1.3 km) de distância", "Rua Chile, 20, Centro",
        "Viagem de 15 min (6,2 km)", "Rua Lima e Silva, 300, Liberdade", "Aceitar")
    private lateinit var service: OfferReaderService

    @Before
    fun connect() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@motorista.com", "segredo1")
        service = Robolectric.setupService(OfferReaderService::class.java)
        FieldTestLogger.setEnabled(service, true)
        // 10 km per unit at 6.0 per unit gives the card's cost: 7.5 km needs 0.75 units, which
        // cost R$ 4,50.
        VehicleSettings.save(service, "Gasolina", 10.0, 6.0, true)
        // The system calls onServiceConnected when the user turns the service on.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    private fun event(type: Int, vararg text: String) = AccessibilityEvent.obtain(type).apply {
        packageName = "com.ubercab.driver"
        this.text.addAll(text)
    }

    private fun showOffer() {
        val root = AccessibilityNodeInfo.obtain()
        // Each line is padded with spaces that the service must trim.
        lines.forEach { line -> shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = " $line " }) }
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        idle()
    }

    /**
     * Only the overlay card is a TextView added to this window manager, so this gives the card's
     * text, or nothing after it is removed.
     */
    private fun overlay() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        .views.filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun aSubscriberGetsTheRiskTheCostAndAHistoryRowAndAcceptsOnce() {
        FirebaseFunctions.aprovarAssinaturaParaTeste(FirebaseAuth.getInstance().currentUser!!.uid)
        showOffer()
        val deadline = System.currentTimeMillis() + 10_000
        // The wait polls for up to ten seconds. Each idle() runs the main-thread post of a
        // finished analysis, and the placeholder card has no "Custo", so the loop exits only on
        // the final text.
        while (overlay().none { "Custo" in it } && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals(listOf(
            "Coleta: MENOR RISCO  •  90 pts  •  MÉDIA  •  RUA CHILE • CENTRO • nº 20\n" +
                "Destino: ALTO RISCO  •  25 pts  •  Zona de amostra 1 (Liberdade)  •  ALTA  •  RUA LIMA E SILVA • LIBERDADE • nº 300\n" +
                "Custo estimado: R$ 4,50"), overlay())
        val row = OfferHistory.recentOffers(service).single()
        assertEquals(listOf("com.ubercab.driver", "R$ 23,40", "MENOR RISCO", "ALTO RISCO"),
            listOf(row.sourceApp, row.fare, row.pickupRisk, row.destinationRisk))

        // Upper case still matches "Aceitar", since the check ignores case.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "ACEITAR"))
        val ride = AcceptedRideHistory.all(service).single()
        assertEquals(listOf("com.ubercab.driver", "R$ 23,40", "Rua Chile, 20, Centro", "Rua Lima e Silva, 300, Liberdade"),
            listOf(ride.sourceApp, ride.fareOffered, ride.pickup, ride.destination))
        assertEquals(7.5, ride.distanceKm!!, 1e-9)
        // The second click uses the same offer key, so the stored ride is reused and the list
        // stays unchanged.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "Aceitar"))
        assertEquals(listOf(ride), AcceptedRideHistory.all(service))
        service.onInterrupt()
        assertTrue(overlay().isEmpty())
    }

    @Test
    fun withoutASubscriptionTheOfferIsNotAnalysed() {
        showOffer()
        // Without access, the offer gets no card and no log entry, and the later click finds no
        // analysed offer.
        assertTrue(overlay().isEmpty())
        assertEquals(0, FieldTestLogger.count(service))
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "Aceitar"))
        assertTrue(AcceptedRideHistory.all(service).isEmpty())
    }
}
