/*
 * Supplies UUIDs as strings.
 */
package util

interface UuidGenerator {
    fun generateUUID(): String
}
