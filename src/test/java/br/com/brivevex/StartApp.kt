/*
 * Boots the app's launcher activity under Robolectric and prints its visible text in view-tree
 * order. The launch intent's component names the class, and setup() takes the activity through
 * create, start and resume. A recursive walk then collects one string per visible text view.
 */
package br.com.brivevex

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: starts the manifest's launcher activity and prints the texts on its screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Runs work queued on the main looper during setup, so text set by posted callbacks
        // appears in the dump.
        shadowOf(Looper.getMainLooper()).idle()
        println(texts(activity.window.decorView).joinToString("\n"))
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText is tested before TextView, which it extends; an empty field prints its hint, so
        // a hint of Name gives [Name].
        view is EditText && view.text.isEmpty() -> listOf("[${view.hint}]")
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}
