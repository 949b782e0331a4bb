// Host for the start: Robolectric stands in for an Android device here. It creates
// FieldProApplication and MainActivity from the manifest, with the stand-in panel running, then
// prints the texts on the screen and writes a picture of it to target/start.png.
package standin.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.teltania.surveyors.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.panel.StandInPanel

/** Starts the app as Android would and shows its first screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        StandInPanel.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Unlike a device, where the main looper runs on its own, Robolectric runs posted
        // main-thread work only when told to.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        println("FieldPro is showing:")
        show(screen)
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/start.png")
    }

    private fun show(view: View) {
        // An empty field shows its hint.
        if (view is TextView) (view.text.ifEmpty { view.hint ?: "" }).let { if (it.isNotEmpty()) println("  $it") }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
