/*
 * Shows a black full-screen splash with the app name, then starts a ReleaseGuardTask on its own
 * thread and gives it a callback that installs a JumpNativeAppView as the content. Once that view
 * exists, the activity forwards resume, pause, destroy and back events to it. Before then, the
 * null-safe appView turns those calls into no-ops.
 */
package com.cyvevel.oww.jumptojump

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.cyvevel.oww.jumptojump.nativeui.JumpNativeAppView
import protection.ReleaseGuardTask

class MainActivity : ComponentActivity() {
    /**
     * Stays null until the guard callback runs, which is why every lifecycle method below uses a
     * safe call on it.
     */
    private var appView: JumpNativeAppView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        val tv = TextView(this)
        tv.text = getString(R.string.app_name)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundColor(Color.BLACK)
        setContentView(tv)
        Thread(
            ReleaseGuardTask(
                applicationContext,
                this,
                {
                    // Swap the splash text for the game view once the check has passed
                    val jumpView = JumpNativeAppView(this)
                    appView = jumpView
                    setContentView(jumpView)
                    // If onResume already ran before this callback, it saw a null appView, so the
                    // new view is resumed here instead.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        jumpView.onHostResume()
                    }
                },
                1),
            "offline-release-protection"
        ).start()
    }

    override fun onResume() {
        super.onResume()
        appView?.onHostResume()
    }

    override fun onPause() {
        appView?.onHostPause()
        super.onPause()
    }

    override fun onDestroy() {
        appView?.dispose()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A null result (no view yet) or false falls through to the default back behaviour.
        if (appView?.handleBack() != true) {
            super.onBackPressed()
        }
    }
}
