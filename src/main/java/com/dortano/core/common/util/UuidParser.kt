package com.dortano.core.common.util

import java.util.UUID

public object UuidParser {
    // Returns null instead of throwing when the string is not a valid UUID.
    @JvmStatic
    public fun parseUuid(string: String): UUID? {
        return try {
            // Only IllegalArgumentException becomes null; any other exception from parse
            // propagates.
            com.uuid.format.UuidFormat.parse(string)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
