/*
 * Checks that parseUuid turns canonical text in mixed case into a java.util.UUID, and gives null
 * rather than throwing for text whose groups have the wrong lengths.
 */
package com.dortano.core.common.util

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UuidParserTest {
    @Test
    fun parsesCanonicalUuidAndGivesNullForAnythingElse() {
        assertEquals(
            UUID(0x123e4567e89b12d3L, 0xa456426614174000uL.toLong()),
            UuidParser.parseUuid("123e4567-E89B-12d3-a456-426614174000"),
        )
        assertNull(UuidParser.parseUuid("1-2-3-4-5"))
    }
}
