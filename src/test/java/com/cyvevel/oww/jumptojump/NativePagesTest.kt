/*
 * Walks through the native pages in the running activity. Without a stored agreement, the privacy
 * page gates the game: its accept button stays disabled until the box is ticked, accepting stores
 * the agreement and shows home, and refusing exits. Further tests check the home content,
 * confirmed mode switching, the empty history text, the guide and privacy pages, back navigation
 * including a rightward swipe, and round-screen padding. Each click idles one frame, so the page
 * change shows before the next check.
 */
package com.cyvevel.oww.jumptojump

import android.graphics.Color
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextClock
import com.cyvevel.oww.jumptojump.game.JumpEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NativePagesTest {
    /**
     * The home page's five buttons, checked by two of the tests.
     */
    private val homeButtons = listOf("开始游戏", "模式选择", "历史记录", "玩法说明", "隐私说明")

    @Test
    fun privacyAgreementIsNeededBeforeTheGame() {
        val controller = launch(agreed = false)
        val activity = controller.get()
        val accept = activity.root().find("同意并开始游戏")
        // The button stays disabled until the checkbox is clicked once.
        assertFalse(accept.isEnabled)
        activity.root().all().filterIsInstance<CheckBox>().single().performClick()
        assertTrue(accept.isEnabled)
        activity.root().click("同意并开始游戏")
        assertTrue(JumpEngine.isPrivacyAgreed(activity))
        assertTrue(activity.root().texts().containsAll(homeButtons))
        // The back stack is empty: back on HOME leaves the app.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val refused = launch(agreed = false).get()
        // Refusing on a second launch finishes the activity.
        refused.root().click("拒绝并退出")
        assertTrue(refused.isFinishing)
    }

    @Test
    fun homeShowsTitleCreditsClockAndButtons() {
        val root = launch().get().root()
        val texts = root.texts()
        // Home also carries a 返回 label alongside the title, the credits and the buttons.
        assertTrue(texts.containsAll(listOf("XKY跳一跳", "开发者：示例作者\nQQ交流群 123456789", "返回") + homeButtons))
        // Exactly one TextClock is shown.
        assertEquals(1, root.all().filterIsInstance<TextClock>().count())
    }

    @Test
    fun modeSelectionIsConfirmedAndStartsANewGameAtThatDifficulty() {
        val activity = launch().get()
        activity.root().click("模式选择")
        activity.root().click("极限 · 平台更窄")
        // Switching difficulty asks first, under the title 切换难度. 重开 then starts an extreme game
        // whose first target has radius 0.235.
        assertTrue(dialog().texts().contains("切换难度"))
        dialog().click("重开")
        val state = JumpEngine.loadGame(activity)
        assertEquals(JumpEngine.MODE_EXTREME, state.difficulty)
        assertEquals(0.235f, state.target.radius)
        // The chosen option's text turns white, and the others do not.
        assertEquals(Color.WHITE, activity.root().find("极限 · 平台更窄").currentTextColor)
        assertNotEquals(Color.WHITE, activity.root().find("挑战 · 标准跳台").currentTextColor)
    }

    @Test
    fun historyWithoutGamesSaysSo() {
        val activity = launch().get()
        activity.root().click("历史记录")
        assertTrue(activity.root().texts().contains("还没有游戏记录。本局结束后，模式、得分和用时会显示在这里。"))
    }

    @Test
    fun guideAndPrivacyPagesOpenFromHome() {
        val activity = launch().get()
        activity.root().click("玩法说明")
        assertTrue(activity.root().texts().containsAll(listOf("玩法说明", "计分规则", "返回首页")))
        activity.root().click("返回首页")
        activity.root().click("隐私说明")
        val texts = activity.root().texts()
        assertTrue(texts.containsAll(listOf("隐私说明", "数据存储", "返回首页")))
        // Opened from home, the privacy page has no accept button, unlike the gate shown on a
        // launch without agreement.
        assertFalse(texts.contains("同意并开始游戏"))
    }

    @Test
    fun backReturnsToThePreviousPageThenHomeAndLeavesFromHome() {
        val activity = launch().get()
        val root = activity.root()
        root.click("开始游戏")
        root.click("说明")
        // Back from the guide returns to the game page, not to home.
        activity.onBackPressed()
        assertTrue(root.texts().containsAll(listOf("返回", "新局", "说明")))
        root.click("返回")
        assertTrue(root.texts().contains("开始游戏"))
        root.click("历史记录")
        root.click("返回")
        assertTrue(root.texts().contains("开始游戏"))
        root.click("隐私说明")
        // A drag 180 px to the right, with 5 px of vertical drift, acts as back and returns home
        // from the privacy page.
        root.touch(MotionEvent.ACTION_DOWN, 20f, 200f)
        root.touch(MotionEvent.ACTION_MOVE, 120f, 205f)
        root.touch(MotionEvent.ACTION_UP, 200f, 205f)
        assertTrue(root.texts().contains("开始游戏"))
        // Back on home finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "round")
    fun roundScreensGetRoundPadding() {
        val activity = launch().get()
        val page = activity.root().all().filterIsInstance<ScrollView>().first()
        val metrics = activity.resources.displayMetrics
        // Round padding is cut to whole pixels: 14% of a 320 px width is 44.8, which becomes 44.
        assertEquals((metrics.widthPixels * 0.14f).toInt(), page.paddingLeft)
        assertEquals((metrics.heightPixels * 0.24f).toInt(), page.paddingTop)
    }
}
