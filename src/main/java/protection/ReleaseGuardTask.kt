package protection

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Offline release check: passes only when the running app is not a debuggable build. It needs no
 * key and no network. The result is delivered on the activity's UI thread no sooner than
 * minimumSeconds after the task starts, so the splash text stays that long.
 */
class ReleaseGuardTask(
    private val context: Context,
    private val activity: Activity,
    private val onPassed: () -> Unit,
    private val minimumSeconds: Int,
) : Runnable {
    override fun run() {
        val passed = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
        Thread.sleep(minimumSeconds * 1000L)
        // A debuggable build never reaches the game.
        activity.runOnUiThread { if (passed) onPassed() else activity.finish() }
    }
}
