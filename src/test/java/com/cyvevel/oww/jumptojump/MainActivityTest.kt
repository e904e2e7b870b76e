/*
 * Checks start-up behind the release guard, and the ParentGetter helper. On create, the root is
 * the splash text. Once awaitGuard has let the guard's thread finish, a build that is not
 * debuggable shows the app view and keeps running, while a build flagged as debuggable finishes
 * and keeps the splash. ParentGetter, given a view's parent, returns that parent's own parent, and
 * it throws ClassCastException for null or for anything that is not a ViewParent.
 */
package com.cyvevel.oww.jumptojump

import android.content.pm.ApplicationInfo
import android.widget.TextView
import app.viewparent.ParentGetter
import com.cyvevel.oww.jumptojump.nativeui.JumpNativeAppView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheSplashThenTheAppOnceTheGuardPasses() {
        // The activity is only created, so the guard has not delivered its result yet and the
        // splash is the root.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertEquals("XKY跳一跳", (activity.root() as TextView).text)
        controller.start().resume().visible()
        awaitGuard()
        assertTrue(activity.root() is JumpNativeAppView)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun debuggableBuildIsRefused() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The flag is set before setup, so the guard reads it when it starts.
        controller.get().applicationInfo.flags = controller.get().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val activity = controller.setup().get()
        awaitGuard()
        // The build is refused: the activity is finishing, with the splash still in place.
        assertTrue(activity.isFinishing)
        assertTrue(activity.root() is TextView)
    }

    @Test
    fun parentGetterReturnsTheParentOfAViewParentAndRejectsAnythingElse() {
        val activity = launch().get()
        val page = activity.root() as JumpNativeAppView
        // Given page.parent, it returns page.parent.parent.
        assertSame(page.parent.parent, ParentGetter(page.parent))
        assertThrows(ClassCastException::class.java) { ParentGetter(null) }
        assertThrows(ClassCastException::class.java) { ParentGetter("not a view") }
    }
}
