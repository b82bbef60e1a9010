/*
 * Parses the configured rounding mode: exact matches select DOWN, UP or NORMAL, and anything else
 * gives NONE.
 */
package app.config

enum class RoundingType(val value: String) {
  DOWN("down"),
  UP("up"),
  NORMAL("normal"),
  NONE("none");

  companion object {
    fun fromValue(value: String): RoundingType {
      return when (value) {
        DOWN.value -> DOWN
        UP.value -> UP
        NORMAL.value -> NORMAL
        else -> NONE
      }
    }
  }
}
