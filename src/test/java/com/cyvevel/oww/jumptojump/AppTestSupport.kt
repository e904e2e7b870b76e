package com.cyvevel.oww.jumptojump

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cyvevel.oww.jumptojump.game.JumpEngine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Waits for the release guard's thread, then runs what it handed to the UI thread. */
fun awaitGuard() {
    Thread.getAllStackTraces().keys.filter { it.name == "offline-release-protection" }.forEach { it.join(5000) }
    idle()
}

/** Starts MainActivity as Android does, with the privacy agreement given or not, behind the guard. */
fun launch(agreed: Boolean = true): ActivityController<MainActivity> {
    // The game's frame loop never ends: frames come only as the test advances the clock.
    ShadowChoreographer.setPaused(true)
    JumpEngine.setPrivacyAgreed(RuntimeEnvironment.getApplication(), agreed)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { awaitGuard() }
}

/** Runs the main looper for the given time, a 16 ms frame at a time. */
fun idle(millis: Long = 16) = repeat(((millis + 15) / 16).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
}

fun Activity.root(): View = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)

fun View.all(): Sequence<View> =
    sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }.toList()

fun View.find(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }

fun View.click(text: String) {
    all().filterIsInstance<TextView>().first { it.text.toString() == text && it.isClickable }.performClick()
    idle()
}

fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

fun View.touch(action: Int, x: Float, y: Float) {
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
}
