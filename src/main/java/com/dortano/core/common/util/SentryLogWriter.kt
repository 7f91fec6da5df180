/*
 * Forwards each Kermit log call to Sentry. Every message becomes a breadcrumb and a structured
 * Sentry log tagged with the caller's file, line and method, found by walking the current stack
 * trace past Kermit's frames. Warnings and above that carry a throwable are also captured as
 * exceptions, unless the tag starts with "Supabase-".
 */
package com.dortano.core.common.util

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import io.sentry.Sentry
import io.sentry.SentryAttribute
import io.sentry.SentryAttributes
import io.sentry.SentryLogLevel
import io.sentry.logger.SentryLogParameters

class SentryLogWriter : LogWriter() {
    override fun log(
        severity: Severity,
        message: String,
        tag: String,
        throwable: Throwable?,
    ) {
        Sentry.addBreadcrumb(message, tag)
        // Severity compares by enum order, so Warn, Error and Assert pass this check.
        if (severity >= Severity.Warn
            && !tag.startsWith("Supabase-")
            && throwable != null
        )
            Sentry.captureException(throwable)

        // Skip the first two frames, then Kermit's own frames, to reach the caller.
        val stackTraceElement = Exception().stackTrace.asList()
            .drop(2)
            .firstNotNullOfOrNull { it.takeUnless { it.className.startsWith("co.touchlab.kermit.") } }

        // The line, file and method attributes are null when no frame outside Kermit is found.
        val params = SentryLogParameters.create(
            SentryAttributes.of(
                SentryAttribute.stringAttribute("tag", tag),
                SentryAttribute.integerAttribute("lineNumber", stackTraceElement?.lineNumber),
                SentryAttribute.stringAttribute("fileName", stackTraceElement?.fileName),
                SentryAttribute.stringAttribute("method", stackTraceElement?.methodName),
            ),
        )
        // The when covers every Severity, so no else branch is needed.
        Sentry.logger()
            .log(
                when (severity) {
                    Severity.Verbose -> SentryLogLevel.TRACE
                    Severity.Debug -> SentryLogLevel.DEBUG
                    Severity.Info -> SentryLogLevel.INFO
                    Severity.Warn -> SentryLogLevel.WARN
                    Severity.Error -> SentryLogLevel.ERROR
                    Severity.Assert -> SentryLogLevel.FATAL
                },
                params,
                message,
            )
    }
}
