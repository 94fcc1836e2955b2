/*
 * Maps a coordinate to a risk result by testing it against polygon zones read from a bundled CSV
 * asset. Among the zones that contain the point, the one with the highest level priority sets the
 * score, label and area name. No match gives the 90-score fallback, and locating and unavailable
 * give fixed results for when there is no coordinate.
 */
package br.com.brivevex

import android.content.Context
import kotlin.math.abs

class RiskEngine(private val context: Context) {
    data class Point(val lat: Double, val lon: Double)
    private data class Zone(val id: String, val level: String, val name: String, val pts: List<Point>)

    /**
     * Parsed once, on first access; if loading fails, the empty list is kept, so every later point
     * falls outside all zones.
     */
    private val zones: List<Zone> by lazy { loadZones() }

    fun analyzePoint(lat: Double, lon: Double): RiskResult {
        val p = Point(lat, lon)
        val hits = zones.filter { contains(p, it.pts) }
        // Example: hits at ATENÇÃO (2) and ALTO RISCO (4) pick ALTO RISCO, giving score 25; a hit
        // whose level matches none of the three labels falls to the else branch.
        val worst = hits.maxByOrNull { priority(it.level) }
        return when (worst?.level) {
            "RISCO ELEVADO" -> RiskResult(45, "RISCO ELEVADO", "ALTA", "Mapa Rota Segura • Salvador v3", worst.name)
            "ATENÇÃO" -> RiskResult(65, "ATENÇÃO", "ALTA", "Mapa Rota Segura • Salvador v3", worst.name)
            "ALTO RISCO" -> RiskResult(25, "ALTO RISCO", "ALTA", "Mapa Rota Segura • Salvador v3", worst.name)
            else -> RiskResult(90, "MENOR RISCO", "MÉDIA", "Fora das zonas AT/RE/AR • Salvador v3", null)
        }
    }

    fun locating() = RiskResult(0, "LOCALIZANDO...", "", "Geocodificação do endereço", null)
    fun unavailable() = RiskResult(0, "SEM LOCALIZAÇÃO", "BAIXA", "Não foi possível obter coordenadas", null)

    private fun priority(level: String) = when (level) {
        "ALTO RISCO" -> 4
        "RISCO ELEVADO" -> 3
        "ATENÇÃO" -> 2
        else -> 1
    }

    // Ray-casting point-in-polygon test; each edge crossing the point's longitude toggles the result.
    private fun contains(point: Point, polygon: List<Point>): Boolean {
        var inside = false
        // Starting j at the last vertex makes the first edge the closing one; an empty polygon
        // skips the loop and returns false.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.lon > point.lon) != (b.lon > point.lon)) {
                val xOnEdge = (b.lat - a.lat) * (point.lon - a.lon) / ((b.lon - a.lon).takeIf { abs(it) >= 1e-12 } ?: 1e-12) + a.lat
                if (point.lat < xOnEdge) inside = !inside
            }
            j = i
        }
        return inside
    }

    // Reads zones from the CSV asset, skipping the header line; returns an empty list on any failure.
    private fun loadZones(): List<Zone> = try {
        context.assets.open("risk_zones.csv").bufferedReader().use { reader ->
            reader.lineSequence().drop(1).mapNotNull { line ->
                val p = line.split(';', limit = 4)
                if (p.size < 4) return@mapNotNull null
                val pts = p[3].split(' ').mapNotNull { pair ->
                    val c = pair.split(','); if (c.size < 2) null else {
                        val lat = c[0].toDoubleOrNull(); val lon = c[1].toDoubleOrNull()
                        if (lat == null || lon == null) null else Point(lat, lon)
                    }
                }
                // Malformed lat,lon pairs are dropped first, so a row survives only with at least
                // three parsed points.
                if (pts.size < 3) null else Zone(p[0], p[1], p[2], pts)
            }.toList()
        }
    } catch (_: Exception) { emptyList() }
}
