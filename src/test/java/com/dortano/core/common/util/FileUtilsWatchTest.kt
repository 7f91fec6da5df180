/*
 * Runs watchDirectory on another thread, passes each reported path through a channel, and creates
 * files one at a time, waiting for each to be reported. Together the two tests show that only
 * JPEGs created after the call are reported, in order, that cancelling stops the watch, and that a
 * missing folder throws.
 */
package com.dortano.core.common.util

import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FileUtilsWatchTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun reportsEachNewerJpegCreatedAfterTheCallUntilCancelled() = runBlocking {
        // This file exists before the watch starts and must never be reported.
        File(dir, "before.jpg").writeText("old")
        // File times are coarser than the clock, so each file is made a little later than the last event.
        delay(100)
        // UNLIMITED lets trySend in the callback always succeed without suspending.
        val reported = Channel<String>(Channel.UNLIMITED)
        // Dispatchers.Default keeps the watch off the runBlocking thread, which stays free to
        // create files and read the channel.
        val watch = launch(Dispatchers.Default) {
            FileUtils.watchDirectory(SystemFileSystem, Path(dir.path)) { reported.trySend(it.toString()) }
        }
        val seen = linkedSetOf<String>()
        suspend fun createAndAwait(name: String): String {
            delay(100)
            // Reported paths are compared as strings, so the expected one is taken in canonical
            // form to match them.
            val path = File(dir, name).apply { writeText("new") }.canonicalPath
            // Every report read along the way goes into seen; the timeout fails the test instead
            // of hanging when the path never comes.
            withTimeout(10_000) { while (path !in seen) seen += reported.receive() }
            return path
        }

        val first = createAndAwait("first.jpg")
        delay(100)
        // A non-JPEG written between the two JPEGs; the exact list below shows it was not
        // reported.
        File(dir, "b.txt").writeText("other")
        val second = createAndAwait("second.jpg")

        // seen keeps arrival order but merges duplicates, so this checks order and which files
        // came, not how many reports each got.
        assertEquals(listOf(first, second), seen.toList())
        withTimeout(10_000) { watch.cancelAndJoin() }
    }

    @Test
    fun missingFolderFailsInsteadOfWatchingNothing() {
        assertThrows<FileNotFoundException> {
            runBlocking { FileUtils.watchDirectory(SystemFileSystem, Path(dir.path, "missing")) {} }
        }
    }
}
