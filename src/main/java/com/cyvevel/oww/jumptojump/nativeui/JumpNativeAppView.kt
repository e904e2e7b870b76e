/*
 * Runs a small watch-style jump game app inside one FrameLayout and shows one page at a time in an
 * inner container. Every page change goes through show(), which can push the previous screen onto
 * a back stack, stops any running game view, and saves the game when leaving the game page. It
 * then rebuilds the requested page and restarts rendering only if that page is the game. Host back
 * presses, right swipes and on-page back buttons all pop that stack through handleBack(), which
 * falls back to the home page. The host is expected to forward its pause, resume, back and
 * teardown events to onHostPause, onHostResume, handleBack and dispose. Commands that discard
 * progress first open a full-screen confirmation dialog, which pauses the game and resumes it when
 * closed while the host is still resumed.
 */
package com.cyvevel.oww.jumptojump.nativeui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.cyvevel.oww.jumptojump.R
import com.cyvevel.oww.jumptojump.components.JumpGameSurface
import com.cyvevel.oww.jumptojump.components.JumpGameView
import com.cyvevel.oww.jumptojump.game.JumpEngine
import com.cyvevel.oww.jumptojump.game.JumpState

import java.util.ArrayDeque
import java.util.Locale

import kotlin.math.abs

import watchui.BackgroundDrawables
import watchui.ConfirmDialogView

