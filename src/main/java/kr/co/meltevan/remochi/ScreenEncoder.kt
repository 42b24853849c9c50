/*
 * Encodes whatever is drawn onto an input Surface to H.264 with MediaCodec and passes each output
 * buffer to Native. The companion picks the encode size: encodeSize caps the pixel count, and
 * supportedSize snaps the result to what the device encoder accepts. start() configures the codec,
 * creates the surface and launches a drain thread. That thread alone polls Native for requests,
 * reads output, keeps the latest SPS/PPS in csd and prefixes it to keyframes that lack one. stop()
 * ends the loop and releases everything.
 */
package kr.co.meltevan.remochi

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import kotlin.math.sqrt

// 화면을 H.264로 인코딩해 네이티브 계층으로 보낸다.
class ScreenEncoder(val width: Int, val height: Int, private var bitrate: Int, private val fps: Int) {
    companion object {
        private const val TAG = "remochi"
        private const val MIME = "video/avc"
        // 인코딩 픽셀 수 상한
        private const val MAX_ENCODE_PIXELS = 2_073_600L // 1920x1080
        private const val MIN_BITRATE = 300_000
        private const val MAX_BITRATE = 20_000_000

        // 픽셀 수가 상한을 넘으면 비율을 유지해 축소(가로·세로는 2의 배수)한 뒤,
        // 인코더가 지원하는 크기로 맞춘다.
        fun encodeSize(w: Int, h: Int): Pair<Int, Int> {
            // For example, 2560x1440 is 3,686,400 pixels, which is over the cap, so k =
            // sqrt(2,073,600 / 3,686,400) = 0.75 and the size becomes 1920x1080 before
            // supportedSize runs.
            if (w.toLong() * h <= MAX_ENCODE_PIXELS) return supportedSize(w, h)
            val k = sqrt(MAX_ENCODE_PIXELS / (w.toLong() * h).toDouble())
            val ew = (w * k).toInt() and 1.inv() // 2의 배수에 맞춤
            val eh = (h * k).toInt() and 1.inv()
            return supportedSize(ew, eh)
        }

        // H.264 인코더가 지원하는 크기로 보정한다. 지원하지 않는 크기면 정렬 단위에 맞춰 내림한다.
        fun supportedSize(w: Int, h: Int): Pair<Int, Int> {
            return try {
                // A throwaway encoder is created only to read its capabilities and is released
                // before they are used; any failure here falls to the catch branch.
                val enc = MediaCodec.createEncoderByType(MIME)
                val caps = enc.codecInfo.getCapabilitiesForType(MIME).videoCapabilities
                enc.release()
                if (caps == null) {
                    // 능력 조회 불가: 16의 배수로 내림
                    Pair(w and 0xF.inv(), h and 0xF.inv())
                } else if (caps.isSizeSupported(w, h)) {
                    Pair(w, h)
                } else {
                    // Alignments below 2 are raised to 2 so the result stays even; w / wa * wa
                    // then rounds down, so 1366 with alignment 16 gives 1360.
                    val wa = caps.widthAlignment.coerceAtLeast(2)
                    val ha = caps.heightAlignment.coerceAtLeast(2)
                    Pair(w / wa * wa, h / ha * ha)
                }
            } catch (e: Exception) {
                Pair(w and 0xF.inv(), h and 0xF.inv()) // 조회 예외: 16의 배수로 내림
            }
        }
    }

    /**
     * Created at construction but unusable until start() configures it; because stop() releases
     * it, the instance cannot be started again.
     */
    private val codec: MediaCodec = MediaCodec.createEncoderByType(MIME)
    lateinit var inputSurface: Surface
        private set
    /**
     * Written by start() and stop() on the caller's thread and read by drainLoop, hence volatile.
     */
    @Volatile private var running = false
    /**
     * The latest codec-config buffer; only the drain thread reads or writes it.
     */
    private var csd: ByteArray? = null
    private var drainThread: Thread? = null

