/*
 * Small extensions for views, Rx click streams, disposables, the soft keyboard and scene changes.
 * Each acts directly on its receiver and keeps no state of its own.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.transition.Scene
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * View and Rx helpers the screens share.
 */
fun View.throttledClicks(): Observable<Unit> = clicks().throttleFirst(500, TimeUnit.MILLISECONDS)

/**
 * A null disposable is skipped, so callers can pass the result of an optional subscription without
 * checking it.
 */
fun CompositeDisposable.addDisposable(disposable: Disposable?) {
    disposable?.let { add(it) }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // INVISIBLE keeps the view's space in the layout, unlike gone, which collapses it.
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.showKeyboard() {
    // Focus comes first because the keyboard opens for the focused field, and SHOW_IMPLICIT marks
    // the request as not made explicitly by the user.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Goes to this scene, with the transition resource if one is given and the activity is there.
 */
fun Scene.transitionTo(activity: Activity?, transitionRes: Int?) {
    val transition = if (activity != null && transitionRes != null) TransitionInflater.from(activity).inflateTransition(transitionRes) else null
    // With no activity or resource the transition is null, and TransitionManager then switches the
    // scene without animation.
    TransitionManager.go(this, transition)
}
