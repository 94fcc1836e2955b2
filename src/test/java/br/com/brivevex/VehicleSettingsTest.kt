/*
 * Checks VehicleSettings through Robolectric's application context. A refused save must leave
 * nothing stored, and later saves set the estimated cost and the unit for each fuel type.
 */
package br.com.brivevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VehicleSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun saveRefusesAZeroEfficiencyAndTheCostFollowsTheSavedValues() {
        assertThrows(IllegalArgumentException::class.java) { VehicleSettings.save(context, "GNV", 0.0, 4.5, true) }
        // Nothing has been stored yet, so the cost is null and the unit is the default L.
        assertNull(VehicleSettings.estimatedCost(context, 24.0))
        assertEquals("L", VehicleSettings.unit(context))

        VehicleSettings.save(context, "GNV", 12.0, 4.5, true)
        // 24 / 12 = 2 units at 4.5 each, so 9.0 is expected, within 1e-6.
        assertEquals(9.0, VehicleSettings.estimatedCost(context, 24.0)!!, 1e-6)
        assertNull(VehicleSettings.estimatedCost(context, null))
        assertEquals("m³", VehicleSettings.unit(context))
        VehicleSettings.save(context, "Elétrico", 6.0, 0.9, false)
        assertEquals("kWh", VehicleSettings.unit(context))
    }

    @Test
    fun moneyIsBrazilianReais() = assertEquals("R$ 1234,50", VehicleSettings.money(1234.5))
}
