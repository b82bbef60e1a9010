/*
 * Produces a new random UUID string on each call.
 */
package util

import java.util.UUID

class RandomUuidGenerator : UuidGenerator {
    override fun generateUUID() = UUID.randomUUID().toString()
}
