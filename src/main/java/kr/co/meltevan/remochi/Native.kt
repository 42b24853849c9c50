/*
 * The session's link to the relay over TCP. A message is a type byte, a 4-byte length and a payload.
 * HELLO presents the key and ACCEPT brings the agent's name. A reader thread keeps the agent's
 * requests for ScreenEncoder and hands gestures and the session's end to listener. When the link
 * drops, it reconnects with the same key for up to RECONNECT_MS.
 */
package kr.co.meltevan.remochi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

// 중계 서버와의 세션 연결.
object Native {
    const val PORT = 7130
    private const val TIMEOUT_MS = 5000
    private const val RECONNECT_MS = 10_000L

    // 메시지 종류 (stubs/Relay.java와 같은 값)
    private const val MSG_HELLO = 1
    private const val MSG_ACCEPT = 2
    private const val MSG_SEQ = 4
    private const val MSG_VIDEO = 5
    private const val MSG_KEYFRAME = 6
    private const val MSG_BITRATE = 7
    private const val MSG_GESTURE = 8
    private const val MSG_BYE = 9

    // nativeConnect 결과
    const val CONNECTED = 0
    const val REFUSED = 1
    const val UNREACHABLE = 2

    // listener로 넘기는 이벤트. EV_GESTURE의 값은 영상 좌표 x1, y1, x2, y2와 시간(ms).
    const val EV_RECONNECTING = 1
    const val EV_RECONNECTED = 2
    const val EV_LOST = 3
    const val EV_ENDED = 4
    const val EV_GESTURE = 5
    private val NONE = IntArray(0)

    @Volatile var listener: ((Int, IntArray) -> Unit)? = null

    private var server = ""
    private var key = ""
    @Volatile private var agent = ""
    @Volatile private var closing = false
    @Volatile private var socket: Socket? = null
    private var out: DataOutputStream? = null   // this로 잠가 쓴다
    // 재연결 뒤 중계 서버가 영상을 다시 풀 수 있게 마지막 시퀀스 헤더를 보관한다.
    @Volatile private var seqHeader: ByteArray? = null
    private val keyframeRequest = AtomicBoolean()
    private val bitrateRequest = AtomicInteger()

    /** 중계 서버의 답까지 기다린다. */
    fun nativeConnect(server: String, key: String): Int {
        this.server = server
        this.key = key
        closing = false
        return open()
    }

    /** 중계 서버에 세션 종료를 알리고 연결을 닫는다. */
    fun nativeDisconnect() {
        closing = true
        send(MSG_BYE, ByteArray(0))
        socket?.close()
        seqHeader = null
    }

    fun nativeAgentName(): String = agent

    fun nativeTakeKeyframeRequest(): Boolean = keyframeRequest.getAndSet(false)

    fun nativeTakeBitrateRequest(): Int = bitrateRequest.getAndSet(0)

    fun nativeSendSeqHeader(data: ByteArray) {
        seqHeader = data
        send(MSG_SEQ, data)
    }

    // 키프레임 표시 1바이트, 시각(ms), 프레임
    fun nativeSendVideo(data: ByteArray, key: Boolean, timeMs: Int): Boolean =
        send(MSG_VIDEO, ByteBuffer.allocate(5 + data.size)
            .put(if (key) 1 else 0).putInt(timeMs).put(data).array())

    // 접속해 번호를 내밀고 답을 기다린다. 받아들여지면 읽기 스레드를 띄운다.
    private fun open(): Int {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(server, PORT), TIMEOUT_MS)
            s.soTimeout = TIMEOUT_MS
            val o = DataOutputStream(s.getOutputStream().buffered())
            val input = DataInputStream(s.getInputStream().buffered())
            write(o, MSG_HELLO, key.toByteArray())
            val (type, body) = read(input)
            if (type != MSG_ACCEPT) {
                s.close()
                return REFUSED
            }
            s.soTimeout = 0
            agent = String(body)
            synchronized(this) {
                socket = s
                out = o
            }
            seqHeader?.let { send(MSG_SEQ, it) }
            keyframeRequest.set(true)   // 상담원이 바로 화면을 볼 수 있게 키프레임부터 보낸다
            thread(name = "remochi-net") { readLoop(s, input) }
            return CONNECTED
        } catch (e: IOException) {
            s.close()
            return UNREACHABLE
        }
    }

    private fun readLoop(s: Socket, input: DataInputStream) {
        try {
            while (true) {
                val (type, body) = read(input)
                val b = ByteBuffer.wrap(body)
                when (type) {
                    MSG_KEYFRAME -> keyframeRequest.set(true)
                    MSG_BITRATE -> bitrateRequest.set(b.getInt())
                    MSG_GESTURE -> listener?.invoke(EV_GESTURE, IntArray(5) { b.getInt() })
                    MSG_BYE -> {
                        closing = true
                        s.close()
                        listener?.invoke(EV_ENDED, NONE)
                        return
                    }
                }
            }
        } catch (e: IOException) {
            s.close()
            if (!closing && socket === s) reconnect()
        }
    }

    // 같은 번호로 다시 연결해 본다. 번호가 거절되면 세션이 끝난 것이다.
    private fun reconnect() {
        listener?.invoke(EV_RECONNECTING, NONE)
        val deadline = System.currentTimeMillis() + RECONNECT_MS
        while (!closing && System.currentTimeMillis() < deadline) {
            val result = open()
            if (result == CONNECTED) {
                listener?.invoke(EV_RECONNECTED, NONE)
                return
            }
            if (result == REFUSED) break
            Thread.sleep(500)
        }
        if (!closing) listener?.invoke(EV_LOST, NONE)
    }

    private fun send(type: Int, body: ByteArray): Boolean = synchronized(this) {
        val o = out ?: return false
        try {
            write(o, type, body)
            true
        } catch (e: IOException) {
            socket?.close()   // 읽기 스레드가 끊김을 알아채고 다시 연결한다
            false
        }
    }

    private fun write(o: DataOutputStream, type: Int, body: ByteArray) {
        o.writeByte(type)
        o.writeInt(body.size)
        o.write(body)
        o.flush()
    }

    private fun read(input: DataInputStream): Pair<Int, ByteArray> {
        val type = input.readByte().toInt()
        return type to ByteArray(input.readInt()).also { input.readFully(it) }
    }
}
