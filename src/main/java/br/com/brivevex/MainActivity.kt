/*
 * Keeps the driver's dashboard in step with stored data: it shows the offer history summary and
 * recent offers, the diagnostic log switch with its count, and the vehicle form. onCreate binds
 * the views, fills the vehicle form and wires the listeners, and onResume redraws the history on
 * every return to the screen. The log switch, the clear button and the vehicle save button each
 * write to their store first and then redraw only the text that store feeds. The fuel unit labels
 * are rebuilt only after a successful save.
 */
package br.com.brivevex

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/** Painel do motorista: histórico de ofertas, dados do veículo e diagnóstico. */
class MainActivity : Activity() {
    private lateinit var historySummary: TextView
    private lateinit var historyOfferList: LinearLayout
    private lateinit var switchFieldLog: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        historySummary = requireViewById(R.id.historySummary)
        historyOfferList = requireViewById(R.id.historyOfferList)
        switchFieldLog = requireViewById(R.id.switchFieldLog)
        setupVehicle()

        // The listener is attached only after the stored state is copied into the switch, so this
        // first sync does not write the same value back or redraw early.
        switchFieldLog.isChecked = FieldTestLogger.enabled(this)
        switchFieldLog.setOnCheckedChangeListener { _, checked ->
            FieldTestLogger.setEnabled(this, checked)
            showLogCount()
        }
        requireViewById<Button>(R.id.btnClearReport).setOnClickListener {
            // Clearing the diagnostic log needs a full history redraw, not just a new count,
            // because the summary and the offer list are expected to empty with it.
            FieldTestLogger.clear(this)
            refreshHistory()
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate never draws the history itself; this call runs after every create and every
        // return, so the history stays current.
        refreshHistory()
    }

    private fun refreshHistory() {
        historySummary.text = OfferHistory.summary(this)
        OfferHistory.renderRecentOffers(this, historyOfferList)
        showLogCount()
    }

    private fun showLogCount() {
        switchFieldLog.text = "Registro de diagnóstico  •  ${FieldTestLogger.count(this)} avaliações salvas"
    }

    private fun setupVehicle() {
        val fuelType = requireViewById<Spinner>(R.id.vehicleFuelType)
        val efficiency = requireViewById<EditText>(R.id.vehicleEfficiency)
        val price = requireViewById<EditText>(R.id.vehiclePrice)
        val showOverlay = requireViewById<Switch>(R.id.vehicleShowOverlay)

        fuelType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, VehicleSettings.fuelTypes)
        // An unknown or missing stored type gives indexOf -1, which coerceAtLeast turns into 0, so
        // the spinner falls back to the first fuel type.
        fuelType.setSelection(VehicleSettings.fuelTypes.indexOf(VehicleSettings.type(this)).coerceAtLeast(0))
        // Saving requires an efficiency above zero, so a positive one means values were saved.
        val savedEfficiency = VehicleSettings.efficiency(this)
        if (savedEfficiency > 0.0) {
            efficiency.setText(decimal(savedEfficiency))
            price.setText(decimal(VehicleSettings.price(this)))
        }
        showOverlay.isChecked = VehicleSettings.enabled(this)
        showUnit()

        requireViewById<Button>(R.id.vehicleSave).setOnClickListener {
            val km = efficiency.text.toString().trim().replace(',', '.').toDoubleOrNull()
            val value = price.text.toString().trim().replace(',', '.').toDoubleOrNull()
            // save refuses a type outside the list, a non-positive efficiency and a negative price.
            val saved = km != null && value != null && runCatching {
                VehicleSettings.save(this, fuelType.selectedItem as String, km, value, showOverlay.isChecked)
            }.isSuccess
            Toast.makeText(
                this,
                if (saved) "Veículo salvo." else "Informe um consumo maior que zero e um preço válido.",
                Toast.LENGTH_SHORT
            ).show()
            // The labels are rebuilt only after a save, so they show the unit of the stored fuel
            // type, not whatever the spinner shows now.
            if (saved) showUnit()
        }
    }

    private fun showUnit() {
        val unit = VehicleSettings.unit(this)
        requireViewById<TextView>(R.id.vehicleEfficiencyLabel).text = "Consumo (km/$unit)"
        requireViewById<TextView>(R.id.vehiclePriceLabel).text = "Preço por $unit (R$)"
    }

    /**
     * Numbers use the pt-BR comma with two decimals, so 12.5 shows as "12,50", a form the save
     * handler reads back.
     */
    private fun decimal(value: Double) = String.format(Locale("pt", "BR"), "%.2f", value)
}
