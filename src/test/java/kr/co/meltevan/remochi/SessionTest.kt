package kr.co.meltevan.remochi

import android.graphics.Point
import android.hardware.display.DisplayManager
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kr.co.meltevan.remochi.stubs.EncoderShadow
import kr.co.meltevan.remochi.stubs.Phone
import kr.co.meltevan.remochi.stubs.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 앱 전체를 중계 서버 대역에 붙여 돌린다. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    private val log = ByteArrayOutputStream()
    private var relay = startRelay()
    private val phone = Phone()

    private fun startRelay() = Relay("123456", "지원팀", null, PrintStream(log, true))

    @After
    fun close() = relay.close()

    private fun connect(key: String = "123456"): String {
        phone.run("type $key")
        phone.run("tap connectBtn")
        return phone.run("consent allow")
    }

    private fun connected() {
        connect()
        phone.waitFor("상담원 · 지원팀")
    }

    private fun disconnect(): String {
        phone.run("tap disconnectBtn")
        return phone.run("button 연결 끊기")
    }

    private fun assertShows(screen: String, vararg texts: String) {
        for (text in texts) assertTrue("화면에 없음: $text\n$screen", text in screen)
    }

    // 중계 서버 대역의 기록에 text가 count번 나올 때까지 기다린다.
    private fun relaySays(text: String, count: Int = 1) {
        val until = System.currentTimeMillis() + 10_000
        while (log.toString().split(text).size <= count) {
            assertTrue("중계 서버: $text\n$log", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun connectsShowsTheAgentAndCountsTime() {
        assertShows(connect(), "연결하는 중")
        assertShows(phone.waitFor("상담원 · 지원팀"), "원격 지원 연결됨")
        // 타이머는 1초마다 갱신되므로 3초 뒤엔 2초나 3초를 보인다.
        val screen = phone.run("wait 3")
        assertTrue(screen, Regex("\n00:00:0[23]\n") in screen)
        disconnect()
    }

    @Test
    fun wrongKeyAndRefusedConsentEndOnTheConnectScreen() {
        connect("654321")
        assertShows(phone.waitFor("접속 번호를 확인해 주세요."), "digitInput: ______")
        relaySays("다른 접속 번호라 거절했습니다")
        phone.run("type 123456")
        phone.run("tap connectBtn")
        assertShows(phone.run("consent deny"), "화면 공유를 허용해야 상담원이 화면을 볼 수 있어요.")
    }

    @Test
    fun streamsTheScreenAndFollowsTheAgentsRequests() {
        connected()
        val display = phone.activity.getSystemService(DisplayManager::class.java).displays.single { it.name == "remochi" }
        assertEquals(ScreenEncoder.encodeSize(720, 1280), Point().also { display.getRealSize(it) }.let { it.x to it.y })
        relaySays("시퀀스 헤더")
        relaySays("SPS로 시작: 예")
        relay.command("keyframe")
        relaySays("SPS로 시작: 예", 2)
        relay.command("bitrate 50000000")
        relaySays("프레임 100개")
        assertEquals(20_000_000, EncoderShadow.bitrate)
        relay.command("bitrate 100000")
        relaySays("프레임 200개")
        assertEquals(300_000, EncoderShadow.bitrate)
        assertFalse(log.toString().contains("아니오"))
        disconnect()
    }

    @Test
    fun disconnectAndTheAgentsEndReturnToTheConnectScreen() {
        connected()
        assertShows(disconnect(), "digitInput: ______", "상담원과의 연결을 끊었어요.")
        relaySays("기기가 연결을 끊었습니다")
        connected()
        relay.command("bye")
        assertShows(phone.waitFor("상담원이 원격 지원을 마쳤어요."), "digitInput: ______")
    }

    @Test
    fun lockPausesSharingAndResumeKeepsTheSession() {
        connected()
        assertShows(phone.run("lock"), "화면 공유가 멈췄어요\n휴대폰이 잠기면 화면 공유가 멈춰요.",
            "[화면 공유 다시 시작]", "── 알림: 화면 공유가 멈췄어요")
        assertShows(phone.run("notification"), "화면 공유 동의 창")
        assertShows(phone.run("consent allow"), "화면 공유 중")
        relaySays("시퀀스 헤더", 2)
        assertEquals(2, log.toString().split("기기가 연결되었습니다").size)
        disconnect()
    }

    @Test
    fun networkLossReconnectsOrEndsWithAnError() {
        connected()
        relay.close()
        phone.waitFor("네트워크 다시 연결 중")
        val title = phone.activity.findViewById<TextView>(R.id.statusTitle)
        assertEquals(phone.activity.getColor(R.color.warn_tx), title.currentTextColor)
        relay = startRelay()
        assertShows(phone.waitFor("상담원 · 지원팀"), "원격 지원 연결됨")
        relay.close()
        assertShows(phone.waitFor("네트워크 연결이 끊겨 원격 지원을 마쳤어요."), "digitInput")
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-xxxhdpi")
    fun agentTapsAndSwipesArePerformedAtScreenScale() {
        phone.run("a11y on")
        connected()
        // 2160x3840 화면은 1072x1920으로 보내므로, 영상의 (100, 200)은 화면의 (201, 400)이다.
        relay.command("tap 100 200")
        assertShows(phone.waitFor("(201, 400) → (201, 400) 50ms"), "── 제스처")
        relay.command("swipe 100 200 300 400 300")
        assertShows(phone.waitFor("── 제스처: (201, 400) → (604, 800) 300ms"), "(604, 800)")
        disconnect()
    }
}
