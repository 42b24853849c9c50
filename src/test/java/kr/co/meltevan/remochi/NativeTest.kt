package kr.co.meltevan.remochi

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kr.co.meltevan.remochi.stubs.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeTest {
    private val relay = Relay("123456", "지원팀", null, System.out)

    @After
    fun close() {
        Native.nativeDisconnect()
        Native.listener = null
        relay.close()
    }

    @Test
    fun wrongKeyIsRefusedAndTheRightOneLearnsTheAgent() {
        assertEquals(Native.REFUSED, Native.nativeConnect(MainActivity.DEFAULT_SERVER, "654321"))
        assertEquals(Native.CONNECTED, Native.nativeConnect(MainActivity.DEFAULT_SERVER, "123456"))
        assertEquals("지원팀", Native.nativeAgentName())
    }

    @Test
    fun agentRequestsAreTakenOnce() {
        Native.nativeConnect(MainActivity.DEFAULT_SERVER, "123456")
        Native.nativeTakeKeyframeRequest()   // 연결하자마자 내는 요청
        relay.command("bitrate 2000000")
        relay.command("keyframe")   // 비트레이트 뒤에 오므로, 이것을 받으면 둘 다 온 것이다
        val until = System.currentTimeMillis() + 5000
        while (!Native.nativeTakeKeyframeRequest() && System.currentTimeMillis() < until) Thread.sleep(10)
        assertFalse(Native.nativeTakeKeyframeRequest())
        assertEquals(2_000_000, Native.nativeTakeBitrateRequest())
        assertEquals(0, Native.nativeTakeBitrateRequest())
    }

    @Test
    fun droppedConnectionComesBackWithTheSameKey() {
        val events = LinkedBlockingQueue<Int>()
        Native.listener = { event, _ -> events.add(event) }
        Native.nativeConnect(MainActivity.DEFAULT_SERVER, "123456")
        relay.command("drop")
        assertEquals(Native.EV_RECONNECTING, events.poll(5, TimeUnit.SECONDS))
        assertEquals(Native.EV_RECONNECTED, events.poll(5, TimeUnit.SECONDS))
        assertTrue(Native.nativeSendVideo(byteArrayOf(0, 0, 0, 1, 0x65), true, 0))
    }
}
