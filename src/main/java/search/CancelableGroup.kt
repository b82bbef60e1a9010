/*
 * Collects cancellables so one cancel call stops them all and runs the optional callback once,
 * while finish instead freezes the group so cancel does nothing. Both end states are final, and
 * any callback set afterwards is discarded. Every change holds the object lock.
 */
package search

import async.Cancellable

internal class CancelableGroup : SearchCancelable {

    private val cancelables = mutableListOf<Cancellable>()

    private var onCancel: (() -> Unit)? = null

    var finished = false
        @Synchronized get
        private set

    var isCancelled = false
        @Synchronized get
        private set

    @Synchronized
    fun add(cancelable: Cancellable) {
        // After finish, a new cancelable is neither kept nor cancelled.
        if (finished) return

        if (isCancelled) {
            cancelable.cancel()
        } else {
            cancelables.add(cancelable)
        }
    }

    @Synchronized
    override fun cancel() {
        if (finished || isCancelled) {
            return
        }

        cancelables.forEach(Cancellable::cancel)
        cancelables.clear()

        onCancel?.invoke()
        setOnCancel(null)

        isCancelled = true
    }

    /**
     * 취소 불가로 설정
     */
    @Synchronized
    fun finish() {
        if (finished || isCancelled) {
            return
        }

        finished = true
        setOnCancel(null)
    }

    @Synchronized
    fun setOnCancel(onCancel: (() -> Unit)?) {
        this.onCancel = if (finished || isCancelled) null else onCancel
    }
}
