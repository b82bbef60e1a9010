/*
 * Declares the sealed root type of the states that SmsPreferencesFragment's state observer
 * switches on.
 */
package app.sms

sealed class SmsPreferenceState
