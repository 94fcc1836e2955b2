/*
 * Walks an activity's view tree depth-first to find fields by hint and views by exact text, and
 * runs the main looper after each tap so that posted work finishes before the test asserts.
 */
package br.com.brivevex

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Test helpers that read and drive the views of an activity's current screen. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * first throws when no field has this hint, so a missing field fails the test at once.
 */
fun Activity.field(hint: String) = window.decorView.all().filterIsInstance<EditText>().first { it.hint == hint }

fun Activity.type(hint: String, text: String) = field(hint).setText(text)

fun Activity.tap(text: String) {
    window.decorView.all().filterIsInstance<TextView>()
        .sortedBy { it !is Button }
        .first { it.text.toString() == text }.performClick()
    idle()
}
