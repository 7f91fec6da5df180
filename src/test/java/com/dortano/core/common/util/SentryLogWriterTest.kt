/*
 * Tests SentryLogWriter through Kermit. Before each test Sentry starts with hooks that record
 * every breadcrumb, error event and log entry into the lists and return null, so nothing is sent.
 * Kermit's writers are then replaced, so SentryLogWriter is the only one. Each test logs through
 * Logger and checks what reached each list, and Sentry is closed after every test.
 */
package com.dortano.core.common.util

import co.touchlab.kermit.Logger
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLogEvent
import io.sentry.SentryLogLevel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SentryLogWriterTest {
    private val breadcrumbs = mutableListOf<Breadcrumb>()
    private val events = mutableListOf<SentryEvent>()
    private val logs = mutableListOf<SentryLogEvent>()

    // Sentry records what would be sent and drops it, so nothing leaves the process.
    @BeforeEach
    fun startSentry() {
        Sentry.init {
            // Sentry needs a well-formed DSN to start at all; the hooks below drop everything
            // before it would go to that host.
            it.dsn = "https://key@localhost/1"
            it.isSendClientReports = false
            it.logs.isEnabled = true
            // null.also records the item and then returns null, which tells Sentry to drop it.
            it.setBeforeBreadcrumb { breadcrumb, _ -> null.also { breadcrumbs += breadcrumb } }
            it.setBeforeSend { event, _ -> null.also { events += event } }
            it.logs.setBeforeSend { log -> null.also { logs += log } }
        }
        // setLogWriters replaces the default writers rather than adding one, so only
        // SentryLogWriter sees these messages.
        Logger.setLogWriters(SentryLogWriter())
    }

    @AfterEach
    fun closeSentry() = Sentry.close()

    @Test
    fun messageBecomesBreadcrumbAndLogNamingTheCaller() {
        Logger.withTag("Screen").i("opened")

        // The Kermit tag becomes the breadcrumb category.
        assertEquals(listOf("opened" to "Screen"), breadcrumbs.map { it.message to it.category })
        val log = logs.single()
        assertEquals("opened" to SentryLogLevel.INFO, log.body to log.level)
        // fileName and method name this test's file and method rather than the writer's, so the
        // writer must find the caller that logged.
        assertEquals(
            listOf("Screen", "SentryLogWriterTest.kt", "messageBecomesBreadcrumbAndLogNamingTheCaller"),
            listOf("tag", "fileName", "method").map { log.attributes?.get(it)?.value },
        )
    }

    @Test
    fun everySeverityMapsToItsLogLevel() {
        Logger.v("v")
        Logger.d("d")
        Logger.i("i")
        Logger.w("w")
        Logger.e("e")
        Logger.a("a")

        // Kermit's six severities map in order, so Verbose gives TRACE and Assert gives FATAL.
        assertEquals(
            listOf(
                SentryLogLevel.TRACE,
                SentryLogLevel.DEBUG,
                SentryLogLevel.INFO,
                SentryLogLevel.WARN,
                SentryLogLevel.ERROR,
                SentryLogLevel.FATAL,
            ),
            logs.map { it.level },
        )
    }

    @Test
    fun throwableIsCapturedOnlyAtWarnOrAboveOutsideSupabaseTags() {
        Logger.i("info", IllegalStateException("info"))
        Logger.w("warn without throwable")
        Logger.withTag("Supabase-Auth").e("supabase", IllegalStateException("supabase"))
        Logger.w("warn", IllegalStateException("warn"))
        Logger.e("error", IllegalStateException("error"))

        // Only warn and error with a throwable become events: the info throwable is too low, the
        // plain warn has nothing to capture, and the Supabase-Auth error is left out.
        assertEquals(listOf("warn", "error"), events.map { it.throwable?.message })
    }
}
