/*
 * Exercises MainActivity through Robolectric: the history and the diagnostic log are filled by
 * appending an evaluation to the log and relaunching, and the vehicle form is saved with good and
 * bad values and then read back in a new activity. A fresh launch is how each test sees stored
 * state, because the history is drawn on resume and the vehicle form is filled only in onCreate.
 */
package br.com.brivevex

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun historyShowsTheLoggedOffersAndDiagnosticsClearThem() {
        val activity = launch()
        val log = activity.requireViewById<Switch>(R.id.switchFieldLog)
        val summary = activity.requireViewById<TextView>(R.id.historySummary)
        // The summary starts with the empty-history text while the log is still empty.
        assertTrue(summary.text.startsWith("Nenhuma oferta registrada."))

        // Clicking the switch turns the log on, which append needs in order to store the
        // evaluation.
        log.performClick()
        assertTrue(FieldTestLogger.enabled(activity))
        val offer = ParsedOffer("R$ 28,90", "3 min (1.2 km)", "12 min (8.5 km)", "Rua Chile, Centro", "Av. Oceânica, Barra")
        // The score, label, confidence, source and area all repeat for both legs, since only the
        // stored row matters here.
        val risk = RiskResult(90, "MENOR RISCO", "MÉDIA", "teste", null)
        FieldTestLogger.append(activity, "com.ubercab.driver", offer, null, null, risk, risk, 12)
        // A second launch redraws the history from the stored log, which the first activity would
        // do only on resume.
        val again = launch()
        val text = again.requireViewById<TextView>(R.id.historySummary).text.toString()
        // The summary adds both legs of the offer: 1.2 km to pickup plus 8.5 km of trip gives "9,7
        // km", with a comma.
        assertTrue(text.startsWith("HOJE  •  1 ofertas\nR$ 28,90 ofertados  |  9,7 km"))
        val list = again.requireViewById<LinearLayout>(R.id.historyOfferList)
        assertTrue("R$ 28,90" in list.all().filterIsInstance<TextView>().map { it.text.toString() })
        assertEquals("Registro de diagnóstico  •  1 avaliações salvas", again.requireViewById<Switch>(R.id.switchFieldLog).text)

        // Clearing the diagnostic log is expected to empty the history as well.
        again.tap("APAGAR RELATÓRIO")
        assertEquals(0, FieldTestLogger.count(again))
        assertTrue(again.requireViewById<TextView>(R.id.historySummary).text.startsWith("Nenhuma oferta registrada."))
    }

    @Test
    fun vehicleSavesParsedValuesAndRefusesBadOnes() {
        val activity = launch()
        // Index 1 of the fuel list is "Etanol", as the assertion after saving shows.
        activity.requireViewById<Spinner>(R.id.vehicleFuelType).setSelection(1)
        // The efficiency uses a comma and the price a dot; both must parse.
        activity.requireViewById<EditText>(R.id.vehicleEfficiency).setText("12,5")
        activity.requireViewById<EditText>(R.id.vehiclePrice).setText("5.80")
        activity.requireViewById<Switch>(R.id.vehicleShowOverlay).isChecked = true
        activity.tap("SALVAR VEÍCULO")
        assertEquals("Veículo salvo.", toast())
        assertEquals("Etanol", VehicleSettings.type(activity))
        assertEquals(12.5, VehicleSettings.efficiency(activity), 1e-6)
        assertEquals(5.8, VehicleSettings.price(activity), 1e-6)
        assertTrue(VehicleSettings.enabled(activity))

        // "0" is refused by save and "doze" fails to parse. In both cases nothing stored changes,
        // not even the overlay flag switched off just before.
        for (bad in listOf("0", "doze")) {
            activity.requireViewById<EditText>(R.id.vehicleEfficiency).setText(bad)
            activity.requireViewById<Switch>(R.id.vehicleShowOverlay).isChecked = false
            activity.tap("SALVAR VEÍCULO")
            assertEquals("Informe um consumo maior que zero e um preço válido.", toast())
            assertEquals(12.5, VehicleSettings.efficiency(activity), 1e-6)
            assertTrue(VehicleSettings.enabled(activity))
        }

        val reopened = launch()
        assertEquals("Etanol", reopened.requireViewById<Spinner>(R.id.vehicleFuelType).selectedItem)
        // Stored numbers come back in pt-BR format with two decimals.
        assertEquals("12,50", reopened.requireViewById<EditText>(R.id.vehicleEfficiency).text.toString())
        assertEquals("5,80", reopened.requireViewById<EditText>(R.id.vehiclePrice).text.toString())
        assertTrue(reopened.requireViewById<Switch>(R.id.vehicleShowOverlay).isChecked)
        // After the saved Etanol, the label uses "L" as its unit.
        assertEquals("Consumo (km/L)", reopened.requireViewById<TextView>(R.id.vehicleEfficiencyLabel).text)
    }
}
