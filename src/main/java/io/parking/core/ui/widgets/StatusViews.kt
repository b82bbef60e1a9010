/*
 * Switches a small status panel between a spinner, an error with a retry button, an empty message
 * and hidden, all from one setState call. setErrorContent and setEmptyContent store the texts and
 * images for the error and empty states. These only reach the screen when setState picks that
 * state, with built-in strings used when none were given. The retry button drives both callbacks,
 * so a screen can use either one.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.parkgenius.ParkGenius.R

/**
 * The state of a list screen in one place: a spinner while loading, an error with a retry button,
 * or an empty message; nothing once loaded.
 */
class StatusViews(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class State { LOADING, SUCCESS_LOAD, ERROR, EMPTY }

    interface RefreshHandler {
        fun onRefresh()
    }

    interface RetryListener {
        fun onRetry()
    }

    var refreshHandler: RefreshHandler? = null

    var retryListener: RetryListener? = null

    private val progress: ProgressBar
    private val image: ImageView
    private val message: TextView
    private val retry: Button
    private var emptyText: String? = null
    private var emptyImage: Drawable? = null
    private var errorText: String? = null
    private var errorImage: Drawable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_status_views, this, true)
        progress = findViewById(R.id.statusProgress)
        image = findViewById(R.id.statusImage)
        message = findViewById(R.id.statusMessage)
        retry = findViewById(R.id.statusRetryButton)
        // The panel goes back to LOADING before the callbacks run, so a callback that answers at
        // once with another state wins. Both callbacks run when both are set.
        retry.setOnClickListener {
            setState(State.LOADING)
            refreshHandler?.onRefresh()
            retryListener?.onRetry()
        }
    }

    /**
     * The property refreshHandler already produces a JVM setter with this signature, so this
     * function needs another JVM name to compile. From Kotlin both set the same field.
     */
    @JvmName("setRefreshHandlerOf")
    fun setRefreshHandler(handler: RefreshHandler?) {
        refreshHandler = handler
    }

    /** What the empty state shows: "No <what> yet". */
    fun setEmptyContent(what: String?, drawable: Drawable?) {
        emptyText = what?.let { context.getString(R.string.status_empty, it) }
        emptyImage = drawable
    }

    /** What the error state shows: "Could not load <what>". */
    fun setErrorContent(what: String?, drawable: Drawable?) {
        errorText = what?.let { context.getString(R.string.status_error, it) }
        errorImage = drawable
    }

    /** The error message for [what] now and for later errors. */
    fun setMessage(what: String?, drawable: Drawable?) {
        setErrorContent(what, drawable)
        // Writes the text now, whatever the state is. The message only shows once the state is
        // ERROR or EMPTY, and a later setState(EMPTY) replaces it.
        message.text = errorText ?: context.getString(R.string.server_error)
        showImage(drawable)
    }

    fun setState(state: State) {
        // SUCCESS_LOAD hides the whole panel. Otherwise each state shows only its own parts; for
        // example EMPTY shows the message and its image, with neither spinner nor retry.
        visibility = if (state == State.SUCCESS_LOAD) View.GONE else View.VISIBLE
        progress.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        retry.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE
        message.visibility = if (state == State.ERROR || state == State.EMPTY) View.VISIBLE else View.GONE
        when (state) {
            State.ERROR -> {
                message.text = errorText ?: context.getString(R.string.server_error)
                showImage(errorImage)
            }
            State.EMPTY -> {
                message.text = emptyText ?: context.getString(R.string.status_nothing_here)
                showImage(emptyImage)
            }
            else -> showImage(null)
        }
    }

    private fun showImage(drawable: Drawable?) {
        image.setImageDrawable(drawable)
        image.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }
}