    /**
     * Must run before inputSurface is read; returning this lets construction and start be chained.
     */
    fun start(): ScreenEncoder {
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            )
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            // 인코더에 넘기는 최대 프레임 수 제한
            setFloat(
                MediaFormat.KEY_MAX_FPS_TO_ENCODER,
                fps.toFloat()
            )
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
            // 변화가 없어도 마지막 프레임을 반복하는 주기(us)
            setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 200L * 1000)
            // IDR마다 SPS/PPS를 함께 실어 보낸다
            setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
            // B-프레임 없음
            setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            setInteger(MediaFormat.KEY_PRIORITY, 0) // 실시간 우선
        }
        // createInputSurface is valid only after configure and before start, so these three calls
        // must keep this order.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        inputSurface = codec.createInputSurface()
        codec.start()
        running = true
        drainThread = Thread(::drainLoop, "remochi-enc").also { it.start() }
        Log.i(TAG, "인코더 시작 ${width}x${height} ${bitrate}bps ${fps}fps (${codec.name})")
        return this
    }

    /**
     * Clearing running first lets drainLoop exit at its next check. join waits at most one second,
     * and errors from codec.stop are ignored so release still runs.
     */
    fun stop() {
        running = false
        drainThread?.join(1000)
        drainThread = null
        try {
            codec.stop()
        } catch (_: Exception) {
        }
        codec.release()
        inputSurface.release()
    }

    private fun requestKeyframe() {
        val params = Bundle()
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        codec.setParameters(params)
    }

    private fun setBitrate(bps: Int) {
        // Requests are clamped, so 50,000,000 becomes 20,000,000 and 100,000 becomes 300,000; the
        // clamped value is what gets applied and logged.
        bitrate = bps.coerceIn(MIN_BITRATE, MAX_BITRATE)
        val params = Bundle()
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate)
        codec.setParameters(params)
        Log.i(TAG, "비트레이트 변경 ${bitrate}bps")
    }

    private fun drainLoop() {
        val info = MediaCodec.BufferInfo()
        var sent = 0L
        var dropped = 0L
        while (running) {
            // 네이티브 쪽의 키프레임·비트레이트 변경 요청을 드레인 스레드에서 처리
            if (Native.nativeTakeKeyframeRequest()) requestKeyframe()
            val br = Native.nativeTakeBitrateRequest()
            if (br > 0) setBitrate(br)

            val idx = try {
                // Waits up to 20 ms, so keyframe and bitrate requests are polled at least that
                // often. An IllegalStateException, as when the codec is stopped underneath, ends
                // the loop.
                codec.dequeueOutputBuffer(info, 20_000)
            } catch (_: IllegalStateException) {
                break
            }
            // Negative results such as a timeout or a format change hold no buffer to release, so
            // the loop simply polls again.
            if (idx < 0) continue
            val buf = codec.getOutputBuffer(idx)
            if (buf != null && info.size > 0) {
                buf.position(info.offset)
                buf.limit(info.offset + info.size)
                val data = ByteArray(info.size)
                buf.get(data)

                // Config buffers go out as a sequence header and are never counted as sent or
                // dropped.
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // SPS/PPS (Annex B) — 키프레임 앞에 붙이기 위해 보관 + 전송
                    csd = data
                    Native.nativeSendSeqHeader(data)
                } else {
                    val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    val cur = csd
                    // SPS가 없는 키프레임이면 보관해 둔 SPS/PPS를 앞에 붙인다
                    val out = if (isKey && cur != null && !startsWithSps(data)) cur + data else data
                    // false = 송신되지 못함. 이 프레임만 드롭으로 센다.
                    if (Native.nativeSendVideo(
                            out, isKey, (info.presentationTimeUs / 1000).toInt()
                        )
                    ) sent++ else dropped++
                    if ((sent + dropped) % 300L == 1L) {
                        // The log fires on the 1st, 301st, 601st and so on frame counted, because
                        // the total taken mod 300 is compared with 1.
                        Log.i(
                            TAG,
                            "영상 송신 $sent / 드롭 $dropped (최근 ${out.size}B key=$isKey)"
                        )
                    }
                }
            }
            codec.releaseOutputBuffer(idx, false)
        }
    }

    /**
     * Looks for a 4-byte or 3-byte Annex B start code, then reads the NAL header after it; data
     * without a start code returns false.
     */
    private fun startsWithSps(b: ByteArray): Boolean {
        var off = 0
        if (b.size > 4 && b[0] == 0.toByte() && b[1] == 0.toByte() &&
            b[2] == 0.toByte() && b[3] == 1.toByte()
        ) {
            off = 4
        } else if (b.size > 3 && b[0] == 0.toByte() && b[1] == 0.toByte() &&
            b[2] == 1.toByte()
        ) {
            off = 3
        } else {
            return false
        }
        // The low five bits hold the NAL type, so a header byte of 0x67 gives 0x67 & 0x1F = 7.
        return (b[off].toInt() and 0x1F) == 7 // NAL type 7 = SPS
    }
}
