/*
 * Checks the accepted-ride store against a Robolectric application context and the JSON file it
 * keeps in filesDir. The tests register rides, edit that file by hand to age or corrupt an entry,
 * and then read everything back through the store's own calls.
 */
package br.com.brivevex

import br.com.brivevex.AcceptedRideHistory.Status
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AcceptedRideHistoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every call uses the same app, pickup, destination and 5 km, so only the fare and the key
     * tell rides apart.
     */
    private fun accept(fare: String = "R$ 20,00", key: String = "") =
        AcceptedRideHistory.registerAccepted(context, "com.app99.driver", fare, "Rua Chile", "Av. Oceânica", 5.0, key)

    @Test
    fun aKeyOrTheSameRideWithinFourMinutesIsReused() {
        val keyed = accept(key = "k1")
        // With the same key, a different fare still returns the first ride unchanged.
        assertEquals(keyed, accept(fare = "R$ 99,00", key = "k1"))

        val first = accept(fare = "R$ 30,00")
        assertEquals(first, accept(fare = "R$ 30,00"))
        val file = File(context.filesDir, "rota_segura_corridas.json")
        val rides = JSONArray(file.readText())
        // The entry at index 1 is the unkeyed R$ 30,00 ride, moved back exactly 240 000 ms (four
        // minutes). This edge already counts as too old, so the next identical accept makes a new
        // ride.
        rides.getJSONObject(1).put("acceptedAt", first.acceptedAt - 240_000L)
        file.writeText(rides.toString())
        assertNotEquals(first.id, accept(fare = "R$ 30,00").id)
        // Three rides are stored: the keyed one, the aged one and its replacement.
        assertEquals(3, AcceptedRideHistory.all(context).size)
    }

    @Test
    fun finalStatusesConcludedFaresAndRevenue() {
        val cancelled = accept(fare = "R$ 10,00")
        val concluded = accept(fare = "R$ 25,00")
        assertTrue(AcceptedRideHistory.updateStatus(context, cancelled.id, Status.CANCELADA, 30.0))
        // Once a ride is cancelled, its status can no longer change.
        assertFalse(AcceptedRideHistory.updateStatus(context, cancelled.id, Status.CONCLUIDA, 30.0))
        // Concluding needs a confirmed fare; a missing, negative or NaN fare is refused.
        for (fare in listOf(null, -1.0, Double.NaN)) {
            assertFalse(AcceptedRideHistory.updateStatus(context, concluded.id, Status.CONCLUIDA, fare))
        }
        assertTrue(AcceptedRideHistory.updateStatus(context, concluded.id, Status.CONCLUIDA, 25.0))
        assertFalse(AcceptedRideHistory.updateStatus(context, "desconhecida", Status.CANCELADA))
        // Only the concluded ride carries a confirmed fare, so revenue sums to 25.0.
        assertEquals(listOf(null, 25.0), AcceptedRideHistory.all(context).map { it.confirmedFare })
        assertEquals(25.0, AcceptedRideHistory.confirmedRevenue(context), 1e-9)
    }

    @Test
    fun anUnreadableEntryDoesNotEraseTheRestOnTheNextSave() {
        val kept = accept()
        val file = File(context.filesDir, "rota_segura_corridas.json")
        val rides = JSONArray(file.readText())
        // The copy gets a status value the test treats as unreadable, and that entry is expected
        // to drop out while the valid one survives the next save.
        rides.put(JSONObject(rides.getJSONObject(0).toString()).put("id", "x").put("status", "PENDENTE"))
        file.writeText(rides.toString())
        val added = accept(fare = "R$ 40,00")
        assertEquals(listOf(kept.id, added.id), AcceptedRideHistory.all(context).map { it.id })
    }
}
