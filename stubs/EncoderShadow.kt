/*
 * Stand-in for the device's H.264 encoder (stubs/), a MediaCodec shadow: a usable Surface, then SPS+PPS
 * as codec config, then frames at the frame rate, sized by the bitrate. Key frames come at the I-frame
 * interval and on request, without SPS. Nothing is really encoded.
 */
package kr.co.meltevan.remochi.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class EncoderShadow : ShadowMediaCodec() {
    companion object {
        private val CONFIG = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())

        /** 지금 적용된 비트레이트(bps). */
        @Volatile var bitrate = 0
    }

    private var fps = 30
    private var keyEvery = 90
    private var frame = -1   // -1: 코덱 설정 버퍼를 아직 내지 않았다
    private var startNs = 0L
    private val syncRequested = AtomicBoolean()
    private var output: ByteBuffer = ByteBuffer.allocate(0)

    @Implementation
    fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        fps = format.getInteger(MediaFormat.KEY_FRAME_RATE)
        keyEvery = fps * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(false))

    @Implementation
    fun start() {
        startNs = System.nanoTime()
    }

    @Implementation
    fun stop() {}

    @Implementation
    fun setParameters(params: Bundle) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested.set(true)
        if (params.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)) {
            bitrate = params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)
        }
    }

    @Implementation
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (frame < 0) {
            frame = 0
            return emit(info, CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0)
        }
        val dueNs = startNs + frame * 1_000_000_000L / fps
        val waitMs = (dueNs - System.nanoTime()) / 1_000_000
        if (waitMs > timeoutUs / 1000) {
            Thread.sleep(timeoutUs / 1000)
            return MediaCodec.INFO_TRY_AGAIN_LATER
        }
        if (waitMs > 0) Thread.sleep(waitMs)
        val key = frame % keyEvery == 0 || syncRequested.getAndSet(false)
        val data = ByteArray(maxOf(bitrate / 8 / fps, 8))
        data[3] = 1
        data[4] = if (key) 0x65 else 0x41   // IDR 조각 / 일반 조각
        frame++
        return emit(info, data, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, (dueNs - startNs) / 1000)
    }

    @Implementation
    fun getOutputBuffer(index: Int): ByteBuffer = output

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {}

    private fun emit(info: MediaCodec.BufferInfo, data: ByteArray, flags: Int, timeUs: Long): Int {
        output = ByteBuffer.wrap(data)
        info.set(0, data.size, timeUs, flags)
        return 0
    }
}
