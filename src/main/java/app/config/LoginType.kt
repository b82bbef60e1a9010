/*
 * Maps configured login text to PHONE or EMAIL, and any other text to BOTH.
 */
package app.config

enum class LoginType(val value: String) {
  PHONE("phone"),
  EMAIL("email"),
  BOTH("both");

  companion object {
    fun fromValue(value: String) =
      when (value) {
        PHONE.value -> PHONE
        EMAIL.value -> EMAIL
        else -> BOTH
      }
  }
}
