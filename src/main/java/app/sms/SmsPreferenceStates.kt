package app.sms

import io.parking.core.data.user.UserType

/**
 * The SMS number and switches as stored for the user.
 */
data class PreferencesLoaded(
    val userType: UserType?,
    val iso: String?,
    val phone: String,
    val receiptsEnabled: Boolean,
    val remindersEnabled: Boolean
) : SmsPreferenceState()

/**
 * No SMS number stored yet: the account's own number is offered.
 */
data class PhoneNumberLoaded(val userType: UserType?, val iso: String?, val phone: String) : SmsPreferenceState()

object PhoneRequiredError : SmsPreferenceState()

object ServerErrorState : SmsPreferenceState()

object LoadingStarted : SmsPreferenceState()

object LoadingFinished : SmsPreferenceState()

/**
 * The preferences are saved; the sheet closes.
 */
object DismissState : SmsPreferenceState()

/**
 * The SMS sheet's entries as saved: the national number, its country calling code ("+1") and the
 * two switches.
 */
data class ProfileViewModel(val phone: String, val countryCode: String, val receipts: Boolean, val reminders: Boolean)

/**
 * The session the sheet was opened for.
 */
data class SessionInfo(val sessionId: Long)
