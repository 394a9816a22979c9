/*
 * Converts an amount typed in the checked currency into SAR, BHD, USD and MAD and shows each
 * result with smaller, muted decimals. Rates start from built-in defaults. Values saved in shared
 * preferences then overwrite them, and after that a live download does the same: it runs on a
 * single background thread, and its result is saved and merged into the rate map on the UI thread.
 * Every edit of the amount field and every radio change calls updateResults, which parses the
 * text, converts through USD and writes the four text views. The amount field re-inserts thousands
 * separators itself, and a flag stops its own edit from looping.
 */
package com.example.flamingocurrency

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    private lateinit var currencyGroup: RadioGroup
    private lateinit var editAmount: EditText
    private lateinit var txtSAR: TextView
    private lateinit var txtBHD: TextView
    private lateinit var txtUSD: TextView
    private lateinit var txtMAD: TextView
    private lateinit var txtRateStatus: TextView
    /**
     * Set only while afterTextChanged rewrites the field, so the nested callback that setText
     * triggers returns at once.
     */
    private var isFormattingAmount = false

    /**
     * Defaults per one USD; this map is only read to make the copy below.
     */
    private val fallbackRates = mutableMapOf(
        "USD" to 1.0,
        "SAR" to 3.75,
        "BHD" to 0.376,
        "MAD" to 9.1
    )

    /**
     * Working table that every conversion reads; it is a separate copy, so writes never reach
     * fallbackRates. Later layers overwrite it in order: saved values from loadSavedRates, then
     * live values.
     */
    private val rates = fallbackRates.toMutableMap()

    /**
     * One worker thread, so downloads run off the UI thread one after another; it is shut down in
     * onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Opened on first use; it holds each saved rate as text under its currency code, plus
     * "saved_at".
     */
    private val prefs by lazy {
        getSharedPreferences("exchange_rates", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val txtVersion = findViewById<TextView>(R.id.txtVersion)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        txtVersion.text = getString(R.string.version_format, versionName)

        currencyGroup = findViewById(R.id.currencyGroup)
        editAmount = findViewById(R.id.editAmount)
        txtRateStatus = findViewById(R.id.txtRateStatus)
        txtSAR = findViewById(R.id.txtSAR)
        txtBHD = findViewById(R.id.txtBHD)
        txtUSD = findViewById(R.id.txtUSD)
        txtMAD = findViewById(R.id.txtMAD)

        // Runs before the listeners and the download, so the first conversion already uses saved
        // rates instead of defaults.
        loadSavedRates()

        editAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (isFormattingAmount) return

                val input = s?.toString().orEmpty()
                // A blank field skips formatting; updateResults then clears the four results
                // because an empty string does not parse.
                if (input.isBlank()) {
                    updateResults()
                    return
                }

                // Re-insert thousands separators in the whole part; the flag stops the resulting edit from recursing
                try {
                    isFormattingAmount = true
                    val cleaned = input.replace(",", "")
                    val parts = cleaned.split(".", limit = 2)
                    // Only the first dot splits, and a whole part that is not a valid long, such
                    // as the empty part in ".5", is kept as typed; "1234567.5" becomes
                    // "1,234,567.5".
                    val whole = parts[0].toLongOrNull()
                    val formattedWhole = if (whole != null) {
                        String.format(Locale.US, "%,d", whole)
                    } else {
                        parts[0]
                    }
                    val formatted = if (parts.size > 1) "$formattedWhole.${parts[1]}" else formattedWhole

                    editAmount.setText(formatted)
                    // Puts the cursor at the end, since the inserted commas make the earlier
                    // cursor position meaningless.
                    editAmount.setSelection(formatted.length)
                } finally {
                    isFormattingAmount = false
                }
                // This is the one recompute per user edit, because the nested callback from
                // setText returned early.
                updateResults()
            }
        })

        currencyGroup.setOnCheckedChangeListener { _, _ ->
            updateResults()
        }

        // Started last, so its UI-thread callback finds the views and listeners already set up.
        updateRatesFromInternet()
    }

    private fun updateRatesFromInternet() {
        txtRateStatus.text = "جاري تحديث أسعار الصرف من الإنترنت..."
        txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

        executor.execute {
            try {
                // The response is read as a JSON array of objects, each carrying "quote", "rate"
                // and optionally "date". The JVM system property "rates.url" can point it elsewhere.
                val url = URL(System.getProperty("rates.url", "https://api.frankfurter.dev/v2/rates?base=usd&quotes=sar,bhd,mad"))
                // With both timeouts at 7000 ms, a stalled server ends in the catch branch instead
                // of waiting indefinitely.
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 7000
                    readTimeout = 7000
                }

                // A non-2xx status throws, and the same offline message is shown as for a network
                // failure.
                val response = if (connection.responseCode in 200..299) {
                    connection.inputStream.bufferedReader().use(BufferedReader::readText)
                } else {
                    throw Exception("HTTP ${connection.responseCode}")
                }
                connection.disconnect()

                val ratesArray = JSONArray(response)
                // Seeded so USD is present even when the response lists only the other quotes.
                val liveRates = mutableMapOf("USD" to 1.0)

                for (index in 0 until ratesArray.length()) {
                    val item = ratesArray.getJSONObject(index)
                    // Upper-cased so lowercase codes match the map keys; a repeated code keeps its
                    // last rate.
                    val quote = item.getString("quote").uppercase(Locale.US)
                    liveRates[quote] = item.getDouble("rate")
                }

                val sar = liveRates["SAR"]
                val bhd = liveRates["BHD"]
                val mad = liveRates["MAD"]

                // A missing quote throws before saving, so a partial response never reaches prefs
                // or rates.
                if (sar == null || bhd == null || mad == null) {
                    throw Exception("Incomplete rates")
                }

                // Stores every code in liveRates, including quotes beyond the four shown.
                saveRates(liveRates)

                val updatedAt = if (ratesArray.length() > 0) {
                    // Only the first entry's date is used; a missing "date" gives an empty string
                    // and the shorter status text.
                    ratesArray.getJSONObject(0).optString("date", "")
                } else {
                    ""
                }

                // The rates map is only touched on the UI thread, so a conversion never reads it
                // while it is being written.
                runOnUiThread {
                    rates.putAll(liveRates)
                    txtRateStatus.text = if (updatedAt.isNotBlank()) {
                        "● الأسعار محدثة من الإنترنت — $updatedAt"
                    } else {
                        "● الأسعار محدثة من الإنترنت"
                    }
                    txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.green_online))
                    updateResults()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // The message only reflects whether all three codes exist in prefs;
                    // conversions keep using whatever rates already holds.
                    val hasSavedRates = prefs.contains("SAR") && prefs.contains("BHD") && prefs.contains("MAD")
                    txtRateStatus.text = if (hasSavedRates) {
                        "لا يوجد اتصال — يتم استخدام آخر أسعار محفوظة"
                    } else {
                        "لا يوجد اتصال — يتم استخدام الأسعار الاحتياطية"
                    }
                    txtRateStatus.setTextColor(ContextCompat.getColor(this, R.color.orange_offline))
                    updateResults()
                }
            }
        }
    }

    private fun saveRates(newRates: Map<String, Double>) {
        val editor = prefs.edit()
        newRates.forEach { (currency, rate) ->
            editor.putString(currency, rate.toString())
        }
        editor.putLong("saved_at", System.currentTimeMillis())
        editor.apply()
    }

    private fun loadSavedRates() {
        // Only these four codes are restored; a missing or unparsable value leaves the current
        // rate in place.
        listOf("USD", "SAR", "BHD", "MAD").forEach { currency ->
            val saved = prefs.getString(currency, null)
            val rate = saved?.toDoubleOrNull()
            if (rate != null) {
                rates[currency] = rate
            }
        }
    }

    private fun updateResults() {
        val normalized = normalizeDigits(editAmount.text.toString().trim())
        // Arabic-Indic digits become ASCII and grouping commas are removed before parsing. For
        // example, "1,250.5" parses as 1250.5.
        val inputText = normalized.replace(",", "").trim()
        val amount = inputText.toDoubleOrNull()

        // Unparsable text or a negative amount shows "-" in all four results.
        if (amount == null || amount < 0) {
            clearResults()
            return
        }

        // No checked button, or an unknown id, falls back to SAR.
        val selectedCurrency = when (currencyGroup.checkedRadioButtonId) {
            R.id.radioSAR -> "SAR"
            R.id.radioBHD -> "BHD"
            R.id.radioUSD -> "USD"
            R.id.radioMAD -> "MAD"
            else -> "SAR"
        }

        // A missing or zero rate returns without touching the views, so the previous results stay
        // shown.
        val selectedRate = rates[selectedCurrency] ?: return
        if (selectedRate == 0.0) return

        // Rates are quoted per USD, so convert to USD first
        val amountInUsd = amount / selectedRate

        // For example, 375 SAR at 3.75 gives 100 USD, then 37.60 BHD at 0.376 and 910.00 MAD at
        // 9.1.
        txtSAR.text = styledNumber(convertedAmount(amountInUsd, "SAR"))
        txtBHD.text = styledNumber(convertedAmount(amountInUsd, "BHD"))
        txtUSD.text = styledNumber(convertedAmount(amountInUsd, "USD"))
        txtMAD.text = styledNumber(convertedAmount(amountInUsd, "MAD"))
    }

    private fun convertedAmount(amountInUsd: Double, currency: String): Double {
        // A currency absent from rates converts to 0.0 instead of failing.
        return amountInUsd * (rates[currency] ?: 0.0)
    }

    private fun styledNumber(value: Double): SpannableString {
        val decimalSymbols = DecimalFormatSymbols(Locale.US)
        // US symbols keep the dot as the decimal mark on any device locale, which the search for
        // '.' below relies on.
        val formatter = DecimalFormat("#,##0.00", decimalSymbols)
        val formatted = formatter.format(value)
        val spannable = SpannableString(formatted)
        val decimalStart = formatted.lastIndexOf('.')

        // For finite values the pattern yields a dot, so both spans cover it and the two decimals,
        // e.g. ".50" in "1,234.50".
        if (decimalStart >= 0) {
            spannable.setSpan(
                RelativeSizeSpan(0.62f),
                decimalStart,
                formatted.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_secondary)),
                decimalStart,
                formatted.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    private fun normalizeDigits(value: String): String {
        val arabicDigits = "٠١٢٣٤٥٦٧٨٩"
        val easternArabicDigits = "۰۱۲۳۴۵۶۷۸۹"
        val builder = StringBuilder()

        // Each Arabic-Indic or Extended Arabic-Indic digit is replaced by its index, which equals
        // its ASCII digit, and other characters pass through; "١٢.٥" becomes "12.5".
        value.forEach { char ->
            val arabicIndex = arabicDigits.indexOf(char)
            val easternArabicIndex = easternArabicDigits.indexOf(char)
            when {
                arabicIndex >= 0 -> builder.append(arabicIndex)
                easternArabicIndex >= 0 -> builder.append(easternArabicIndex)
                else -> builder.append(char)
            }
        }

        return builder.toString()
    }

    private fun clearResults() {
        // "-" marks that there is no valid amount to convert.
        txtSAR.text = "-"
        txtBHD.text = "-"
        txtUSD.text = "-"
        txtMAD.text = "-"
    }

    override fun onDestroy() {
        // Interrupts a download in progress and stops the executor from accepting more work.
        executor.shutdownNow()
        super.onDestroy()
    }
}
