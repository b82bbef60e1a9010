package common

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

/**
 * A screen set as the router's root fades in, and fades out again when popped.
 */
fun applyRootTransition(transaction: RouterTransaction): RouterTransaction =
    transaction.pushChangeHandler(FadeChangeHandler()).popChangeHandler(FadeChangeHandler())
