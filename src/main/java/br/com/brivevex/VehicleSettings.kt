/*
 * Keeps fuel type, efficiency, unit price and the cost-overlay flag in private shared preferences,
 * and turns a distance into a money cost. The getters fall back to Gasolina, 0 and false, so
 * estimatedCost returns null until save stores a positive efficiency.
 */
package br.com.brivevex

import android.content.Context
import java.util.Locale

object VehicleSettings {
    private const val FILE = "rs_vehicle_settings"
    private const val TYPE = "fuel_type"
    private const val EFFICIENCY = "km_per_unit"
    private const val PRICE = "price_per_unit"
    private const val SHOW = "show_cost_overlay"
    val fuelTypes = listOf("Gasolina", "Etanol", "GNV", "Elétrico")

    fun type(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getString(TYPE, "Gasolina") ?: "Gasolina"
    fun efficiency(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getFloat(EFFICIENCY, 0f).toDouble()
    fun price(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getFloat(PRICE, 0f).toDouble()
    fun enabled(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getBoolean(SHOW, false)

    fun save(context: Context, type: String, kmPerUnit: Double, pricePerUnit: Double, enabled: Boolean) {
        // Invalid input throws IllegalArgumentException and nothing is written.
        require(type in fuelTypes && kmPerUnit > 0.0 && pricePerUnit >= 0.0 &&
            kmPerUnit.isFinite() && pricePerUnit.isFinite())
        // Doubles are stored as floats, so values read back can differ slightly from those passed
        // in.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(TYPE, type).putFloat(EFFICIENCY, kmPerUnit.toFloat())
            .putFloat(PRICE, pricePerUnit.toFloat()).putBoolean(SHOW, enabled).apply()
    }

    fun estimatedCost(context: Context, distanceKm: Double?): Double? {
        val efficiency = efficiency(context)
        if (distanceKm == null || !distanceKm.isFinite() || distanceKm < 0.0 ||
            efficiency <= 0.0) return null
        // Example: 30 km at 12 km per unit and price 6.0 gives 30 / 12 * 6.0 = 15.0.
        return distanceKm / efficiency * price(context)
    }

    fun unit(context: Context) = if (type(context) == "GNV") "m³" else if (type(context) == "Elétrico") "kWh" else "L"
    /**
     * The Brazilian locale uses a decimal comma, so 15.0 becomes R$ 15,00.
     */
    fun money(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)
}
