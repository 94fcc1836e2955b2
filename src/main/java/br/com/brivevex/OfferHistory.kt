/*
 * Reads the semicolon-separated report file from FieldTestLogger.reportFile, skips its header
 * line, and uses each row with at least 15 columns either to build running totals or to build
 * display entries. summary adds each row that has a valid, non-future date to five overlapping
 * Totals buckets and formats them as Portuguese text. recentOffers keeps only the last rows of the
 * file in a bounded deque, and renderRecentOffers turns those entries into styled cards inside a
 * LinearLayout. Both readers share parseCsv and parseDistance, and a read failure gives a fixed
 * message or an empty list instead of an exception.
 */
package br.com.brivevex

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Locale

object OfferHistory {

    /**
     * Mutable accumulator; a single row is usually added to several buckets, so each bucket keeps
     * its own count, fare and km.
     */
    private data class Totals(
        var count: Int = 0,
        var fare: Double = 0.0,
        var km: Double = 0.0
    ) {
        fun add(fareValue: Double, kmValue: Double) {
            count++
            fare += fareValue
            km += kmValue
        }
    }

    /**
     * Fields hold column text as read, except distance, which is already formatted; they come from
     * columns 0, 2, 3, 4+5, 6, 10, 9 and 13.
     */
    data class OfferEntry(
        val dateTime: String,
        val sourceApp: String,
        val fare: String,
        val distance: String,
        val pickup: String,
        val destination: String,
        val pickupRisk: String,
        val destinationRisk: String
    )

    /**
     * Captures the number before "km", with a dot or comma decimal, so "3,4 km" yields group
     * "3,4"; the word boundary keeps text such as "3kmh" from matching.
     */
    private val kmRegex = Regex("""(\d+(?:[.,]\d+)?)\s*km\b""", RegexOption.IGNORE_CASE)

    fun summary(context: Context): String {
        /**
         * A missing file gives a hint to enable logging instead of five zeroed rows.
         */
        val file = FieldTestLogger.reportFile(context)
        if (!file.exists()) {
            return "Nenhuma oferta registrada.\n\nAtive o registro de diagnóstico para começar a armazenar ofertas."
        }

        val today = LocalDate.now()
        /**
         * Subtracting 6 makes a window of today plus six earlier days, seven dates in all; the
         * 30-day start uses 29 for the same reason.
         */
        val last7Start = today.minusDays(6)
        val last30Start = today.minusDays(29)

        val dayTotals = Totals()
        val last7Totals = Totals()
        val last30Totals = Totals()
        val monthTotals = Totals()
        val yearTotals = Totals()

        /**
         * Covers I/O errors for the whole read; bad rows are skipped individually inside the loop
         * instead.
         */
        val loaded = runCatching {
            // The drop(1) skips the header row.
            file.useLines { lines ->
                lines.drop(1).forEach { line ->
                    val cols = parseCsv(line)

                    // Short rows are skipped so that the column indexes used below stay in range.
                    if (cols.size < 15) return@forEach

                    val offerDate = try {
                        // Only the first ten characters are parsed, the ISO date part of a
                        // date-time value; a row whose date fails to parse is dropped.
                        LocalDate.parse(cols[0].take(10))
                    } catch (e: DateTimeParseException) {
                        return@forEach
                    }

                    // Future-dated rows are kept out of every bucket.
                    if (offerDate.isAfter(today)) return@forEach

                    val fare = parseMoney(cols[3])
                    // Distance is the sum of columns 4 and 5, so "1,5 km" and "3 km" give 4.5.
                    val km = parseDistance(cols[4]) + parseDistance(cols[5])

                    if (offerDate == today) {
                        dayTotals.add(fare, km)
                    }

                    if (!offerDate.isBefore(last7Start)) {
                        last7Totals.add(fare, km)
                    }

                    if (!offerDate.isBefore(last30Start)) {
                        last30Totals.add(fare, km)
                    }

                    // The month is checked only inside the year test, so the same month of an
                    // earlier year is not counted.
                    if (offerDate.year == today.year) {
                        yearTotals.add(fare, km)

                        if (offerDate.monthValue == today.monthValue) {
                            monthTotals.add(fare, km)
                        }
                    }
                }
            }
        }

        /**
         * Any exception discards whatever partial totals were gathered.
         */
        if (loaded.isFailure) {
            return "Não foi possível carregar o histórico de ofertas. Verifique o arquivo de diagnóstico."
        }

        return listOf(
            formatRow("HOJE", dayTotals),
            formatRow("ÚLTIMOS 7 DIAS", last7Totals),
            formatRow("ÚLTIMOS 30 DIAS", last30Totals),
            formatRow("MÊS ATUAL", monthTotals),
            formatRow("ANO ATUAL", yearTotals)
        ).joinToString(separator = "\n\n")
    }

