/*
 * The access number entry: six boxes, the next one to fill highlighted. The soft keyboard goes through
 * a plain BaseInputConnection, so digits, delete and Done all arrive in onKeyDown as key events.
 */
package kr.co.meltevan.remochi

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

// 접속 번호 6자리 입력칸. 숫자만, 최대 6자리까지 받는다.
class DigitInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    companion object {
        private const val LENGTH = 6
    }

    private val boxes = List(LENGTH) {
        TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(context.getColor(R.color.text))
        }
    }
    private var onChanged: ((String) -> Unit)? = null
    private var onDone: (() -> Unit)? = null

    var text: String = ""
        set(value) {
            field = value.filter { it in '0'..'9' }.take(LENGTH)
            boxes.forEachIndexed { i, box ->
                box.text = field.getOrNull(i)?.toString() ?: ""
                // 다음에 채울 칸만 강조한다. 6자리가 다 차면 강조할 칸이 없다.
                box.setBackgroundResource(if (i == field.length) R.drawable.bg_digit_active else R.drawable.bg_digit)
            }
            onChanged?.invoke(field)
        }

    init {
        isFocusableInTouchMode = true
        val size = (40 * resources.displayMetrics.density).toInt()
        val gap = (4 * resources.displayMetrics.density).toInt()
        boxes.forEach { addView(it, LayoutParams(size, size).apply { setMargins(gap, 0, gap, 0) }) }
        text = ""
        setOnClickListener { requestInput() }
    }

    fun setOnChanged(listener: (String) -> Unit) { onChanged = listener }

    fun setOnDone(listener: () -> Unit) { onDone = listener }

    /** 포커스를 잡고 숫자 키보드를 띄운다. */
    fun requestInput() {
        requestFocus()
        context.getSystemService(InputMethodManager::class.java).showSoftInput(this, 0)
    }

    fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
    }

    fun clear() { text = "" }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
        return BaseInputConnection(this, false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> text += keyCode - KeyEvent.KEYCODE_0
            KeyEvent.KEYCODE_DEL -> text = text.dropLast(1)
            KeyEvent.KEYCODE_ENTER -> onDone?.invoke()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }
}
