package kr.co.meltevan.remochi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Outline
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 런처 화면.
 * 상태 머신: IDLE(연결 화면) ↔ CONNECTING/CONNECTED/reconnecting(현재 세션 화면).
 * 화면은 CaptureService의 상태에 따라 교체되고, 상태 변경은 StatusBus로 통지받는다.
 */
class MainActivity : Activity() {

    // 화면 세트·뷰 (한 번 inflate해 두고 VISIBILITY로 교체)
    private lateinit var topBar: View
    private lateinit var connectScreen: View
    private lateinit var sessionScreen: View

    // 연결 화면
    private lateinit var connectMessage: TextView
    private lateinit var digitInput: DigitInput
    private lateinit var connectBtn: View
    private lateinit var connectControl: Card

    // 현재 세션 화면
    private lateinit var statusCard: View
    private lateinit var statusDot: View
    private lateinit var statusSpinner: ProgressBar
    private lateinit var statusTitle: TextView
    private lateinit var statusSub: TextView
    private lateinit var timerBox: View
    private lateinit var timerLabel: TextView
    private lateinit var timer: TextView
    private lateinit var shareCard: Card
    private lateinit var sessionControl: Card

    // 카드 뷰 묶음. 아이콘·제목·badge·desc·버튼을 재사용한다.
    private class Card(val root: View) {
        val icon: ImageView = root.findViewById(R.id.cardIcon)
        val title: TextView = root.findViewById(R.id.cardTitle)
        val badge: TextView = root.findViewById(R.id.cardBadge)
        val desc: TextView = root.findViewById(R.id.cardDesc)
        val button: TextView = root.findViewById(R.id.cardButton)
    }

    // 화면을 지을 때의 densityDpi. 바뀌면 onConfigurationChanged에서 화면을 다시 짓는다.
    private var builtDensity = 0

    private val ui = Handler(Looper.getMainLooper())

    // 1초마다 경과 시간을 갱신한다. 상태 전이는 StatusBus 콜백으로 받는다.
    private val ticker = object : Runnable {
        // The runnable reposts itself. onPause removes it and onResume posts it once, so only one
        // chain runs while visible.
        override fun run() { renderTick(); ui.postDelayed(this, 1000L) }
    }

