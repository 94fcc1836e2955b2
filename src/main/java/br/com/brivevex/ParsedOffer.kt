package br.com.brivevex

/** Leitura estruturada de uma oferta. Aceita ausência de qualquer campo. */
data class ParsedOffer(
    val fare: String? = null,            // "R$ 28,90"
    val pickupMetric: String? = null,    // "3 min (1.2 km)"
    val tripMetric: String? = null,      // "12 min (8.5 km)"
    val pickup: String? = null,
    val destination: String? = null
) {
    /** Extrai (minutos, distância km) de um trecho "X min (Y km)". */
    private fun nums(s: String?): Pair<Double, Double>? {
        if (s == null) return null
        // Minutes must be whole digits, and kilometres need a '.' or ',' separator. "3 min (1.2
        // km)" gives (3.0, 1.2).
        val m = Regex("(\\d+)\\s*(?:min|minutos?).*?(\\d+[.,]\\d*)\\s*km",
            RegexOption.IGNORE_CASE).find(s) ?: return null
        val min = m.groupValues[1].toDoubleOrNull() ?: return null
        val km = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return null
        return min to km
    }

    /**
     * With a comma, dots are dropped as thousands separators before the comma becomes the decimal
     * point: "R$ 1.234,56" gives 1234.56. Without one, "R$ 25.90" is read as it stands.
     */
    fun fareValue(): Double? = fare
        ?.replace("R$", "")?.replace(" ", "")
        ?.let { if (it.contains(',')) it.replace(".", "").replace(',', '.') else it }?.toDoubleOrNull()

    fun totalKm(): Double? {
        val e = nums(pickupMetric); val v = nums(tripMetric)
        // Both legs are summed when both parse (1.2 + 8.5 = 9.7). Otherwise the trip leg wins,
        // then pickup, then null.
        return if (e != null && v != null) e.second + v.second else v?.second ?: e?.second
    }

    fun totalMinutes(): Double? {
        val e = nums(pickupMetric); val v = nums(tripMetric)
        return if (e != null && v != null) e.first + v.first else v?.first ?: e?.first
    }
}
