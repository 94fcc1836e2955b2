/*
 * Checks OfflineGeocoder's matching rules on Salvador addresses: exact street and number,
 * abbreviated street types, a locality that differs from the stored one, a misspelled street, a
 * fallback to the locality alone, and input it cannot place.
 */
package br.com.brivevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineGeocoderTest {
    private val geocoder = OfflineGeocoder(RuntimeEnvironment.getApplication())

    @Test
    fun findsTheStreetWithAndWithoutItsLocality() {
        val exact = geocoder.find("Rua Chile, 20, Centro")!!
        // An exact street, number and locality give "ALTA" confidence.
        assertEquals(OfflineLocation(-12.9732, -38.5132, "ALTA", "RUA CHILE • CENTRO • nº 20"), exact)
        assertEquals("AVENIDA TANCREDO NEVES • CAMINHO DAS ARVORES • nº 1189",
            geocoder.find("Av. Tancredo Neves, 1189, Salvador")!!.matched)
        assertEquals("RUA 2 DE JULHO • CENTRO • nº 60", geocoder.find("Rua 2 de Julho, 60, Centro")!!.matched)
        val elsewhere = geocoder.find("R. Chile, 20, Barra")!!
        assertEquals("MÉDIA", elsewhere.confidence)
        // A known street in another locality keeps its coordinates but drops to "MÉDIA" and is
        // flagged for confirmation.
        assertEquals("RUA CHILE • CENTRO • nº 20 • BAIRRO DIVERGENTE (confirmar)", elsewhere.matched)
    }

    @Test
    fun correctsASpellingThenFallsBackToTheLocality() {
        val typo = geocoder.find("Avenida Oceanca, 200, Barra")!!
        // A misspelled street is matched to the nearest known spelling at "MÉDIA", without a
        // number or locality in the text.
        assertEquals(OfflineLocation(-13.0092, -38.5292, "MÉDIA", "AVENIDA OCEANICA • grafia corrigida"), typo)
        assertEquals(OfflineLocation(-13.000575, -38.458325, "MÉDIA", "Região aproximada: PITUBA"),
            geocoder.find("Rua Sem Cadastro, 10, Pituba"))
        // An unknown street in an unknown locality, or blank input, gives null.
        assertNull(geocoder.find("Rua Sem Cadastro, 10, Stella Maris"))
        assertNull(geocoder.find("  "))
    }
}