    private fun formatRow(title: String, totals: Totals): String {
        // The pt-BR locale gives a decimal comma, so a fare of 12.5 prints as "R$ 12,50" and 4.5
        // km prints as "4,5 km".
        val locale = Locale("pt", "BR")
        val currency = String.format(locale, "R$ %.2f", totals.fare)

        val km = String.format(locale, "%.1f km", totals.km)

        return "$title  •  ${totals.count} ofertas\n" +
            "$currency ofertados  |  $km"
    }

    /**
     * Strips "R$" and spaces. When a comma is present, dots count as thousands separators, so "R$
     * 1.234,56" becomes 1234.56; "12.50" with no comma is parsed as is. Unparsable text yields
     * 0.0, and that row is still counted.
     */
    private fun parseMoney(raw: String): Double {
        val cleaned = raw
            .replace("R$", "", ignoreCase = true)
            .replace(" ", "")
            .trim()

        val normalized = if (cleaned.contains(',')) {
            cleaned
                .replace(".", "")
                .replace(',', '.')
        } else {
            cleaned
        }

        return normalized.toDoubleOrNull() ?: 0.0
    }

    fun recentOffers(context: Context, limit: Int = 20): List<OfferEntry> {
        val file = FieldTestLogger.reportFile(context)
        if (!file.exists()) return emptyList()

        // Clamps the limit to 1..100, so a limit of 0 still returns one entry.
        val safeLimit = limit.coerceIn(1, 100)
        val result = ArrayDeque<OfferEntry>()

        return runCatching {
            file.useLines { lines ->
                lines.drop(1).forEach { line ->
                    val cols = parseCsv(line)

                    if (cols.size < 15) return@forEach

                    val distanceValue = parseDistance(cols[4]) + parseDistance(cols[5])
                    val distanceFormatted = String.format(
                        Locale("pt", "BR"),
                        "%.1f km",
                        distanceValue
                    )

                    result.addLast(
                        OfferEntry(
                            dateTime = cols[0],
                            sourceApp = cols[2],
                            fare = cols[3],
                            distance = distanceFormatted,
                            pickup = cols[6],
                            destination = cols[10],
                            pickupRisk = cols[9],
                            destinationRisk = cols[13]
                        )
                    )

                    // Works as a sliding window: with limit 20 over 50 valid rows, only rows 31 to
                    // 50 remain.
                    if (result.size > safeLimit) {
                        result.removeFirst()
                    }
                }
            }

            // Reversed so that the last row of the file comes first.
            result.toList().asReversed()
        }.getOrElse {
            emptyList()
        }
    }

