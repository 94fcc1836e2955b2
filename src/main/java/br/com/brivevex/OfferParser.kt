/*
 * Reads a list of text lines and pulls out a trip offer: the line holding the largest "R$" fare,
 * the first two lines showing minutes and km, and an address-like line after each of those two
 * lines. parse drives the work, and the regexes and helpers are only called from it.
 */
package br.com.brivevex

object OfferParser {
    private val fareRegex   = Regex("^R\\$\\s*\\d+[.,]\\d{2}$", RegexOption.IGNORE_CASE)
    private val metricRegex = Regex("\\b\\d+\\s*(?:min|minutos?)\\b.*?\\(?(\\d+[.,]\\d*)\\s*km\\)?", RegexOption.IGNORE_CASE)
    private val hints       = Regex("^(?:R\\.|Rua|Av\\.|Avenida|Travessa|Tv\\.|Alameda|Praça|Estrada|Estr\\.|Rodovia|Ladeira|Viela|Beco|Condomínio|Conjunto|Largo)\\b", RegexOption.IGNORE_CASE)

    private fun money(s: String): Double {
        // The comma becomes the decimal point: "R$ 25,90" and "R$ 25.90" give 25.9.
        // Unparsable text gives 0.0.
        return s.replace("R$","").replace(" ","").replace(',','.').toDoubleOrNull() ?: 0.0
    }

    // Looks at most four lines after `from` (and before `until`) for something that reads like an address.
    private fun addr(l: List<String>, from: Int, until: Int): String? {
        // Line from+5 is excluded, so at most four lines are checked, and `until` stops the search
        // early.
        val upper = minOf(until, from + 5, l.size)
        for (j in (from+1) until upper) {
            val s = l[j]
            if (hints.containsMatchIn(s)) return s
            // A comma line counts as an address only when it is not itself a metric or fare line.
            if (s.contains(',') && !metricRegex.containsMatchIn(s) && !fareRegex.matches(s)) return s
        }
        return null
    }

    fun parse(l: List<String>): ParsedOffer {
        val moneyIdx = l.mapIndexedNotNull { i, s -> if (fareRegex.matches(s)) i else null }
        // The line with the highest amount wins and keeps its text: "R$ 8,50" and "R$ 25,90" give
        // "R$ 25,90".
        val fare = moneyIdx.maxByOrNull { money(l[it]) }?.let { l[it] }
        val metIdx = l.mapIndexedNotNull { i, s -> if (metricRegex.containsMatchIn(s)) i else null }
        val m1 = metIdx.getOrNull(0); val m2 = metIdx.getOrNull(1)
        val t1 = m1?.let { l[it] }; val t2 = m2?.let { l[it] }
        // The first address search stops before the second metric line, so a1 cannot take that
        // leg's address.
        val a1 = m1?.let { addr(l, it, m2 ?: l.size) }
        val a2 = m2?.let { addr(l, it, l.size) }
        return ParsedOffer(fare, t1, t2, a1, a2)
    }
}
