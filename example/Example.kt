// The README's one short example: crop a JPEG, watch a folder or parse a UUID, on the user's input.
package example

import co.touchlab.kermit.Logger
import com.dortano.core.common.util.FileUtils
import com.dortano.core.common.util.SentryLogWriter
import com.dortano.core.common.util.UuidParser
import io.sentry.Sentry
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

fun main(args: Array<String>) {
    // Sentry stays off unless SENTRY_DSN is set.
    System.getenv("SENTRY_DSN")?.let { dsn ->
        Sentry.init {
            it.dsn = dsn
            it.logs.isEnabled = true
        }
    }
    Logger.addLogWriter(SentryLogWriter())
    runBlocking {
        when (args.getOrNull(0)) {
            "crop" -> FileUtils.cropImageToRatio(Path(args[1]), args[2].toDouble())
            "watch" -> FileUtils.watchDirectory(SystemFileSystem, Path(args[1])) { println(it) }
            "uuid" -> println(UuidParser.parseUuid(args[1]))
            else -> println("usage: crop FILE RATIO | watch DIR | uuid TEXT")
        }
    }
    // runBlocking returns only once the chosen command ends, so closing here flushes whatever
    // Sentry still holds before the process exits.
    Sentry.close()
}
