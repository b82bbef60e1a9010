package app.util

/**
 * Hands a review prompt to the prompt view that shows it: the screen asks for the prompt, and the
 * AppReviewPromptView of its layout takes it up once it is on screen. The answer comes back as 0
 * (rate in the store), 1 (feedback), 2 (no) or 3 (closed).
 */
object ObserveHelper {

    class Prompt(val storeUrl: String, val callback: (Int) -> Unit)

    private var pending: Prompt? = null

    fun showReviewPrompt(storeUrl: String, callback: (Int) -> Unit) {
        pending = Prompt(storeUrl, callback)
    }

    /**
     * The prompt waiting to be shown, once.
     */
    fun take(): Prompt? = pending.also { pending = null }
}
