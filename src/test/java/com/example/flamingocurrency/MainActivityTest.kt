/*
 * Robolectric tests that drive MainActivity through its views. startApp builds the activity and
 * pumps the main looper until the status line moves past its in-progress text, and text reads any
 * TextView by id. Before each test the rates.url property points at a port that refuses
 * connections, so fallback rates apply unless serve starts a local HttpServer with a given status
 * and body and repoints the property at it. type sets the amount field, results reads the four
 * result views in SAR, USD, BHD, MAD order, and stopServer shuts down any server still running.
 */
package com.example.flamingocurrency

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the activity as the host does, then runs its main looper until the rates fetch has ended. */
fun startApp(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // check throws IllegalStateException once 15 seconds pass without the status text changing.
    val deadline = System.currentTimeMillis() + 15_000
    while (text(activity, R.id.txtRateStatus) == "جاري تحديث أسعار الصرف من الإنترنت...") {
        check(System.currentTimeMillis() < deadline) { "the rates fetch did not end" }
        Thread.sleep(10)
        // Runs the tasks posted to the main looper, so a finished fetch can update the status
        // line.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return activity
}

fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Kept across serve calls so a later call, a test or stopServer can stop the running server.
    private var server: HttpServer? = null

    @Before
    fun pointRatesAtThisMachine() {
        // Nothing listens on port 1 here, so the fetch fails at once unless a test serves rates.
        System.setProperty("rates.url", "http://127.0.0.1:1/v2/rates?base=usd&quotes=sar,bhd,mad")
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun opensWithVersionLine() {
        val activity = startApp()
        assertEquals(activity.getString(R.string.version_format, "1.0"), text(activity, R.id.txtVersion))
    }

    @Test
    fun convertsIntoAllFourCurrencies() {
        val activity = startApp()
        // Arabic-Indic digits must read as 1234.5, which at the fallback rate gives 1,234.50 SAR
        // and 1234.5 / 3.75 = 329.20 USD.
        type(activity, "١٢٣٤.٥")
        assertEquals(listOf("1,234.50", "329.20", "123.78", "2,995.72"), results(activity))

        type(activity, "375")
        assertEquals(listOf("375.00", "100.00", "37.60", "910.00"), results(activity))

        activity.findViewById<RadioButton>(R.id.radioUSD).performClick()
        assertEquals(listOf("1,406.25", "375.00", "141.00", "3,412.50"), results(activity))
    }

    @Test
    fun amountFieldGroupsThousandsAndShowsDashForBadInput() {
        val activity = startApp()
        type(activity, "12345.6")
        assertEquals("12,345.6", text(activity, R.id.editAmount))

        for (bad in listOf("", "abc", "-5")) {
            type(activity, "1")
            type(activity, bad)
            // Typing "1" first ensures the dashes come from the bad input rather than an earlier
            // state, and the message names the input that failed.
            assertEquals(bad, List(4) { "-" }, results(activity))
        }
    }

    @Test
    fun liveRatesAreShownSavedAndUsedAtNextStartOffline() {
        serve(200, """[{"date":"2026-12-01","base":"USD","quote":"SAR","rate":4},
            {"date":"2026-12-01","base":"USD","quote":"BHD","rate":0.5},
            {"date":"2026-12-01","base":"USD","quote":"MAD","rate":10}]""")
        val online = startApp()
        assertEquals("● الأسعار محدثة من الإنترنت — 2026-12-01", text(online, R.id.txtRateStatus))
        assertStatusColor(online, R.color.green_online)
        // With the served rates, 100 SAR / 4 = 25 USD, then 25 × 0.5 = 12.50 BHD and 25 × 10 = 250
        // MAD.
        type(online, "100")
        assertEquals(listOf("100.00", "25.00", "12.50", "250.00"), results(online))

        server!!.stop(0)
        // Set to null so stopServer does not stop this server a second time.
        server = null
        // The fetch now fails, so the second start must fall back to the rates the first start
        // saved.
        val offline = startApp()
        assertEquals("لا يوجد اتصال — يتم استخدام آخر أسعار محفوظة", text(offline, R.id.txtRateStatus))
        type(offline, "100")
        assertEquals(listOf("100.00", "25.00", "12.50", "250.00"), results(offline))
    }

    @Test
    fun failedFetchKeepsFallbackRatesAndSavesNothing() {
        val missingMad = """[{"quote":"SAR","rate":4},{"quote":"BHD","rate":0.5}]"""
        // Both an HTTP 500 and a 200 response without MAD must count as a failed fetch.
        for ((status, body) in listOf(500 to "server error", 200 to missingMad)) {
            serve(status, body)
            val activity = startApp()
            assertEquals("لا يوجد اتصال — يتم استخدام الأسعار الاحتياطية", text(activity, R.id.txtRateStatus))
            assertStatusColor(activity, R.color.orange_offline)
            type(activity, "375")
            assertEquals(listOf("375.00", "100.00", "37.60", "910.00"), results(activity))
            // No SAR key in the preferences means nothing from the failed fetch was saved.
            assertFalse(activity.getSharedPreferences("exchange_rates", Context.MODE_PRIVATE).contains("SAR"))
        }
    }

    private fun serve(status: Int, body: String) {
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v2/rates") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        System.setProperty("rates.url", "http://127.0.0.1:${server!!.address.port}/v2/rates?base=usd&quotes=sar,bhd,mad")
    }

    private fun type(activity: MainActivity, amount: String) =
        activity.findViewById<EditText>(R.id.editAmount).setText(amount)

    private fun results(activity: MainActivity) =
        listOf(R.id.txtSAR, R.id.txtUSD, R.id.txtBHD, R.id.txtMAD).map { text(activity, it) }

    private fun assertStatusColor(activity: MainActivity, color: Int) =
        assertEquals(ContextCompat.getColor(activity, color), activity.findViewById<TextView>(R.id.txtRateStatus).currentTextColor)
}
