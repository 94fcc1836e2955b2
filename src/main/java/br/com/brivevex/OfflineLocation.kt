/*
 * Geocode result holding coordinates, a confidence label and the matched description.
 */
package br.com.brivevex

data class OfflineLocation(val lat: Double, val lon: Double, val confidence: String, val matched: String)