class JumpNativeAppView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Cached once and used by both dp() overloads.
     */
    private val density = resources.displayMetrics.density
    /**
     * Holds only the current page. show() empties and refills it, and its child count doubles as
     * the "a page already exists" test.
     */
    private val content = FrameLayout(context)
    /**
     * Back stack of earlier screens. Only show(remember = true) pushes and only handleBack pops.
     * Accepting the privacy terms clears it, and so does choosing a mode, so the next back press
     * from that page goes home.
     */
    private val navigation = ArrayDeque<NativeScreen>()

    // 当前显示的页面，点击“新局”后切换为 GAME。
    private var screen: NativeScreen = if (JumpEngine.isPrivacyAgreed(context)) NativeScreen.HOME else NativeScreen.PRIVACY
    // 启动时从持久化状态读取协议结果；未同意时不加载游戏状态。
    private var privacyAgreed: Boolean = JumpEngine.isPrivacyAgreed(context)
    /**
     * Stays null until the privacy terms are accepted. buildHome and buildGame load it when they
     * find it still null.
     */
    private var gameState: JumpState? = if (privacyAgreed) JumpEngine.loadGame(context) else null
    /**
     * Non-null only while the game page is built. show() stops it and clears it on every page
     * change.
     */
    private var gameView: JumpGameView? = null
    /**
     * downX and downY hold the touch-down point on pages other than the game page. swipeGesture
     * marks a drag this view has taken over, and it is reset on up and cancel.
     */
    private var downX = 0f
    private var downY = 0f
    private var swipeGesture = false

    /**
     * The container is added before the first show(). Because it is still empty, the same-screen
     * guard cannot skip the build, and remember = false leaves no back entry.
     */
    init {
        setBackgroundColor(BACKGROUND)
        isFocusable = true
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        show(screen, remember = false)
    }

    fun dispose() {
        // 停止游戏视图并释放引用。
        gameView?.stop()
        gameView = null
    }

    /**
     * requestReset also calls this before opening its dialog, so the game is stopped and saved
     * while the user decides.
     */
    fun onHostPause() {
        // 停止动画并把最新状态写入本机。
        gameView?.stop()
        gameState?.let(::persistState)
    }

    /**
     * show() calls this after every page change, which is how a new game page starts rendering. On
     * other pages it does nothing.
     */
    fun onHostResume() {
        // 仅在游戏页恢复渲染。
        if (screen == NativeScreen.GAME) gameView?.start()
    }

    /**
     * The && binds tighter than ||, so the privacy page hands back to the host only while the
     * terms are not yet accepted. A false result lets withClock's back button finish the Activity.
     */
    fun handleBack(): Boolean {
        // 首页或尚未同意协议的隐私页交给宿主 Activity 处理。
        if (screen == NativeScreen.HOME || screen == NativeScreen.PRIVACY && !privacyAgreed) return false
        if (navigation.isNotEmpty()) {
            // Example: HOME, then HISTORY (which pushes HOME), then back pops HOME. Passing
            // remember = false keeps the pop from pushing HISTORY again.
            val target = navigation.removeLast()
            show(target, remember = false, force = false)
            return true
        }
        // An empty stack, for example after selectMode cleared it, always leads home.
        show(NativeScreen.HOME, remember = false, force = false)
        return true
    }

    /**
     * On the game page the game view gets every touch unchanged. On other pages the down point is
     * tracked so a horizontal drag can be taken from child views.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (screen == NativeScreen.GAME) return super.onInterceptTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                swipeGesture = false
            }
            MotionEvent.ACTION_UP -> swipeGesture = false
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // 明显的横向滑动交给本视图处理，用于右滑返回。
                if (abs(dx) > dp(14) && abs(dx) > abs(dy)) {
                    swipeGesture = true
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> swipeGesture = false
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * Returns true for every event so this view keeps the rest of a gesture it took over. Only a
     * net rightward drag, measured from the down point to the up point, goes back. Leftward drags
     * are consumed and ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && swipeGesture) {
            val dx = event.x - downX
            swipeGesture = false
            if (dx > 0f) handleBack()
        }
        return true
    }

    /**
     * Called by the game view on each state change, so storage follows play as it happens.
     */
    private fun onGameStateChanged(updated: JumpState) {
        // 对局结束且尚未记入历史时先写历史，再保存状态。
        if (updated.isGameOver && !updated.historyRecorded) JumpEngine.addHistory(context, updated)
        persistState(updated)
    }

    private fun persistState(state: JumpState) = JumpEngine.saveGame(context, state)

    /**
     * Wraps each action by exact label text. For example, "新局" on the game page becomes
     * requestReset("新局", restartGame), which shows the default hint with a "重开" confirm button.
     * Any label outside the set runs its action at once.
     */
    private fun actionRow(vararg actions: Pair<String, () -> Unit>): LinearLayout =
        BackgroundDrawables.buttonRow(context, *actions.map { (label, action) ->
            label to {
                // 会丢弃当前进度的命令先弹出确认。
                if (label in setOf("新局", "重置", "重开", "清盘", "清旗")) requestReset(label, action) else action()
            }
        }.toTypedArray())

    /**
     * The order matters. The leave-game save reads the old this.screen, so it has to run before
     * the reassignment. It writes whatever gameState holds at that moment, which for restartGame
     * is already the new game. force = true rebuilds the current screen with new state.
     */
    private fun show(screen: NativeScreen, remember: Boolean = true, force: Boolean = false) {
        // 同一页面且未强制时不重建。
        if (screen == this.screen && content.childCount > 0 && !force) return
        // Pushes only when a page already exists, so the initial page in init adds nothing to the
        // stack.
        if (remember && content.childCount > 0) navigation.addLast(this.screen)
        gameView?.stop()
        // 离开游戏页前先保存当前状态。
        if (this.screen == NativeScreen.GAME) gameState?.let(::persistState)
        gameView = null
        this.screen = screen
        content.removeAllViews()
        content.addView(buildPage(screen), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // 进入游戏页即开始渲染。
        onHostResume()
    }

    private fun buildPage(screen: NativeScreen): View = when (screen) {
        NativeScreen.HOME -> buildHome()
        NativeScreen.GAME -> buildGame()
        NativeScreen.DIFFICULTY -> buildDifficulty()
        NativeScreen.ANSWER -> buildGuide()
        NativeScreen.HISTORY -> buildHistory()
        NativeScreen.PRIVACY -> buildPrivacy()
    }

    /**
     * Loads and caches the state when none is held. The start button tests the state object
     * captured when this page was built.
     */
    private fun buildHome(): View {
        val state = gameState ?: JumpEngine.loadGame(context).also { gameState = it }
        return withClock(scrollPage { body ->
            val icon = ImageView(context).apply {
                setImageResource(R.drawable.ic_app)
                imageTintList = ColorStateList.valueOf(0xFF1677FF.toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(
                    BackgroundDrawables.dp(context, 5), BackgroundDrawables.dp(context, 5),
                    BackgroundDrawables.dp(context, 5), BackgroundDrawables.dp(context, 5)
                )
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = BackgroundDrawables.dp(context, 8).toFloat()
                }
            }
            body.addView(icon, itemParams(40, 40))
            body.addView(title("XKY跳一跳"), itemParams(LayoutParams.MATCH_PARENT, topDp = 2))
            val credits = TextView(context).apply {
                text = "开发者：示例作者\nQQ交流群 123456789"
                textSize = 10f
                setTextColor(MUTED)
                gravity = Gravity.CENTER
                setPadding(0, BackgroundDrawables.dp(context, 4), 0, BackgroundDrawables.dp(context, 8))
            }
            body.addView(credits, itemParams(LayoutParams.MATCH_PARENT))
            body.addView(actionRow(
                "开始游戏" to {
                    // 已结束的对局直接开新局，否则继续当前对局。
                    if (!state.isGameOver && !state.isCompleted) show(NativeScreen.GAME) else restartGame()
                },
                "模式选择" to { show(NativeScreen.DIFFICULTY) },
                "历史记录" to { show(NativeScreen.HISTORY) },
            ), itemParams(LayoutParams.MATCH_PARENT, 36, bottomDp = 6))
            body.addView(actionRow(
                "玩法说明" to { show(NativeScreen.ANSWER) },
                "隐私说明" to { show(NativeScreen.PRIVACY) },
            ), itemParams(LayoutParams.MATCH_PARENT, 36, bottomDp = 6))
        })
    }

    /**
     * The view is not started here. show() starts it through onHostResume after the page is added.
     * A restart requested by the view itself also goes through the "重开" confirmation.
     */
    private fun buildGame(): View {
        val state = gameState ?: JumpEngine.loadGame(context)
        gameState = state
        val view = JumpGameView(context)
        gameView = view
        view.updateState(state)
        view.setOnRestartRequested { requestReset("重开") { restartGame() } }
        view.setOnStateChanged { updated -> onGameStateChanged(updated) }
        // The toolbar's back uses the same stack pop as the host back key. Its "新局" is confirmed
        // by actionRow before restartGame runs.
        val back: () -> Unit = { handleBack() }
        return JumpGameSurface(context, view, actionRow(
            "返回" to back,
            "新局" to { restartGame() },
            "说明" to { show(NativeScreen.ANSWER) },
        ))
    }

    private fun buildGuide(): View = withClock(scrollPage { body ->
        body.addView(iconTile(R.drawable.ic_document, 42, 12f), itemParams(42, 42, bottomDp = 2))
        body.addView(title("玩法说明"))
        body.addView(subtitle("XKY跳一跳 · 单机离线"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
        body.addView(sectionTitle("开始游戏"))
        body.addView(textBody("按住画布任意位置蓄力，角色与跳台随之下压；松手自动朝带圆环的下一跳台翻转跳跃。按住越久，跳得越远，空中无需控制方向。太近或太远都会掉落。上滑到顶部或双指触摸可取消本次蓄力；镜头会自动调整，保持跳台与跳跃轨迹可见。"),
            itemParams(LayoutParams.MATCH_PARENT, bottomDp = 10))
        body.addView(sectionTitle("计分规则"))
        body.addView(textBody("普通落台加 1 分；中心落台从 2 分开始，连续命中中心依次加 4、6、8…分，普通落台中断连击。跳台持续生成，失误结束后保存本机成绩。首次升级会开启新的蓄力对局，保留最高分与历史。"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
        body.addView(button("返回首页", false, TEXT) { handleBack() }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 8))
    })

    /**
     * Reads history from storage each time the page is built, and historyRow turns each stored
     * string into one row.
     */
    private fun buildHistory(): View {
        return withClock(scrollPage { body ->
            body.addView(title("历史记录"))
            body.addView(subtitle("最近完成的 30 局"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 10))
            val history = JumpEngine.loadHistory(context)
            if (history.isEmpty()) {
                body.addView(textBody("还没有游戏记录。本局结束后，模式、得分和用时会显示在这里。"), itemParams(LayoutParams.MATCH_PARENT, topDp = 12, bottomDp = 14))
            } else {
                body.addView(sectionTitle("完成记录"))
                history.forEach { item -> body.addView(historyRow(item)) }
            }
            body.addView(button("返回首页", false, TEXT) { handleBack() }, itemParams(LayoutParams.MATCH_PARENT, 34, 8, 8))
        })
    }

    private fun buildDifficulty(): View {
        return withClock(scrollPage { body ->
            val currentMode = gameState?.difficulty
            body.addView(title("选择游戏模式"))
            body.addView(subtitle("切换模式会开始全新一局"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
            body.addView(sectionTitle("跳台类型"))
            // On this screen, button() asks for confirmation before each mode button runs
            // selectMode.
            body.addView(button("轻松 · 平台更宽", currentMode == JumpEngine.MODE_EASY, BLUE) { selectMode(JumpEngine.MODE_EASY) }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 6))
            body.addView(button("挑战 · 标准跳台", currentMode == JumpEngine.MODE_CHALLENGE, CYAN) { selectMode(JumpEngine.MODE_CHALLENGE) }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 6))
            body.addView(button("极限 · 平台更窄", currentMode == JumpEngine.MODE_EXTREME, ORANGE) { selectMode(JumpEngine.MODE_EXTREME) }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 12))
            body.addView(textBody("按住屏幕蓄力，松手跳向下一平台。按得越久，跳得越远；平台越窄，越考验落点。"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
            body.addView(button("返回首页", false, TEXT) { handleBack() }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 8))
        })
    }

    /**
     * Has two variants. Before the terms are accepted, the page shows the agreement text, a
     * checkbox, an accept button and a reject button. After that, it shows only a back button.
     */
    private fun buildPrivacy(): View = withClock(scrollPage { body ->
        body.addView(iconTile(R.drawable.ic_settings, 42, 12f), itemParams(42, 42, bottomDp = 2))
        body.addView(title("隐私说明"))
        body.addView(subtitle("XKY跳一跳 · 离线运行"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
        body.addView(sectionTitle("数据存储"))
        body.addView(textBody("本应用为单机离线跳台游戏，当前进度、最高分和历史记录只保存在手表本地私有存储，不上传游戏操作或设备文件。"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 10))
        body.addView(sectionTitle("权限与网络"))
        body.addView(textBody("应用不申请存储、定位、通讯录等敏感权限，也不需要登录或网络连接。卸载应用即可清除本地数据。"), itemParams(LayoutParams.MATCH_PARENT, bottomDp = 12))
        if (!privacyAgreed) {
            // Saves the flag, loads the game that was skipped at startup, and clears the stack
            // before going home. Its label has no "返回", and the screen is PRIVACY, so button()
            // runs it without confirmation.
            val accept = button("同意并开始游戏", true, BLUE) {
                JumpEngine.setPrivacyAgreed(context, true)
                privacyAgreed = true
                gameState = JumpEngine.loadGame(context)
                navigation.clear()
                show(NativeScreen.HOME, remember = false)
            }
            val agreement = TextView(context).apply {
                text = "用户协议\n本应用由示例作者开发，仅供个人休闲使用。全部功能离线运行，无账号、广告、内购、云控或更新请求。请合理安排使用时间。\n\n隐私政策\n仅在本机保存游戏进度与设置，不采集或上传个人信息。卸载可清除本机数据。\n\nQQ交流群 123456789"
                textSize = 11.5f
                setTextColor(MUTED)
                setPadding(
                    BackgroundDrawables.dp(context, 4), BackgroundDrawables.dp(context, 8),
                    BackgroundDrawables.dp(context, 4), BackgroundDrawables.dp(context, 8)
                )
            }
            body.addView(agreement, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            // 勾选协议前不可同意。
            accept.isEnabled = false
            accept.alpha = 0.4f
            val check = CheckBox(context).apply {
                text = "已阅读并同意用户协议与隐私政策"
                textSize = 11f
                setTextColor(Color.WHITE)
                buttonTintList = ColorStateList.valueOf(0xFF83B9FF.toInt())
                isChecked = false
                setOnCheckedChangeListener { _, checked ->
                    accept.isEnabled = checked
                    accept.alpha = if (checked) 1f else 0.4f
                }
            }
            body.addView(check, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            body.addView(accept, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 6))
            // Finishes only when the context is an Activity. With any other context the safe cast
            // gives null and the tap does nothing.
            body.addView(button("拒绝并退出", false, TEXT) { (context as? Activity)?.finish() }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 8))
        } else {
            body.addView(button("返回首页", false, TEXT) { handleBack() }, itemParams(LayoutParams.MATCH_PARENT, 34, bottomDp = 8))
        }
    })

    /**
     * Lays a top bar with a back button and a clock over the page.
     */
    private fun withClock(page: View): FrameLayout {
        // 没有可返回的页面时退出宿主 Activity。
        val onBack: () -> Unit = { if (!handleBack()) (context as? Activity)?.finish() }
        val frame = FrameLayout(context)
        // Applied once before attachment so the first frame is already prepared.
        BackgroundDrawables.preparePage(page)
        // preparePage runs once now and again after every global layout of the page while it is
        // attached; the listener leaves the window's observer with the page.
        val relayout = ViewTreeObserver.OnGlobalLayoutListener { BackgroundDrawables.preparePage(page) }
        page.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnGlobalLayoutListener(relayout)
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(relayout)
        })
        frame.addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }
        bar.addView(
            BackgroundDrawables.buttonRow(context, "返回" to onBack),
            LinearLayout.LayoutParams(BackgroundDrawables.dp(context, 36), BackgroundDrawables.dp(context, 32))
        )
        val clock = TextClock(context).apply {
            // Both patterns are set to HH:mm, so the clock shows 24-hour time whatever the system
            // setting is.
            format12Hour = "HH:mm"
            format24Hour = "HH:mm"
            textSize = 12f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = "当前时间"
        }
        bar.addView(clock, LinearLayout.LayoutParams(BackgroundDrawables.dp(context, 48), LayoutParams.MATCH_PARENT))
        // The bar is 84 dp wide, the 36 dp back button plus the 48 dp clock. On a round screen 454
        // px tall, the top margin is 454 × 0.06 = 27 px.
        val barParams = LayoutParams(BackgroundDrawables.dp(context, 84), BackgroundDrawables.dp(context, 32), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        // 圆形表盘按屏幕高度下移，避开边缘裁切。
        barParams.topMargin = if (frame.resources.configuration.isScreenRound)
            (frame.resources.displayMetrics.heightPixels * 0.06f).toInt() else BackgroundDrawables.dp(context, 4)
        frame.addView(bar, barParams)
        return frame
    }

    /**
     * Pauses and saves first. Any command other than "清旗" or "清盘" gets the default hint and a "重开"
     * confirm label. For example, "切换难度" from the mode page gets both.
     */
    private fun requestReset(command: String, onConfirmed: () -> Unit) {
        onHostPause()
        val hint = when (command) {
            "清旗" -> "将清除全部旗帜，已翻开的格子保持不变。"
            "清盘" -> "将清空本局操作，无法撤销。历史记录会保留。"
            else -> "将放弃当前进度并重新开始。历史记录会保留。"
        }
        val confirmLabel = if (command == "清盘" || command == "清旗") "清空" else "重开"
        // 对话框关闭后，若宿主仍在前台则恢复游戏渲染。
        val onDismiss: () -> Unit = {
            post {
                val owner = context as? LifecycleOwner
                if (owner != null && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onHostResume()
            }
        }
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ConfirmDialogView(context, command, hint, confirmLabel, { dialog.dismiss() }, {
            dialog.dismiss()
            // onConfirmed runs after dismiss() but before the posted resume. For example,
            // restartGame rebuilds and starts the game view first, and the posted onHostResume
            // then finds the new view running.
            onConfirmed()
        }))
        // Touches outside do not close the dialog. Both dialog buttons dismiss it, and the dismiss
        // listener below runs on every dismissal, including a back-key cancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { onDismiss() }
        // Transparent, undimmed and immersive, so the confirmation view fills the whole screen.
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        dialog.show()
        // Sizes the window to match the parent once it has been shown.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun restartGame() {
        // With no state loaded, a restart uses the challenge mode.
        val difficulty = gameState?.difficulty ?: JumpEngine.MODE_CHALLENGE
        gameState = JumpEngine.newGame(context, difficulty)
        // remember = false adds no back entry, and force = true rebuilds even when the game page
        // is already showing.
        show(NativeScreen.GAME, remember = false, force = true)
    }

    /**
     * Replaces the held game with a fresh one in the chosen mode, then rebuilds the mode page so
     * the highlight moves. With the stack cleared, back from here goes home.
     */
    private fun selectMode(mode: Int) {
        gameState = JumpEngine.newGame(context, mode)
        navigation.clear()
        show(NativeScreen.DIFFICULTY, remember = false, force = true)
    }

    /**
     * Each entry is pipe-separated as mode|score|duration, and missing fields get defaults. For
     * example, "极限|12|1:05" gives "极限模式 · 12 分" with an orange icon. "轻松" is blue and every other
     * mode is cyan. Tapping a row does nothing.
     */
    private fun historyRow(value: String): View {
        val parts = value.split("|")
        val mode = parts.getOrNull(0) ?: "挑战"
        val score = parts.getOrNull(1) ?: "0"
        val duration = parts.getOrNull(2) ?: "0:00"
        val iconColor = when (mode) { "轻松" -> BLUE; "极限" -> ORANGE; else -> CYAN }
        return commandRow(R.drawable.ic_history, "${mode}模式 · $score 分", "已完成 · 本局用时 $duration", iconColor) {}
    }

    private fun modeLabel(mode: Int): String = JumpEngine.MODE_LABELS[mode.coerceIn(JumpEngine.MODE_EASY, JumpEngine.MODE_EXTREME)]

    private fun elapsed(startedAt: Long): String {
        var seconds = (System.currentTimeMillis() - startedAt) / 1000L
        if (seconds < 0L) seconds = 0L
        return when {
            seconds < 3600L -> String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L)
            seconds < 86400L -> "${seconds / 3600L}h"
            else -> "${seconds / 86400L}d"
        }
    }

    /**
     * Wraps a centered vertical column in a ScrollView. The build callback fills the column after
     * it has been added.
     */
    private fun scrollPage(build: (LinearLayout) -> Unit): View {
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        return ScrollView(context).apply {
            setBackgroundColor(BACKGROUND)
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(dp(10), dp(24), dp(10), dp(8))
            // 圆形表盘按屏幕比例留白，方屏使用固定边距。
            val round = resources.configuration.isScreenRound
            val metrics = resources.displayMetrics
            val horizontalPadding = if (round) (metrics.widthPixels * 0.14f).toInt() else BackgroundDrawables.dp(context, 10)
            val topPadding = if (round) (metrics.heightPixels * 0.24f).toInt() else BackgroundDrawables.dp(context, 42)
            val bottomPadding = if (round) (metrics.heightPixels * 0.22f).toInt() else BackgroundDrawables.dp(context, 16)
            setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding)
            clipToPadding = false
            addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Posted so the page opens scrolled to the top after its first layout.
            post { scrollTo(0, 0) }
            build(page)
        }
    }

    private fun title(value: String): TextView = TextView(context).apply {
        text = value; textSize = 19f; setTextColor(TEXT); gravity = Gravity.CENTER; setTypeface(Typeface.DEFAULT, Typeface.BOLD); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }

    private fun subtitle(value: String): TextView = TextView(context).apply {
        text = value; textSize = 11f; setTextColor(BLUE_LIGHT); gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE
    }

    private fun sectionTitle(value: String): TextView = TextView(context).apply {
        text = value; textSize = 12.5f; setTextColor(TEXT); gravity = Gravity.START; setTypeface(Typeface.DEFAULT, Typeface.BOLD); setPadding(dp(2), dp(6), dp(2), dp(4)); layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    private fun textBody(value: String): TextView = TextView(context).apply {
        // Line spacing adds 2 dp plus a 1.05 multiplier.
        text = value; textSize = 11.5f; setTextColor(MUTED); gravity = Gravity.START; setLineSpacing(dp(2).toFloat(), 1.05f); setPadding(dp(4), dp(3), dp(4), dp(3))
    }

    /**
     * A primary button has white text on blue. Any other button uses the given color on the card
     * color. Labels containing "返回" get the shared back-button background.
     */
    private fun button(value: String, primary: Boolean, color: Int, onClick: () -> Unit): TextView = TextView(context).apply {
        text = value; textSize = 12.5f; gravity = Gravity.CENTER; setTextColor(if (primary) TEXT else color); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        background =
            if (value.contains("返回")) BackgroundDrawables.backButtonBackground(context) else RippleDrawable(ColorStateList.valueOf(Color.WHITE), rounded(if (primary) BLUE else CARD, 20f), null)
        isClickable = true; isFocusable = true; contentDescription = value
        setOnClickListener {
            // 模式页上的选择会开新局，需先确认。
            if (screen == NativeScreen.DIFFICULTY && !value.contains("返回") && !value.startsWith("复位")) {
                requestReset("切换难度", onClick)
            } else {
                onClick()
            }
        }
    }

    /**
     * Builds a row 46 dp tall with a 30 dp icon tile. The text column gets the remaining width
     * through weight 1 and zero width. The row sets its own layoutParams, so addView(row) keeps
     * its 3 dp bottom margin.
     */
    private fun commandRow(iconRes: Int, label: String, detail: String, accent: Int, onClick: () -> Unit): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = RippleDrawable(ColorStateList.valueOf(Color.WHITE), rounded(CARD, 4f), null)
        setPadding(dp(10), dp(8), dp(10), dp(8))
        isClickable = true
        isFocusable = true
        contentDescription = label
        setOnClickListener { onClick() }
        addView(iconTile(iconRes, 30, 8f), LinearLayout.LayoutParams(dp(30), dp(30)))
        val copy = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = label; textSize = 11.5f; setTextColor(TEXT); setTypeface(Typeface.DEFAULT, Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(TextView(context).apply { text = detail; textSize = 9.5f; setTextColor(MUTED); maxLines = 2 })
        }
        addView(copy, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(46)).apply { bottomMargin = dp(3) }
    }

    /**
     * Centers the icon with 3 dp padding. The caller's layout params decide the tile size.
     */
    private fun iconTile(iconRes: Int, iconSize: Int, cornerRadius: Float): FrameLayout = FrameLayout(context).apply {
        val icon = ImageView(context).apply {
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(3), dp(3), dp(3), dp(3))
        }
        addView(icon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun meta(value: String, color: Int): TextView = TextView(context).apply {
        text = value; textSize = 10.5f; setTextColor(color); gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Positive sizes are converted from dp, while MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass
     * through unchanged. Example: (MATCH_PARENT, 34, bottomDp = 6) gives width -1, height 34 dp
     * and a 6 dp bottom margin.
     */
    private fun itemParams(width: Int, height: Int = LayoutParams.WRAP_CONTENT, topDp: Int = 0, bottomDp: Int = 0): LinearLayout.LayoutParams = LinearLayout.LayoutParams(if (width > 0) dp(width) else width, if (height > 0) dp(height) else height).apply { topMargin = dp(topDp); bottomMargin = dp(bottomDp) }

    private fun rounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat() }
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. Example at density 1.75: 14 × 1.75
     * = 24.5, plus 0.5 is 25 px.
     */
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()
    private fun dp(value: Float): Int = (value * density + 0.5f).toInt()

    /**
     * Colors shared by every page builder. The mode colors here also color the history icons.
     */
    companion object {
        private val BACKGROUND = Color.rgb(9, 10, 12)
        private val CARD = Color.rgb(20, 22, 27)
        private val BLUE = Color.rgb(59, 140, 255)
        private val BLUE_LIGHT = Color.rgb(83, 169, 255)
        private val CYAN = Color.rgb(42, 150, 255)
        private val ORANGE = Color.rgb(254, 185, 51)
        private val TEXT = Color.WHITE
        private val MUTED = Color.rgb(174, 181, 194)
    }
}