    // 연결을 요청한 6자리. 화면 공유 동의 결과가 오면 서비스에 넘긴다.
    private var pendingKey: String? = null
    private var pendingResume: Boolean = false   // 화면 공유 재시작 요청이면 true (연결은 새로 맺지 않는다)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUi()
        // Android 13+ 서비스 알림 표시의 런타임 권한. 거부돼도 연결 자체는 된다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_NOTI)
        }
        handleResumeIntent(intent)
        // 디버그 가능 빌드에서만 동작하는 화면 미리보기.
        handlePreview(intent)
        // 세션이 없을 때만 입력창에 포커스를 준다.
        if (CaptureService.phase == CaptureService.Phase.IDLE) digitInput.post { digitInput.requestInput() }
    }

    /** 화면 밀도가 바뀌면 화면을 다시 짓고, 입력 중이던 6자리를 되살린다. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.densityDpi != builtDensity) {
            // setContentView inflates new views, so the typed digits must be read from the old
            // DigitInput before setupUi replaces it.
            val pending = digitInput.text        // 입력 중이던 6자리 보존
            setupUi()                            // 새 configuration으로 화면을 다시 짓는다
            digitInput.text = pending
            // The freshly inflated views hold layout defaults until render applies the current
            // phase.
            render()
        }
    }

    /** 화면을 (다시) 만든다 — onCreate의 최초 build와 builtDensity 불일치 시 진입점을 공유한다. */
    private fun setupUi() {
        // Recorded before inflating so onConfigurationChanged compares against the density these
        // views were built for.
        builtDensity = resources.configuration.densityDpi
        setContentView(R.layout.activity_main)

        topBar = findViewById(R.id.topBar)
        connectScreen = findViewById(R.id.connectScreen)
        sessionScreen = findViewById(R.id.sessionScreen)

        connectMessage = findViewById(R.id.connectMessage)
        digitInput = findViewById(R.id.digitInput)
        connectBtn = findViewById(R.id.connectBtn)

        statusCard = findViewById(R.id.statusCard)
        statusDot = findViewById(R.id.statusDot)
        statusSpinner = findViewById(R.id.statusSpinner)
        statusTitle = findViewById(R.id.statusTitle)
        statusSub = findViewById(R.id.statusSub)
        timerBox = findViewById(R.id.timerBox)
        timerLabel = findViewById(R.id.timerLabel)
        timer = findViewById(R.id.timer)
        connectControl = Card(findViewById(R.id.connectControlCard))
        sessionControl = Card(findViewById(R.id.sessionControlCard))
        shareCard = Card(findViewById(R.id.shareCard))

        // 홈 로고 뷰의 윤곽(outline)을 지정한다.
        findViewById<View>(R.id.bigLogo).outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }

        applyInsets()

        digitInput.setOnChanged { text ->
            if (text.isNotEmpty()) {
                // Typing any digit dismisses the last end message, including the consent-denied
                // one set in onActivityResult.
                CaptureService.endMessage = null   // 새로 입력하면 지난 해제 메시지 clear
                connectMessage.visibility = View.GONE
            }
            // Enabled only at exactly six characters, matching the length check in onConnect.
            connectBtn.isEnabled = (text.length == 6)
        }
        digitInput.setOnDone { onConnect() }   // 입력 완료 시 바로 연결

        connectBtn.setOnClickListener { onConnect() }
        findViewById<View>(R.id.disconnectBtn).setOnClickListener { confirmDisconnect() }
        connectControl.button.setOnClickListener { confirmEnableControl() }
        sessionControl.button.setOnClickListener { confirmEnableControl() }
        // '화면 공유 다시 시작'은 연결을 새로 맺지 않고 화면 공유만 다시 요청한다.
        shareCard.button.setOnClickListener { requestCapture(resume = true) }
    }

    /**
     * edge-to-edge: 콘텐츠가 상태바/키보드 아래로 안 들어가게 insets를 소비한다.
     * topBar에 상태바 높이를 더하고(배경을 상태바 뒤까지 채움), 본문 패딩엔 좌우와 키보드(IME)를 반영.
     */
    private fun applyInsets() {
        val root = findViewById<View>(R.id.root)
        val metrics = resources.displayMetrics
        // For example, a density of 2.75 gives 165 px.
        val barH = (60 * metrics.density).toInt()          // 60dp 브랜드 바 기본 높이
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or
                WindowInsets.Type.displayCutout())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            topBar.layoutParams = topBar.layoutParams.apply {
                // The bar grows by the status bar height and is padded by the same amount. Its
                // background fills behind the status bar while its content stays below it.
                height = bars.top + barH
            }
            topBar.setPadding(topBar.paddingStart, bars.top, topBar.paddingEnd, 0)
            // The IME inset already covers the navigation bar area when the keyboard is up. Taking
            // the max instead of the sum avoids double bottom padding.
            v.setPadding(bars.left, 0, bars.right, maxOf(bars.bottom, ime.bottom))
            insets
        }
    }

    // 이미 떠 있는 Activity로 새 인텐트가 오면 같은 처리를 한다.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleResumeIntent(intent)
        handlePreview(intent)
    }

    /**
     * 디버그 전용 화면 미리보기. 디버그 가능 빌드에서만 `--es preview <mode>` 인텐트로
     * 특정 UI 상태를 띄워 본다.
     */
    private fun handlePreview(intent: Intent?) {
        val mode = intent?.getStringExtra("preview") ?: return
        // The extra is read first, but non-debuggable builds return here, so preview never touches
        // CaptureService state.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        CaptureService.debugPreview(mode)
        render()
    }

    private fun handleResumeIntent(intent: Intent?) {
        // A RESUME intent is ignored unless sharing is actually paused. A stale notification tap
        // during a live share or after the session ended does nothing.
        if (intent == null || intent.action != "kr.co.meltevan.remochi.RESUME" || !CaptureService.paused) return
        // Clearing the action matters because the activity keeps its launch intent across
        // recreation. The resume request then fires once per delivered intent rather than on every
        // onCreate.
        intent.action = null                 // 회전 등 재생성 때 재요청되지 않게 소비
        requestCapture(resume = true)
    }

    override fun onResume() {
        super.onResume()
        // Rendering goes through runOnUiThread whatever thread the bus calls from. The listener is
        // removed in onPause, so a paused activity never redraws.
        StatusBus.listener = { runOnUiThread { render() } }
        render()
        ui.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        StatusBus.listener = null
        ui.removeCallbacks(ticker)
    }

    // ---------- 렌더링: 엔진 Phase로 화면을 교체 ----------------------------

    private var wasInSession = false

    private fun render() {
        val phase = CaptureService.phase
        val inSession = phase != CaptureService.Phase.IDLE

        // 세션이 끝나면 6자리를 비우고, 세션에 들어가는 순간엔 키보드를 내린다.
        if (wasInSession && !inSession) digitInput.clear()
        if (inSession && !wasInSession) digitInput.hideKeyboard()
        wasInSession = inSession

        connectScreen.visibility = if (inSession) View.GONE else View.VISIBLE
        sessionScreen.visibility = if (inSession) View.VISIBLE else View.GONE

        // 두 컨트롤 카드는 내용이 같으나 화면 세트가 갈리므로 양쪽 다 채운다.
        val controlOn = RemoteControlService.isEnabled(this)
        renderControlCard(connectControl, controlOn)
        renderControlCard(sessionControl, controlOn)

        if (inSession) renderSession() else renderConnect()
    }

    private fun renderConnect() {
        val msg = CaptureService.endMessage
        if (msg != null) {
            val err = CaptureService.endIsError
            connectMessage.text = msg
            connectMessage.setTextColor(getColor(if (err) R.color.red_tx else R.color.sub))
            connectMessage.setBackgroundResource(
                if (err) R.drawable.bg_msg_error else R.drawable.bg_msg_info)
            connectMessage.visibility = View.VISIBLE
        } else {
            connectMessage.visibility = View.GONE
        }
        // 버튼은 6자리가 다 찼을 때만 켠다.
        digitInput.isEnabled = true
        // The button state is rebuilt from the current text because render may run after setupUi
        // restored the digits.
        connectBtn.isEnabled = digitInput.text.length == 6
    }

    private fun renderSession() {
        val connecting = CaptureService.phase == CaptureService.Phase.CONNECTING
        val resuming = CaptureService.resuming
        // Order decides precedence: CONNECTING wins over resuming, so a reconnect that starts
        // before the first connect finishes still shows the info style.
        val (bg, tone) = when {
            connecting -> R.drawable.bg_status_info to R.color.accent
            resuming -> R.drawable.bg_status_warn to R.color.warn_tx
            else -> R.drawable.bg_status_green to R.color.green_tx
        }
        val toneColor = getColor(tone)

        statusCard.setBackgroundResource(bg)
        // 연결 중·재연결 중엔 점 대신 스피너를 보인다.
        statusDot.visibility = if (connecting || resuming) View.GONE else View.VISIBLE
        statusSpinner.visibility = if (connecting || resuming) View.VISIBLE else View.GONE
        statusSpinner.indeterminateTintList = ColorStateList.valueOf(toneColor)
        statusTitle.setTextColor(toneColor)
        statusSub.setTextColor(toneColor)
        statusSub.alpha = 0.85f
        timerLabel.setTextColor(toneColor)
        timerLabel.alpha = 0.8f
        timer.setTextColor(toneColor)

        // 연결 중엔 타이머를 숨긴다.
        timerBox.visibility = if (connecting) View.GONE else View.VISIBLE

        if (connecting) {
            statusTitle.text = "연결하는 중"
            statusSub.text = "상담원과 연결하고 있어요."
        } else if (resuming) {
            statusTitle.text = "네트워크 다시 연결 중"
            statusSub.text = "잠시만 기다려 주세요."
        } else {
            statusTitle.text = "원격 지원 연결됨"
            // statusSub는 renderTick이 채운다.
        }

        // 화면 공유 카드 — 연결 중엔 숨긴다.
        shareCard.root.visibility = if (connecting) View.GONE else View.VISIBLE
        // 이전 상태의 tint가 남지 않게 매번 다시 건다.
        shareCard.icon.setImageResource(R.drawable.ic_screen)
        val paused = CaptureService.paused
        if (paused) {
            tintIcon(shareCard, R.color.warn_tx, R.color.warn_bg)
            shareCard.title.text = "화면 공유가 멈췄어요"
            shareCard.desc.text = if (CaptureService.shareLocked)
                "휴대폰이 잠기면 화면 공유가 멈춰요.\n아래 버튼을 눌러 다시 시작해 주세요."
            else
                "화면 공유가 중지되었어요.\n아래 버튼을 눌러 다시 시작해 주세요."
            // styleButton makes the button visible, so each branch must set visibility itself. The
            // else branch hides it again for the sharing state.
            styleButton(shareCard.button, primary = true, label = "화면 공유 다시 시작")
        } else {
            tintIcon(shareCard, R.color.accent, R.color.accent_soft)
            shareCard.title.text = "화면 공유 중"
            shareCard.desc.text = "상담원이 이 휴대폰 화면을 보고 있어요."
            shareCard.button.visibility = View.GONE
        }

        renderTick()
    }

    /** 1초마다 갱신: 경과 시간과 상담원 이름 sub. */
    private fun renderTick() {
        // During CONNECTING the timer box is hidden and connectedAt is not used. The ticker keeps
        // running and this returns early until CONNECTED.
        if (CaptureService.phase != CaptureService.Phase.CONNECTED) return
        val secs = (SystemClock.elapsedRealtime() - CaptureService.connectedAt) / 1000
        // For example, 3725 s gives 01:02:05. Past 99 hours the hour field just grows wider, as in
        // 100:00:00.
        timer.text = String.format("%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60)
        // 재연결 중엔 재연결 문구를 덮지 않는다. 이름을 모르면 기본 문구를 쓴다.
        if (!CaptureService.resuming) {
            // A preview name wins over the native one. An empty name falls back to the generic
            // connected text.
            val agent = CaptureService.previewAgent ?: Native.nativeAgentName()
            statusSub.text = if (agent.isNotEmpty()) "상담원 · $agent" else "상담원과 연결되었어요."
        }
    }

    /** 원격 제어 카드 — 분기가 갈리는 건 배지/버튼 가시/설명 문구뿐. */
    private fun renderControlCard(card: Card, enabled: Boolean) {
        card.icon.setImageResource(R.drawable.ic_touch)
        if (enabled) {
            tintIcon(card, R.color.green_tx, R.color.green_soft)
            card.title.text = "원격 제어"
            card.badge.visibility = View.VISIBLE
            card.desc.text = "상담원이 화면을 대신 눌러 도와드릴 수 있어요."
            card.button.visibility = View.GONE
        } else {
            tintIcon(card, R.color.accent, R.color.accent_soft)
            card.title.text = "원격 제어 허용"
            card.badge.visibility = View.GONE
            card.desc.text = "상담원이 화면을 대신 눌러 도와드리려면 허용이 필요해요. " +
                "허용하지 않으면 화면 보기만 가능해요."
            styleButton(card.button, primary = false, label = "허용하기")
        }
    }

    /** 아이콘=fg, 타일 배경=bg로 칠한다. */
    private fun tintIcon(card: Card, fg: Int, bg: Int) {
        card.icon.imageTintList = ColorStateList.valueOf(getColor(fg))
        card.icon.backgroundTintList = ColorStateList.valueOf(getColor(bg))
    }

    private fun styleButton(button: TextView, primary: Boolean, label: String) {
        button.text = label
        button.setBackgroundResource(if (primary) R.drawable.bg_btn_primary else R.drawable.bg_btn_outline)
        button.setTextColor(getColor(if (primary) R.color.card else R.color.accent))
        button.visibility = View.VISIBLE
    }

    // ---------- 조작 --------------------------------------------------------

    private fun confirmDisconnect() {
        AlertDialog.Builder(this)
            .setTitle("연결을 끊을까요?")
            .setMessage("상담원이 더 이상 이 휴대폰 화면을 볼 수 없어요.")
            .setPositiveButton("연결 끊기") { _, _ ->
                startService(Intent(this, CaptureService::class.java)
                    .setAction("kr.co.meltevan.remochi.STOP"))
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * 원격 제어엔 접근성 권한이 필요하므로, 켜는 방법을 안내하고 접근성 설정 화면을 연다.
     */
    private fun confirmEnableControl() {
        AlertDialog.Builder(this)
            .setTitle("원격 제어 허용")
            .setMessage(
                "상담원이 휴대폰 화면을 대신 눌러 도와드리려면 '접근성' 권한이 필요해요.\n\n" +
                "① 다음 화면에서 [설치된 앱]을 누르고\n" +
                "② [RemoChi 원격 제어]를 켜 주세요.\n\n" +
                "RemoChi는 원격지원 중에만 조작을 대신하며, 화면 내용이나 입력한 글자를 저장하거나 외부로 보내지 않아요.\n\n" +
                "※ 항목이 눌리지 않으면 [설정 > 애플리케이션 > RemoChi > ⋮ > 제한된 설정 허용] 후 다시 시도해 주세요."
            )
            .setPositiveButton("설정 열기") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .setNegativeButton("나중에", null)
            .show()
    }

    private fun onConnect() {
        val key = digitInput.text
        // 6자리가 아니거나 이미 세션 중이면 다시 요청하지 않는다.
        if (key.length != 6 || CaptureService.phase != CaptureService.Phase.IDLE) return
        // 연결을 시작하면 키보드를 내린다.
        digitInput.hideKeyboard()
        // 화면 공유 동의 결과를 받을 때까지 6자리를 보관한다.
        pendingKey = key
        requestCapture(resume = false)
    }

    /// resume=true면 연결을 새로 맺지 않고 화면 공유만 다시 연다.
    /// 결과는 onActivityResult에서 pendingResume로 갈라진다.
    private fun requestCapture(resume: Boolean) {
        // Only one capture request is tracked at a time. A later call overwrites the flag before
        // the earlier result arrives.
        pendingResume = resume
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // API34+: 기본 디스플레이 설정으로 요청한다.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        else mpm.createScreenCaptureIntent()
        startActivityForResult(intent, REQ_CAPTURE)
    }

    @Deprecated("Activity 결과 API(androidx) 미사용 — 프레임워크 콜백을 쓴다.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CAPTURE) return

        // A null data intent counts as a denial even with RESULT_OK, since the service needs it to
        // start the projection.
        if (resultCode != RESULT_OK || data == null) {
            // 화면 공유 동의가 거부됐다. 재시작 요청이었으면 세션 화면을 그대로 둔다.
            if (!pendingResume) {
                // This message is what renderConnect shows on the connect screen. It stays until
                // the user types again or a connection starts.
                CaptureService.endMessage = "화면 공유를 허용해야 상담원이 화면을 볼 수 있어요."
                CaptureService.endIsError = true
                render()
            }
            return
        }

        // 재시작 경로: 화면 공유만 다시 연다.
        if (pendingResume) {
            // The resume path reuses the running session, so no key or server is sent, only the
            // new projection result.
            startService(Intent(this, CaptureService::class.java)
                .setAction("kr.co.meltevan.remochi.RESUME")
                .putExtra("resultCode", resultCode)
                .putExtra("data", data))
            return
        }

        // pendingKey lives only in this instance and is never saved. If the activity is recreated
        // while the consent dialog is up, it is null here and the result is dropped without
        // starting a connection.
        val key = pendingKey ?: return
        // 서비스가 연결을 마칠 때까지 연결 중으로 표시한다.
        CaptureService.endMessage = null   // 재시도/재사용 시 지난 해제 메시지 clear
        // Setting CONNECTING before the service starts switches to the session screen at once. It
        // also makes onConnect's IDLE guard reject a second tap while the service spins up.
        CaptureService.phase = CaptureService.Phase.CONNECTING
        render()
        startForegroundService(Intent(this, CaptureService::class.java)
            .putExtra("resultCode", resultCode)
            .putExtra("data", data)
            .putExtra("key", key)
            .putExtra("server", DEFAULT_SERVER)
        )
    }

    companion object {
        const val DEFAULT_SERVER = "gate.support-relay.example"
        private const val REQ_CAPTURE = 1
        private const val REQ_NOTI = 2
    }
}
