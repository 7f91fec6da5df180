// Stand-in for the outside UUID formatting library, which no package registry serves.
// Written from its one caller, UuidParser; it hands the parsing on to the Kotlin standard library.
package com.uuid.format

import java.util.UUID
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlin.uuid.toJavaUuid

object UuidFormat {
    // Accepts only the canonical 8-4-4-4-12 hex form, either case; throws IllegalArgumentException
    // for anything else.
    @OptIn(ExperimentalUuidApi::class)
    fun parse(string: String): UUID = Uuid.parseHexDash(string).toJavaUuid()
}