    fun renderRecentOffers(context: Context, container: LinearLayout) {
        // Clears old views so that repeated calls do not stack duplicate cards.
        container.removeAllViews()

        val density = context.resources.displayMetrics.density
        val offers = recentOffers(context, 20)

        // This branch covers a missing file, a failed read and a file with no valid rows alike.
        if (offers.isEmpty()) {
            val empty = TextView(context).apply {
                text = "Nenhuma oferta encontrada no histórico."
                textSize = 13f
                setTextColor(Color.parseColor("#B6D6EB"))
                setPadding(
                    dp(density, 12),
                    dp(density, 16),
                    dp(density, 12),
                    dp(density, 16)
                )
            }
            container.addView(empty)
            return
        }

        offers.forEach { offer ->
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    dp(density, 14),
                    dp(density, 12),
                    dp(density, 14),
                    dp(density, 12)
                )
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.parseColor("#0A2754"),
                        Color.parseColor("#061836")
                    )
                ).apply {
                    cornerRadius = dp(density, 14).toFloat()
                    setStroke(dp(density, 1), Color.parseColor("#0095FF"))
                }
            }

            val cardParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(density, 10)
            }

            container.addView(card, cardParams)

            // Checked in order, so a source containing both "uber" and "99" is labelled Uber; any
            // other source keeps its raw text.
            val app = if (offer.sourceApp.contains("uber", ignoreCase = true)) {
                "Uber"
            } else if (offer.sourceApp.contains("99")) {
                "99"
            } else {
                offer.sourceApp
            }

            addText(context, card, density, "$app  •  ${offer.dateTime}", "#A8D7F3", 12f)
            addText(context, card, density, offer.fare, "#00E5FF", 22f, true)
            addText(context, card, density, "Coleta: ${offer.pickup}", "#FFFFFF", 13f)
            addText(context, card, density, "Destino: ${offer.destination}", "#FFFFFF", 13f)
            addText(context, card, density, "Distância estimada: ${offer.distance}", "#B6D6EB", 12f)
            addText(context, card, density, "Risco na coleta: ${offer.pickupRisk}", "#FFCC66", 12f)
            addText(context, card, density, "Risco no destino: ${offer.destinationRisk}", "#FFCC66", 12f)
        }
    }

    private fun addText(
        context: Context,
        parent: LinearLayout,
        density: Float,
        text: String,
        color: String,
        size: Float,
        bold: Boolean = false
    ) {
        val view = TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(Color.parseColor(color))
            setPadding(0, dp(density, 3), 0, dp(density, 3))
            if (bold) {
                setTypeface(null, Typeface.BOLD)
            }
        }

        parent.addView(view)
    }

    // Splits a semicolon-separated line; inside quotes, a doubled quote stands for one quote.
    private fun parseCsv(line: String): List<String> {
        val values = mutableListOf<String>()
        val current = StringBuilder()

        var inQuotes = false
        var index = 0

        while (index < line.length) {
            val char = line[index]

            when {
                // A doubled quote inside quotes gives one literal quote; this index++ plus the one
                // at the loop end skips both characters.
                char == '"' && inQuotes && index + 1 < line.length && line[index + 1] == '"' -> {
                    current.append('"')
                    index++
                }

                // Any other quote toggles quoted mode and is not kept in the value.
                char == '"' -> {
                    inQuotes = !inQuotes
                }

                // Only a semicolon outside quotes ends a field.
                char == ';' && !inQuotes -> {
                    values.add(current.toString())
                    current.setLength(0)
                }

                else -> {
                    current.append(char)
                }
            }

            index++
        }

        // The last field is added after the loop, so an empty line yields one empty field and a
        // trailing semicolon yields a trailing empty field; a;"b;c" parses to [a, b;c].
        values.add(current.toString())

        return values
    }

    private fun dp(density: Float, value: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 14 at density 2.625 gives
        // 36.75 + 0.5 = 37.25, which becomes 37.
        return (value * density + 0.5f).toInt()
    }

    private fun parseDistance(raw: String): Double {
        // Only the first km figure in the text is used.
        val match = kmRegex.find(raw)

        if (match == null) {
            return 0.0
        }

        // The comma becomes a dot so that "2,5" parses as 2.5; no match or unparsable text gives
        // 0.0.
        val value = match.groupValues[1]
            .replace(',', '.')

        return value.toDoubleOrNull() ?: 0.0
    }
}
