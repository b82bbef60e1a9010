/*
 * Dialog that collects an email address and hands it to an optional EmailEntryListener. The caller
 * reacts to onSubmit and drives the dialog back through showEmailError and showProgress.
 * Confirming never dismisses the dialog itself, while cancelling notifies the listener and then
 * dismisses. Confirm clicks are a throttled stream that lives from the window's attach to its
 * detach, whereas the clear and cancel buttons and the text watcher are wired once in onCreate.
 */
package app.emailentry

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.styleable.ViewIds
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.parkgenius.ParkGenius.R
import extensions.throttledClicks
import io.reactivex.disposables.Disposable

class EmailEntryDialog(context: Context, private val emailEntryListener: EmailEntryListener?) : Dialog(context) {

    /**
     * Read fresh from the field on every access, so onSubmit gets the text as it stands at the
     * moment of the click.
     */
    private val email: String
        get() = findViewById<TextInputEditText>(ViewIds.emailEditText)!!.text.toString()

    private lateinit var confirmDisposable: Disposable

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // before is 0 when an edit only inserts characters, so typing clears a shown error while
        // deleting leaves it in place.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (before == 0) {
                findViewById<TextInputLayout>(ViewIds.emailInputLayout)!!.error = ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View.inflate(context, R.layout.view_email_entry, null))
        setCanceledOnTouchOutside(true)

        findViewById<TextInputEditText>(ViewIds.emailEditText)!!.addTextChangedListener(textWatcher)
        findViewById<ImageView>(ViewIds.buttonClear)!!.setOnClickListener { this.onClearClicked(it) }
        findViewById<Button>(ViewIds.buttonCancel)!!.setOnClickListener { this.onCancelClicked(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribed here rather than in onCreate so that the subscription pairs with the dispose
        // in onDetachedFromWindow.
        confirmDisposable = findViewById<Button>(ViewIds.buttonConfirm)!!.throttledClicks()
                .subscribe {
                    onConfirmClicked(it)
                }
    }

    override fun onDetachedFromWindow() {
        confirmDisposable.dispose()
    }

    private fun onConfirmClicked(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        emailEntryListener?.onSubmit(email)
    }

    private fun onClearClicked(view: View) {
        findViewById<TextInputEditText>(ViewIds.emailEditText)!!.text?.clear()
        findViewById<TextInputLayout>(ViewIds.emailInputLayout)!!.error = ""
    }

    private fun onCancelClicked(view: View) {
        emailEntryListener?.onCancel()
        dismiss()
    }

    fun showEmailError(errorMessage: String?) {
        findViewById<TextInputLayout>(ViewIds.emailInputLayout)!!.error = errorMessage
    }

    /**
     * Hides the confirm button while progress shows, so a request in flight can't be submitted
     * again.
     */
    fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(ViewIds.progressBar)!!.visibility = if (show) View.VISIBLE else View.GONE
        findViewById<Button>(ViewIds.buttonConfirm)!!.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // Widens the window to the full screen width once the dialog starts; the height follows
        // the content.
        window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    interface EmailEntryListener {
        fun onSubmit(email: String)
        fun onCancel()
    }
}
