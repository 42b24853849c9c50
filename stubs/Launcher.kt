/*
 * The launcher (stubs/): Robolectric plays the Android host. It starts the real MainActivity, reads
 * commands on standard input and prints the screen as a user sees it after each one. Phone plays the
 * phone's part around the app, for the tests too: keys, the consent dialog, service starts,
 * notifications, the lock screen and Accessibility settings.
 */
package kr.co.meltevan.remochi.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PathMeasure
import android.os.Looper
import android.provider.Settings
import android.view.KeyCharacterMap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import kr.co.meltevan.remochi.CaptureService
import kr.co.meltevan.remochi.DigitInput
import kr.co.meltevan.remochi.MainActivity
import kr.co.meltevan.remochi.RemoteControlService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val phone = Phone(System.getProperty("preview", ""), System.getProperty("debuggable") == "true")
        println(phone.screen())
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line == "quit") break
            if (line.isNotEmpty()) println(phone.run(line))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            JUnitCore.runClasses(Launcher::class.java).failures.forEach { println(it.trace) }
            exitProcess(0)
        }
    }
}

/** 휴대폰 한 대: 앱과, 앱 둘레에서 시스템이 하는 일. */
class Phone(preview: String = "", debuggable: Boolean = false) {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var service: ServiceController<CaptureService>? = null
    private var projection: SystemProjection? = null
    private var consent: Intent? = null   // 떠 있는 화면 공유 동의 창
    private var system = ""               // 앱 위에 떠 있는 시스템 화면

    init {
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
        if (preview.isNotEmpty()) intent.putExtra("preview", preview)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun run(line: String): String {
        val arg = line.substringAfter(' ', "").trim()
        try {
            when (line.substringBefore(' ')) {
                "type" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())
                    .forEach { activity.dispatchKeyEvent(it) }
                "tap" -> arg.split('/').fold<String, View>(activity.window.decorView) { v, name ->
                    v.findViewById(app.resources.getIdentifier(name, "id", app.packageName))
                }.performClick()
                "button" -> buttons(dialog()!!).first { it.text == arg }.performClick()
                "consent" -> {
                    val data = if (arg == "allow") SystemProjection().also { projection = it }.result() else null
                    shadowOf(activity).receiveResult(consent!!, if (data != null) Activity.RESULT_OK else 0, data)
                    system = ""
                }
                "notification" -> notifications().last().contentIntent.send()
                "lock" -> {
                    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
                    projection?.stop()
                }
                "a11y" -> {
                    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        ComponentName(app, RemoteControlService::class.java).flattenToShortString())
                    val a11y = Robolectric.buildService(RemoteControlService::class.java).create().bind().get()
                    ReflectionHelpers.callInstanceMethod<Any>(a11y, "onServiceConnected")
                    system = ""
                    controller.pause().stop().restart().start().resume()   // 설정에서 앱으로 돌아온다
                }
                "wait" -> repeat(arg.toInt()) {
                    Thread.sleep(1000)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
                "density" -> {
                    RuntimeEnvironment.setQualifiers("+${arg}dpi")
                    controller.configurationChange(app.resources.configuration)
                }
                "shot" -> {
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    FileOutputStream(arg).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                else -> return "명령: type 123456 | tap ID | button TEXT | consent allow|deny | notification" +
                    " | lock | a11y on | wait N | density DPI | shot FILE.png | quit"
            }
        } catch (e: Exception) {
            return "할 수 없습니다: $e"
        }
        // 시스템이 이어 받기 전의 화면도 보인다(연결하는 중).
        val before = screen()
        settle()
        return screen().let { if (it == before) it else "$before\n$it" }
    }

    /** 화면에 text가 보일 때까지 (최대 15초) 시스템을 돌린다. */
    fun waitFor(text: String): String {
        val until = System.currentTimeMillis() + 15_000
        while (text !in screen() && System.currentTimeMillis() < until) settle()
        return screen()
    }

    // 메인 루퍼를 돌리고, 앱이 시작한 서비스와 화면을 시스템처럼 이어 준다.
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            service = (service ?: Robolectric.buildService(CaptureService::class.java, it).create())
                .withIntent(it).startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            if (it.component?.className == MainActivity::class.java.name) controller.newIntent(it)
            else when (it.action) {
                PackageManager.ACTION_REQUEST_PERMISSIONS -> system = "알림 권한 요청 창 (답하지 않음)"
                Settings.ACTION_ACCESSIBILITY_SETTINGS -> system = "접근성 설정 (a11y on)"
                else -> {
                    consent = it
                    system = "화면 공유 동의 창 (consent allow|deny)"
                }
            }
        }
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
        Thread.sleep(20)
    }

    fun screen(): String {
        val out = StringBuilder()
        walk(activity.window.decorView, out)
        dialog()?.let { d ->
            out.append("── 대화상자: ${shadowOf(d).title}\n${shadowOf(d).message}\n")
            out.append(buttons(d).joinToString(" ") { "[${it.text}] ← button ${it.text}" }).append('\n')
        }
        if (system.isNotEmpty()) out.append("── $system\n")
        for (n in notifications()) {
            out.append("── 알림: ${n.extras.getString(Notification.EXTRA_TITLE)} · ${n.extras.getString(Notification.EXTRA_TEXT)}\n")
        }
        RemoteControlService.instance?.let { shadowOf(it).gesturesDispatched }?.forEach {
            val stroke = it.description().getStroke(0)
            val path = PathMeasure(stroke.path, false)
            val (a, b) = listOf(0f, path.length).map { at -> FloatArray(2).also { p -> path.getPosTan(at, p, null) } }
            out.append("── 제스처: (%.0f, %.0f) → (%.0f, %.0f) %dms\n".format(a[0], a[1], b[0], b[1], stroke.duration))
        }
        return out.toString()
    }

    private fun walk(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val name = idName(v)
        val line = when {
            v is DigitInput -> "$name: ${v.text.padEnd(6, '_')}" + if (v.isFocused) " (입력 중)" else ""
            v.isClickable && name.isNotEmpty() ->
                "[${texts(v)}]${if (v.isEnabled) "" else " (꺼짐)"} ← tap ${idName(v.parent as View)}/$name"
            v is TextView -> v.text.toString().replace('\n', ' ')
            v is ProgressBar -> "(돌아가는 표시)"
            v is ImageView -> "(그림 $name)"
            else -> ""
        }
        if (line.isNotEmpty()) out.append(line).append('\n')
        // 버튼과 입력칸은 안의 글자까지 한 줄로 보인다.
        if (v is ViewGroup && !v.isClickable) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun idName(v: View) = if (v.id ushr 24 == 0x7f) app.resources.getResourceEntryName(v.id) else ""

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun buttons(d: AlertDialog) = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
        .mapNotNull { d.getButton(it) }.filter { it.visibility == View.VISIBLE }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
}
