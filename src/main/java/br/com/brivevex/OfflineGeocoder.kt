/*
 * Resolves free-text addresses to coordinates from a bundled SQLite database opened read-only.
 * find sends the text through parse, which yields street candidates, a primary locality, locality
 * candidates and a house number. It then tries, in order, exact street matches with and then
 * without the locality, a spelling correction that is used only when a single name is close
 * enough, and finally a locality centroid, and it returns the first hit. The parse helpers share
 * regex normalization, so every name compared with the database is uppercase ASCII.
 */
package br.com.brivevex

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

// Forte quando existe; fallback honesto sem inventar ponto exato.
class OfflineGeocoder(private val context: Context) {
    /**
     * On first access, the asset is copied into filesDir with a 1 MiB buffer when the copy is
     * missing or smaller than 1,000,000 bytes, and then opened read-only; every later query reuses
     * this handle.
     */
    private val db: SQLiteDatabase by lazy {
        val out = File(context.filesDir, "salvador_addresses_v2.db")
        if (!out.exists() || out.length() < 1_000_000) {
            context.assets.open("salvador_addresses.db").use { input -> FileOutputStream(out).use { output -> input.copyTo(output, 1 shl 20) } }
        }
        SQLiteDatabase.openDatabase(out.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Forces the lazy copy and open to happen here instead of on the first find.
     */
    fun warmUp() { db.rawQuery("SELECT 1", null).use { it.moveToFirst() } }

    /**
     * Returns null for blank input or when no tier matches; within each tier, candidates are tried
     * in parse order.
     */
    fun find(raw: String?): OfflineLocation? {
        if (raw.isNullOrBlank()) return null
        val p = parse(raw)
        for (street in p.streetCandidates) {
            queryExact(street, p.locality, p.number, true)?.let { return it }
            queryExact(street, p.locality, p.number, false)?.let { return it }
        }
        for (street in p.streetCandidates) queryTypo(street, p.locality, p.number)?.let { return it }
        for (loc in p.localityCandidates) locality(loc)?.let { return it }
        return null
    }

    /**
     * Scores up to 120 rows for the street and keeps the lowest score, and a tie keeps the earlier
     * row because the comparison is strict. Example: asking for 150 against row 158, quality 2, in
     * the same locality gives 8 + 0 + 12 = 20.
     */
    private fun queryExact(street: String, locality: String, number: Int?, useLocality: Boolean): OfflineLocation? {
        val sel = if (useLocality && locality.isNotBlank()) "street=? AND locality=?" else "street=?"
        val args = if (useLocality && locality.isNotBlank()) arrayOf(street, locality) else arrayOf(street)
        db.query("addr", arrayOf("locality", "num", "lat", "lon", "quality"), sel, args, null, null, null, "120").use { c ->
            var best: OfflineLocation? = null
            var score = Double.MAX_VALUE
            while (c.moveToNext()) {
                val loc = c.getString(0)
                val n = c.getInt(1)
                val lat = c.getDouble(2)
                val lon = c.getDouble(3)
                val quality = c.getInt(4)
                // Menor pontuação vence: distância do número, bairro divergente e qualidade do registro
                val numPart = when {
                    // A row numbered 0 costs 20, and a missing or non-positive requested number
                    // costs 8.
                    number != null && number > 0 && n > 0 -> abs(n - number).toDouble()
                    n == 0 -> 20.0
                    else -> 8.0
                }
                val locPart = if (locality.isNotBlank() && loc != locality) 100.0 else 0.0
                val value = numPart + locPart + ((quality.coerceAtLeast(1) - 1) * 12)
                if (value < score) {
                    score = value
                    // ALTA needs the locality filter and a score of at most 30, so an exact number
                    // at quality 3 (24) qualifies but quality 4 (36) does not.
                    val strict = useLocality && value <= 30
                    best = OfflineLocation(lat, lon, if (strict) "ALTA" else "MÉDIA", "$street • $loc • nº $n" + if (locality.isNotBlank() && loc != locality) " • BAIRRO DIVERGENTE (confirmar)" else "")
                }
            }
            return best
        }
    }

    /**
     * Works only for a type word followed by a name of at least 7 characters. "RUA CARLOS GOMEZ"
     * searches "RUA CARL%", and each distinct name found is kept if it is within edit distance
     * two.
     */
    private fun queryTypo(street: String, locality: String, number: Int?): OfflineLocation? {
        val parts = street.split(' ', limit = 2)
        if (parts.size != 2 || parts[1].length < 7) return null
        val prefix = parts[1].take(4)
        val names = linkedSetOf<String>()
        db.query("addr", arrayOf("street"), "street LIKE ?", arrayOf("${parts[0]} $prefix%"), "street", null, null, "80").use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0)
                if (editDistanceAtMostTwo(street, name)) names += name
            }
        }
        // Só corrige a grafia quando há um único candidato próximo
        if (names.size != 1) return null
        val match = names.first()
        // A corrected match is always downgraded to MÉDIA and labelled, trying with the locality
        // first and then without it.
        return queryExact(match, locality, number, true)?.copy(confidence = "MÉDIA", matched = "$match • grafia corrigida")
            ?: queryExact(match, locality, number, false)?.copy(confidence = "MÉDIA", matched = "$match • grafia corrigida")
    }

    // Levenshtein com uma linha só, abortando assim que toda a linha passa de 2
    private fun editDistanceAtMostTwo(a: String, b: String): Boolean {
        // Lengths that differ by more than two cannot be within distance two.
        if (abs(a.length - b.length) > 2) return false
        // Holds one DP row, the distance from the first i characters of a to each prefix of b.
        val prev = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            var diag = prev[0]
            prev[0] = i + 1
            for (j in b.indices) {
                val old = prev[j + 1]
                prev[j + 1] = minOf(prev[j + 1] + 1, prev[j] + 1, diag + if (a[i] == b[j]) 0 else 1)
                diag = old
            }
            // Once every cell in the row exceeds 2, no later row can drop back under it.
            if (prev.minOrNull() ?: 3 > 2) return false
        }
        return prev[b.length] <= 2
    }

    private fun locality(loc: String): OfflineLocation? {
        if (loc.isBlank()) return null
        // The centroid is used only when the row's n is at least 3.
        db.query("locality_centroid", arrayOf("lat", "lon", "n"), "locality=?", arrayOf(loc), null, null, null, "1").use { c ->
            if (c.moveToFirst() && c.getInt(2) >= 3) return OfflineLocation(c.getDouble(0), c.getDouble(1), "MÉDIA", "Região aproximada: $loc")
        }
        return null
    }

    private data class Parsed(val streetCandidates: List<String>, val locality: String, val localityCandidates: List<String>, val number: Int?)

    private fun parse(raw: String): Parsed {
        /**
         * Removes empty parts and the city, state and country tokens.
         */
        val parts = raw.split(',').map { norm(it) }.filter { it.isNotBlank() && it != "SALVADOR" && it != "BA" && it != "BRASIL" }
        val streets = linkedSetOf<String>()
        var number: Int? = null
        for (part in parts) {
            // Only the first standalone 1 to 6 digit number across all parts is kept. A number
            // followed by "DE", as in "RUA 2 DE JULHO", belongs to the street name.
            Regex("(?:^| )(\\d{1,6})(?:$| (?!DE\\b))").find(part)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { if (number == null) number = it }
            // Removes those same numbers from the part, keeping "2 DE JULHO" intact through the
            // same lookahead.
            val noNum = part.replace(Regex("(?:^| )\\d{1,6}(?:$| (?!DE\\b))"), " ").replace(Regex("\\s+"), " ").trim()
            expandStreet(noNum)?.let { streets += it }
            // Also catches a street type in mid-text, so "PROXIMO AO MERCADO RUA CHILE" adds "RUA
            // CHILE".
            Regex("\\b(R|RUA|AV|AVENIDA|TV|TRAVESSA|LG|LARGO|AL|ALAMEDA|PC|PRACA|ESTR|ESTRADA|ROD|RODOVIA|BR)[ .-]+(.+)$").find(noNum)?.let { expandStreet(it.value)?.let { s -> streets += s } }
        }
        val localities = linkedSetOf<String>()
        /**
         * Walks from the end, skipping street-like and all-digit parts, and collects at most three
         * localities.
         */
        for (part in parts.asReversed()) {
            if (looksStreet(part) || part.matches(Regex("\\d+"))) continue
            localities += stripPoi(part)
            if (localities.size >= 3) break
        }
        /**
         * The primary locality may be blank, and blanks are dropped from the candidate list.
         */
        return Parsed(streets.toList(), localities.firstOrNull().orEmpty(), localities.filter { it.isNotBlank() }, number)
    }

    /**
     * Only the first matching abbreviation is expanded, so "AV. SETE DE SETEMBRO" becomes "AVENIDA
     * SETE DE SETEMBRO". Returns null when the result does not start with a street type.
     */
    private fun expandStreet(input: String): String? {
        var s = stripPoi(input)
        val repl = listOf(
            Regex("^AVDA\\.?\\s+") to "AVENIDA ", Regex("^TRAV\\.?\\s+") to "TRAVESSA ", Regex("^PCA\\.?\\s+") to "PRACA ",
            Regex("^EST\\.?\\s+") to "ESTRADA ", Regex("^R\\.?\\s+") to "RUA ", Regex("^AV\\.?\\s+") to "AVENIDA ",
            Regex("^TV\\.?\\s+") to "TRAVESSA ", Regex("^LG\\.?\\s+") to "LARGO ", Regex("^AL\\.?\\s+") to "ALAMEDA ",
            Regex("^(PC|PCA)\\.?\\s+") to "PRACA ", Regex("^ESTR\\.?\\s+") to "ESTRADA ", Regex("^ROD\\.?\\s+") to "RODOVIA ",
            Regex("^BR[ -]?(\\d+)") to "RODOVIA BR $1"
        )
        for ((re, text) in repl) if (re.containsMatchIn(s)) { s = s.replace(re, text); break }
        if (!looksStreet(s)) return null
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * "EDIFICIO SOL RUA X" becomes "RUA X", and text with no street word after the prefix is left
     * unchanged.
     */
    private fun stripPoi(s: String): String =
        s.replace(Regex("^(ED|EDIFICIO|COND|CONDOMINIO|RESIDENCIAL|LOTEAMENTO)\\.?\\s+.*?\\b(?=(R|RUA|AV|AVENIDA|TV|TRAVESSA|LG|LARGO|AL|ALAMEDA|PC|PRACA|ESTR|ESTRADA|ROD|RODOVIA|BR)\\b)"), "").trim()

    private fun looksStreet(s: String) = Regex("^(R|RUA|AV|AVENIDA|TV|TRAVESSA|LG|LARGO|AL|ALAMEDA|PC|PCA|PRACA|ESTR|ESTRADA|ROD|RODOVIA|BR)\\b").containsMatchIn(s)
    /**
     * "Praça da Sé" becomes "PRACA DA SE", and anything except letters, digits, spaces, dots and
     * hyphens becomes a space.
     */
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9 .-]+"), " ").replace(Regex("\\s+"), " ").trim()
}
