/*
 * Keeps a history of accepted rides as a JSON array in a file in the app's private files
 * directory. Each public method is synchronized on the object and reads the whole file through
 * all(). The write paths then modify the list in memory and pass it to save(), which rewrites the
 * whole file. registerAccepted() adds rides with status ACEITA, updateStatus() moves a ride out of
 * ACEITA once, and confirmedRevenue() totals the completed fares.
 */
package br.com.brivevex

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AcceptedRideHistory {
    private const val FILE_NAME = "rota_segura_corridas.json"

    enum class Status {
        ACEITA,
        CANCELADA,
        CONCLUIDA
    }

    data class Ride(
        val id: String,
        val acceptedAt: Long,
        val sourceApp: String,
        val fareOffered: String,
        val pickup: String,
        val destination: String,
        val distanceKm: Double?,
        val status: Status,
        val confirmedFare: Double? = null,
        val acceptanceKey: String = ""
    )

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    @Synchronized
    fun all(context: Context): List<Ride> {
        val source = file(context)
        /**
         * A missing file means nothing has been saved yet, so the result is empty and nothing is
         * logged.
         */
        if (!source.exists()) return emptyList()
        /**
         * An entry with a missing required key or an unknown status name is skipped, so the next
         * save keeps the rest. Only a file that isn't a JSON array reads as an empty list.
         */
        return runCatching {
            val array = JSONArray(source.readText())
            (0 until array.length()).mapNotNull { index -> runCatching {
                val item = array.getJSONObject(index)
                Ride(
                    id = item.getString("id"),
                    acceptedAt = item.getLong("acceptedAt"),
                    sourceApp = item.getString("sourceApp"),
                    fareOffered = item.optString("fareOffered"),
                    pickup = item.optString("pickup"),
                    destination = item.optString("destination"),
                    distanceKm = if (item.isNull("distanceKm")) null else item.optDouble("distanceKm"),
                    status = Status.valueOf(item.getString("status")),
                    confirmedFare = if (item.isNull("confirmedFare")) null else item.optDouble("confirmedFare"),
                    acceptanceKey = item.optString("acceptanceKey", "")
                )
            }.getOrNull() }
        }.onFailure { error ->
            Log.e("RotaSeguraHistory", "Erro ao ler historico de corridas", error)
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun registerAccepted(
        context: Context,
        sourceApp: String,
        fareOffered: String,
        pickup: String,
        destination: String,
        distanceKm: Double?,
        acceptanceKey: String = ""
    ): Ride {
        val records = all(context).toMutableList()

        if (acceptanceKey.isNotBlank()) {
            // A non-blank key returns its first matching ride whatever its age or status, so a
            // repeated acceptance never creates a second record.
            records.firstOrNull { it.acceptanceKey == acceptanceKey }?.let { return it }
        }

        // Reuse the latest identical ride accepted within the last four minutes.
        val now = System.currentTimeMillis()
        // lastOrNull takes the newest match in file order. Rides stamped later than now are
        // excluded. A ride accepted 180000 ms ago is reused, while one accepted exactly 240000 ms
        // ago is not.
        val recent = records.lastOrNull { ride ->
            ride.sourceApp == sourceApp &&
                ride.fareOffered == fareOffered &&
                ride.pickup == pickup &&
                ride.destination == destination &&
                now >= ride.acceptedAt &&
                now - ride.acceptedAt < 240_000L
        }
        if (recent != null) return recent

        val confirmedAcceptance = Ride(
            id = UUID.randomUUID().toString(),
            acceptedAt = System.currentTimeMillis(),
            sourceApp = sourceApp,
            fareOffered = fareOffered,
            pickup = pickup,
            destination = destination,
            distanceKm = distanceKm,
            status = Status.ACEITA,
            acceptanceKey = acceptanceKey
        )
        records.add(confirmedAcceptance)
        // The file is only written when a new ride is actually added.
        save(context, records)
        return confirmedAcceptance
    }

    @Synchronized
    fun updateStatus(
        context: Context,
        rideId: String,
        newStatus: Status,
        confirmedFare: Double? = null
    ): Boolean {
        val records = all(context).toMutableList()
        val index = records.indexOfFirst { it.id == rideId }
        if (index < 0) return false

        val current = records[index]
        // Only an ACEITA ride can change, so CANCELADA and CONCLUIDA records stay fixed once set.
        if (current.status != Status.ACEITA) return false

        if (newStatus == Status.CONCLUIDA) {
            if (confirmedFare == null) return false
            // NaN, infinite and negative fares are refused, while a fare of 0.0 is accepted.
            if (!confirmedFare.isFinite() || confirmedFare < 0.0) return false
        }

        records[index] = current.copy(
            status = newStatus,
            confirmedFare = if (newStatus == Status.CONCLUIDA) confirmedFare else null
        )
        save(context, records)
        return true
    }

    @Synchronized
    fun confirmedRevenue(context: Context): Double =
        all(context)
            .filter { it.status == Status.CONCLUIDA }
            .sumOf { it.confirmedFare ?: 0.0 }

    /**
     * Callers hold the object lock, because save is only reached from the synchronized write
     * methods.
     */
    private fun save(context: Context, records: List<Ride>) {
        val array = JSONArray()
        records.forEach { ride ->
            array.put(
                JSONObject().apply {
                    put("id", ride.id)
                    put("acceptedAt", ride.acceptedAt)
                    put("sourceApp", ride.sourceApp)
                    put("fareOffered", ride.fareOffered)
                    put("pickup", ride.pickup)
                    put("destination", ride.destination)
                    // JSONObject.NULL writes an explicit null, which isNull in all() reads back as
                    // a missing distance.
                    put("distanceKm", ride.distanceKm ?: JSONObject.NULL)
                    put("status", ride.status.name)
                    put("confirmedFare", ride.confirmedFare ?: JSONObject.NULL)
                    put("acceptanceKey", ride.acceptanceKey)
                }
            )
        }
        // Write to a temporary file first, then move it over the real one.
        val target = file(context)
        val temp = File(context.filesDir, "$FILE_NAME.tmp")
        temp.writeText(array.toString())
        // renameTo can fail, for example where the target already exists on some file systems. In
        // that case the content is copied over the target and the temporary file is removed.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }
}
