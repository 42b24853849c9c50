package kr.co.meltevan.remochi

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.TextView
import kr.co.meltevan.remochi.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyRFieldNamesItsResource() {
        for (type in R::class.java.classes) for (field in type.fields) {
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals("${type.simpleName}/$name", field.getInt(null),
                app.resources.getIdentifier(name, type.simpleName, app.packageName))
        }
    }

    @Test
    fun opensOnTheConnectScreenAndAsksForNotifications() {
        val phone = Phone()
        val screen = phone.screen()
        for (text in listOf("RemoChi\n(그림 bigLogo)\ndigitInput: ______ (입력 중)\n", "[연결하기] (꺼짐)", "원격 제어 허용"))
            assertTrue(screen, text in screen)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun onlySixDigitsTurnTheButtonOn() {
        val phone = Phone()
        val button = phone.activity.findViewById<View>(R.id.connectBtn)
        phone.run("type 12345")
        assertFalse(button.isEnabled)
        phone.run("type a")
        assertFalse(button.isEnabled)
        assertTrue(phone.run("type 67").contains("digitInput: 123456"))
        assertTrue(button.isEnabled)
    }

    @Test
    fun densityChangeRebuildsAndKeepsTheDigits() {
        val phone = Phone()
        phone.run("type 123")
        val before = phone.activity.findViewById<DigitInput>(R.id.digitInput)
        phone.run("density 480")
        val after = phone.activity.findViewById<DigitInput>(R.id.digitInput)
        assertNotSame(before, after)
        assertEquals(480, phone.activity.resources.configuration.densityDpi)
        assertEquals("123", after.text)
    }

    @Test
    fun previewOnlyInADebuggableBuild() {
        assertTrue(Phone("locked").screen().contains("digitInput"))
        val phone = Phone("locked", debuggable = true)
        assertTrue(phone.screen().contains("화면 공유가 멈췄어요\n휴대폰이 잠기면 화면 공유가 멈춰요."))
        phone.run("tap disconnectBtn")
        assertTrue(phone.run("button 연결 끊기").contains("digitInput"))
    }

    @Test
    fun accessibilityServiceTurnsBothCardsOn() {
        val phone = Phone()
        phone.run("tap connectControlCard/cardButton")
        assertTrue(phone.run("button 설정 열기").contains("접근성 설정"))
        assertTrue(phone.run("a11y on").contains("원격 제어\n켜짐\n"))
        assertEquals("원격 제어", phone.activity.findViewById<View>(R.id.sessionControlCard)
            .findViewById<TextView>(R.id.cardTitle).text)
        // 켜진 서비스 목록에서 이름이 온전히 맞아야 한다.
        val enabled = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        Settings.Secure.putString(app.contentResolver, enabled, "a.b/.Reader:kr.co.meltevan.remochi/.RemoteControl")
        assertFalse(RemoteControlService.isEnabled(app))
        Settings.Secure.putString(app.contentResolver, enabled, "a.b/.Reader:kr.co.meltevan.remochi/.RemoteControlService")
        assertTrue(RemoteControlService.isEnabled(app))
    }
}
