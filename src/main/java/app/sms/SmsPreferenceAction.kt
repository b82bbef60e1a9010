/*
 * Declares an empty sealed base type for SMS preference actions, with no members of its own.
 */
package app.sms

sealed class SmsPreferenceAction
