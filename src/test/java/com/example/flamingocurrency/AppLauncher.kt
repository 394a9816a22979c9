package com.example.flamingocurrency

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import android.widget.RadioButton
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, and uses it as a person would; not a test, so `mvn test` leaves it out:
 * mvn -q test -Dtest=AppLauncher -Damount=375 -Dcurrency=SAR -Drates.url=...
 * Prints the screen's texts and saves a picture of the window to target/app-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val activity = startApp()
        // Without -Damount the field is emptied, and the tests show that leaves all four results
        // as a dash.
        activity.findViewById<EditText>(R.id.editAmount).setText(System.getProperty("amount", ""))
        val currency = System.getProperty("currency", "SAR").uppercase()
        // The radio button is looked up by name, so -Dcurrency must match a radio<CODE> id such as
        // radioSAR. It is uppercased first, so "sar" works too.
        activity.findViewById<RadioButton>(
            activity.resources.getIdentifier("radio$currency", "id", activity.packageName)
        ).performClick()
        // Runs the work the click posted, so the texts printed below are current.
        shadowOf(Looper.getMainLooper()).idle()

        for (id in listOf(R.id.txtRateStatus, R.id.txtVersion)) println(text(activity, id))
        mapOf("SAR" to R.id.txtSAR, "USD" to R.id.txtUSD, "BHD" to R.id.txtBHD, "MAD" to R.id.txtMAD)
            .forEach { (code, id) -> println("$code ${text(activity, id)}") }

        val window = activity.window.decorView
        // createBitmap throws on a zero width or height, so this needs the window laid out, as
        // setup() in startApp does.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, which is the project root under mvn. PNG
        // ignores the quality value.
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/app-screen.png")
    }
}
