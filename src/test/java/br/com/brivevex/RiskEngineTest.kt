/*
 * Checks the score, label and area that RiskEngine gives for points inside its sample zones,
 * outside them all, and when no place is known.
 */
package br.com.brivevex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RiskEngineTest {
    private val engine = RiskEngine(RuntimeEnvironment.getApplication())
    private val map = "Mapa Rota Segura • Salvador v3"

    @Test
    fun ratesEachLevelAndTheWorstOfOverlappingZones() {
        // The levels run 25 "ALTO RISCO", 45 "RISCO ELEVADO", 65 "ATENÇÃO" and, outside all zones,
        // 90 "MENOR RISCO".
        assertEquals(RiskResult(25, "ALTO RISCO", "ALTA", map, "Zona de amostra 1 (Liberdade)"), engine.analyzePoint(-12.945, -38.498))
        assertEquals(RiskResult(45, "RISCO ELEVADO", "ALTA", map, "Zona de amostra 3 (Periperi)"), engine.analyzePoint(-12.870, -38.480))
        assertEquals(RiskResult(65, "ATENÇÃO", "ALTA", map, "Zona de amostra 2 (Lapinha, sobrepõe a amostra 1)"), engine.analyzePoint(-12.960, -38.510))
        // At this point zones 1 and 2 overlap, and the lower-scoring zone 1 is reported.
        assertEquals("Zona de amostra 1 (Liberdade)", engine.analyzePoint(-12.952, -38.500).area)
    }

    @Test
    fun outsideEveryZoneAndWithoutAPlace() {
        assertEquals(RiskResult(90, "MENOR RISCO", "MÉDIA", "Fora das zonas AT/RE/AR • Salvador v3", null), engine.analyzePoint(-12.999, -38.456))
        // With no coordinates, the result scores 0 at "BAIXA" confidence with no area.
        assertEquals(RiskResult(0, "SEM LOCALIZAÇÃO", "BAIXA", "Não foi possível obter coordenadas", null), engine.unavailable())
    }
}
