package kr.co.meltevan.remochi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenEncoderTest {
    @Test
    fun encodeSizeCapsPixelsKeepingAspectAndEvenSides() {
        assertEquals(720 to 1280, ScreenEncoder.encodeSize(720, 1280))
        val (w, h) = ScreenEncoder.encodeSize(1440, 3120)
        assertTrue(w.toLong() * h <= 1920 * 1080)
        assertTrue(w % 2 == 0 && h % 2 == 0)
        assertEquals(1440.0 / 3120, w.toDouble() / h, 0.01)
    }
}
