package br.com.brivevex

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Log de teste de campo gravado no próprio celular. Quando o log está ativo, cada
 * oferta processada vira UMA linha de CSV em:
 *   filesDir/rota_segura_beta_report.csv
 *
 * Ligado pela preferência field_test_log. Off por padrão.
 */
object FieldTestLogger {
    const val KEY_FIELD_LOG = "field_test_log"
    private const val KEY_INSTALL_ID = "beta_install_id"
    private const val KEY_STARTED_AT = "beta_started_at"
    private const val FILE_NAME = "rota_segura_beta_report.csv"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("copiloto_prefs", Context.MODE_PRIVATE).getBoolean(KEY_FIELD_LOG, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        val p: SharedPreferences = context.getSharedPreferences("copiloto_prefs", Context.MODE_PRIVATE)
        val editor = p.edit().putBoolean(KEY_FIELD_LOG, enabled)
        // Marca o início do beta só na primeira ativação
        if (enabled && p.getLong(KEY_STARTED_AT, 0L) == 0L) {
            editor.putLong(KEY_STARTED_AT, System.currentTimeMillis())
        }
        editor.apply()
    }

    fun reportFile(context: Context): File = File(context.filesDir, FILE_NAME)

    /** Anexa uma linha com o detalhe geográfico + risco de uma oferta (CSV). */
    @Synchronized
    fun append(
        context: Context,
        sourceApp: String,
        offer: ParsedOffer,
        pickup: OfflineLocation?,
        destination: OfflineLocation?,
        pickRisk: RiskResult,
        destRisk: RiskResult,
        elapsedMs: Long
    ) {
        if (!enabled(context)) return
        val prefs = context.getSharedPreferences("copiloto_prefs", Context.MODE_PRIVATE)
        // The 8-character id is created once and then reused. Clear keeps it, so rows from one
        // install share an id.
        val id = prefs.getString(KEY_INSTALL_ID, null) ?: run {
            val generated = UUID.randomUUID().toString().take(8)
            prefs.edit().putString(KEY_INSTALL_ID, generated).apply()
            generated
        }
        // The whole append runs under the object's lock, so concurrent calls can't write two
        // headers or interleave rows.
        val out = reportFile(context)
        // The header is written only when the file is missing, including the first append after
        // clear deletes it.
        if (!out.exists()) {
            out.writeText(
                "timestamp;tester_id;source_app;fare;pickup_metric;trip_metric;pickup_raw;pickup_match;pickup_confidence;pickup_risk;" +
                    "destination_raw;destination_match;destination_confidence;destination_risk;resolve_ms\n"
            )
        }

        // The field order must match the header columns.
        val row = listOf(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
            id,
            sourceApp,
            offer.fare,
            offer.pickupMetric,
            offer.tripMetric,
            offer.pickup,
            pickup?.matched,
            pickup?.confidence,
            pickRisk.label,
            offer.destination,
            destination?.matched,
            destination?.confidence,
            destRisk.label,
            elapsedMs.toString()
        ).joinToString(";") { field -> field.csv() }
        out.appendText(row + "\n")
    }

    /** Apaga o relatório local e remove a data de início do beta. */
    fun clear(context: Context) {
        reportFile(context).delete()
        context.getSharedPreferences("copiloto_prefs", Context.MODE_PRIVATE)
            .edit().remove(KEY_STARTED_AT).apply()
    }

    /** Quantas avaliações já estão salvas (linhas de dado, sem o cabeçalho). */
    fun count(context: Context): Int {
        val f = reportFile(context)
        if (!f.exists()) return 0
        // This subtracts the header line. An empty file gives -1, which is clamped to 0.
        return f.useLines { lines -> lines.count() - 1 }.coerceAtLeast(0)
    }

    /**
     * Every field is quoted, inner quotes doubled and CR/LF turned into spaces, so one offer is
     * always one line, which count relies on. Null becomes an empty quoted field; a"b is written
     * as "a""b".
     */
    private fun String?.csv(): String = "\"" + (this ?: "")
        .replace("\r", " ")
        .replace("\n", " ")
        .replace("\"", "\"\"") + "\""
}
