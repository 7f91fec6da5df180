/*
 * Tests GlobListingFlow, built from a callback, a directory and a glob. Each emitted value is
 * ignored, and the callback gets the files that match at the time of that emit.
 */
package com.dortano.core.common.util

import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GlobListingFlowTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun eachValueSendsAFreshListingOfTheGlob() = runBlocking {
        val listings = mutableListOf<List<Path>>()
        val flow = GlobListingFlow({ listings += it }, dir.toPath(), "*.jpg")
        File(dir, "a.jpg").writeText("a")
        // c.png does not match *.jpg and must never be listed.
        File(dir, "c.png").writeText("c")

        // The list is read at the time of the emit, so b.jpg, written after this call, shows up
        // only in the second listing.
        flow.emit(listOf("anything"))
        File(dir, "b.jpg").writeText("b")
        flow.emit(emptyList<Any>())

        assertEquals(
            listOf(setOf("a.jpg"), setOf("a.jpg", "b.jpg")),
            listings.map { listing -> listing.map { it.fileName.toString() }.toSet() },
        )
    }
}
