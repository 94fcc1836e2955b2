/*
 * Checks OfferParser on plain line lists and the numbers ParsedOffer derives from its fare and leg
 * texts, with no Android runtime.
 */
package br.com.brivevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfferParserTest {
    @Test
    fun readsTheLargestFareBothLegsAndTheirAddresses() {
        val offer = OfferParser.parse(listOf(
            "UberX", "R$ 18,50", "R$ 23,40", "4 min (1.3 km) de distância", "Rua Chile, 20, Centro",
            "Viagem de 15 min (6,2 km)", "Rua Lima e Silva, 300, Liberdade", "Aceitar"
        ))
        // Of the two fares, the larger, R$ 23,40, is taken, and the lines after each leg metric
        // become its address.
        assertEquals(ParsedOffer("R$ 23,40", "4 min (1.3 km) de distância", "Viagem de 15 min (6,2 km)",
            "Rua Chile, 20, Centro", "Rua Lima e Silva, 300, Liberdade"), offer)
        assertEquals(23.4, offer.fareValue()!!, 1e-9)
        // Km and minutes add both legs: 1.3 + 6.2 = 7.5 km and 4 + 15 = 19 min; the comma in "6,2"
        // reads as a decimal point.
        assertEquals(7.5, offer.totalKm()!!, 1e-9)
        assertEquals(19.0, offer.totalMinutes()!!, 1e-9)
    }

    @Test
    fun aScreenWithoutAFareHasNoFare() {
        val offer = OfferParser.parse(listOf("Você está online", "Procurando viagens", "12 min (5.0 km)"))
        assertNull(offer.fare)
        assertNull(offer.fareValue())
        assertNull(offer.pickup)
    }

    @Test
    fun parsedOfferReadsThousandsAndFallsBackToOneLeg() {
        val offer = ParsedOffer(fare = "R$ 1.234,56", tripMetric = "12 min (8.5 km)")
        // In fares the dot groups thousands and the comma is the decimal mark.
        assertEquals(1234.56, offer.fareValue()!!, 1e-9)
        assertEquals(8.5, offer.totalKm()!!, 1e-9)
        assertEquals(12.0, offer.totalMinutes()!!, 1e-9)
        // A leg without a km figure gives no distance, so totalKm is null.
        assertNull(ParsedOffer(pickupMetric = "3 min").totalKm())
    }
}
