package util

import java.util.UUID

/**
 * Gives random version 4 UUID text: 36 characters, with hyphens.
 */
object IdGenerator {
    /** A fresh unique id. */
    @JvmStatic
    fun newId() = UUID.randomUUID().toString()
}
