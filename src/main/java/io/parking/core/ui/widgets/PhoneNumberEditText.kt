package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.Rect
import android.text.InputType
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * A phone number field with the number's country: the number is typed in national form, the
 * country (ISO code) is set by the screen, and the full number is built from both.
 */
class PhoneNumberEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    private val phoneUtil = PhoneNumberUtil.getInstance()
    private var iso = "US"
    private var labels: List<TextView> = emptyList()

    init {
        inputType = InputType.TYPE_CLASS_PHONE
    }

    fun getIso(): String = iso

    /**
     * A null or empty code keeps the current country.
     */
    fun setIso(iso: String?) {
        if (!iso.isNullOrEmpty()) this.iso = iso.uppercase(Locale.ROOT)
        labels.getOrNull(1)?.text = Locale("", this.iso).displayCountry
    }

    fun setCustomHint(hint: String?) {
        this.hint = hint
    }

    fun isPhoneNumberEmpty(): Boolean = text.isNullOrBlank()

    /**
     * The labels are marked selected while the field has focus; the country label names the
     * country.
     */
    fun attachLabels(phoneLabel: TextView, countryLabel: TextView) {
        labels = listOf(phoneLabel, countryLabel)
        setIso(iso)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        labels.forEach { it.isSelected = focused }
    }

    fun getPrePreFix(): String = "+"

    /** The country calling code without "+", e.g. "1" for US. */
    fun requestPhoneWithCode(callback: (String) -> Unit) {
        callback(phoneUtil.getCountryCodeForRegion(iso).toString())
    }

    /** The national number in digits, as the country's rules read what was typed. */
    fun requestPhoneNational(callback: (String) -> Unit) {
        val digits = text.toString().filter { it.isDigit() }
        val national = try {
            phoneUtil.parse(text.toString(), iso).nationalNumber.toString()
        } catch (e: NumberParseException) {
            digits
        }
        callback(national)
    }

    /** The full number in international form, e.g. "+14155550100". */
    fun requestPhoneNumber(callback: (String) -> Unit) {
        requestPhoneWithCode { code -> requestPhoneNational { national -> callback(getPrePreFix() + code + national) } }
    }
}
