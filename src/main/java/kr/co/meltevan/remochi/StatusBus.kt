/*
 * post stores the message before calling the current listener; if none is set, it is only stored
 * and refresh replays it later.
 */
package kr.co.meltevan.remochi

// 상태 메시지 버스. 마지막 메시지를 보관해 리스너가 다시 붙을 때 refresh()로 복원한다.
object StatusBus {
    @Volatile
    var listener: ((String) -> Unit)? = null

    @Volatile
    var last: String = "상담원에게 받은 접속 번호 6자리를 입력하세요."
        private set

    fun post(msg: String) {
        last = msg
        listener?.invoke(msg)
    }

    fun refresh() {
        listener?.invoke(last)
    }
}
