/*
 * Stand-in for the system's screen-capture consent (stubs/): result() carries this IMediaProjection
 * binder as the consent dialog does. stop() ends the projection, as when the phone locks.
 */
package kr.co.meltevan.remochi.stubs

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback

class SystemProjection : IMediaProjection.Stub() {
    private var callback: IMediaProjectionCallback? = null

    fun result(): Intent = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this)

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun stop() {
        callback?.onStop()
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {}
    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
