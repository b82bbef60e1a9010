/*
 * Lets a Future join a CancelableGroup with +=, and runs a block only while the group is
 * uncancelled.
 */
package search

import async.Cancellable
import java.util.concurrent.Future

internal operator fun CancelableGroup.plusAssign(future: Future<*>) {
    add(Cancellable.fromFuture(future))
}

internal fun CancelableGroup.runIfNotCancelled(block: CancelableGroup.() -> Unit) {
    if (!isCancelled) {
        block(this)
    }
}
