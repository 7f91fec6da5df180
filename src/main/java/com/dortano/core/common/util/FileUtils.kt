/*
 * Crops JPEG files to a target aspect ratio while keeping their EXIF metadata, and watches a
 * directory for JPEG files created after the watch starts. Cropping reads the pixels and metadata
 * first, inverts the ratio for orientations turned by 90 degrees, center-crops, overwrites the
 * file and then writes the EXIF back in. Watching turns a blocking WatchService into a flow that
 * lists the directory again after each batch of events and reports each file whose creation time
 * is later than the newest seen so far. Blocking work in both functions runs on Dispatchers.IO.
 */
package com.dortano.core.common.util

import co.touchlab.kermit.Logger
import com.ashampoo.kim.model.TiffOrientation
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.datetime.Clock
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

object FileUtils {
    suspend fun cropImageToRatio(
        path: Path,
        ratio: Double,
    ) = withContext(Dispatchers.IO) {
        val file = PathToFileConverter.convert(path)
        val image = ImageIO.read(file)

        // Metadata is read before the file is overwritten. A null result means no rotation is
        // assumed and no EXIF is restored.
        val metadata = com.ashampoo.kim.jvm.KimJvm.readMetadata(file)
        // Rotated orientations swap width and height, so the ratio is inverted.
        val rotated = metadata
            ?.findShortValue(com.ashampoo.kim.format.tiff.constant.TiffTag.TIFF_TAG_ORIENTATION)
            ?.toInt()
            ?.let { TiffOrientation.of(it) }
            ?.let {
                when (it) {
                    TiffOrientation.MIRROR_HORIZONTAL_AND_ROTATE_LEFT,
                    TiffOrientation.ROTATE_RIGHT,
                    TiffOrientation.MIRROR_HORIZONTAL_AND_ROTATE_RIGHT,
                    TiffOrientation.ROTATE_LEFT,
                    -> true

                    else -> false
                }
            } ?: false
        // Example: a ratio of 1.5 with ROTATE_RIGHT gives about 0.667 in stored pixels, so the
        // image still shows as 1.5 once it is rotated.
        val cropRatio = if (rotated) 1.0 / ratio else ratio

        // An unreadable image is logged and the file is left untouched.
        if (image == null) {
            Logger.e { "Could not read file: ${file.absolutePath}" }
            return@withContext Unit
        }

        // Example: 4000x3000 at a ratio of 1.0 keeps a width of 3000 starting at x=500. 3000x4000
        // keeps a height of 3000 starting at y=500. Equal ratios take the else branch, which keeps
        // the full width.
        val cropped =
            if (image.width > cropRatio * image.height) {
                val width = (image.height * cropRatio).toInt()
                image.getSubimage((image.width - width) / 2, 0, width, image.height)
            } else {
                val height = (image.width / cropRatio).toInt()
                image.getSubimage(0, (image.height - height) / 2, image.width, height)
            }

        // The re-encoded file carries none of the source metadata because none is passed to the
        // writer, so the EXIF is restored below.
        ImageIO.write(cropped, "jpg", file)

        // Writes the original EXIF data back into the re-encoded JPEG.
        metadata?.exif?.let { exif ->
            val outputSet = exif.createOutputSet()
            // The bytes are read before the output stream truncates the file.
            val bytes = file.readBytes()
            // Opening FileOutputStream truncates the file, so the bytes must already be in memory.
            val writer = com.ashampoo.kim.output.OutputStreamByteWriter(FileOutputStream(file))
            try {
                com.ashampoo.kim.format.jpeg.JpegRewriter.updateExifMetadataLossless(
                    com.ashampoo.kim.input.JvmInputStreamByteReader(bytes.inputStream(), bytes.size.toLong()),
                    writer,
                    outputSet,
                )
            } finally {
                // Closing in finally releases the file handle even when the rewrite throws.
                writer.close()
            }
        }
    }

    /**
     * Suspends until the caller is cancelled. onNewest runs in the caller's context, because
     * flowOn only moves the upstream steps.
     */
    suspend fun watchDirectory(
        system: FileSystem,
        path: Path,
        onNewest: (Path) -> Unit,
    ) {
        // Starting at the current time keeps files created before the call from being reported by
        // the first listing.
        var newest = FileTime.fromMillis(Clock.System.now().toEpochMilliseconds())
        val watchPath = PathToStringConverter.convert(system, path)
        java.nio.file.Path
            .of(watchPath)
            .run {
                // The glob matches only names ending in lowercase .jpg, directly in this
                // directory.
                val glob = "*.jpg"
                fileSystem
                    .newWatchService()
                    .run {
                        // Every event kind leads to a full relisting; the map below ignores the
                        // event contents.
                        register(this, ENTRY_CREATE, ENTRY_MODIFY, OVERFLOW, ENTRY_DELETE)
                        flow {
                            while (currentCoroutineContext().isActive) {
                                coroutineScope {
                                    val service = this@run
                                    var key: WatchKey? = null

                                    // take() blocks. runInterruptible lets cancellation interrupt
                                    // the blocked thread, and join waits for a key before
                                    // emitting.
                                    launch {
                                        runInterruptible(Dispatchers.IO) {
                                            key = service.take()
                                        }
                                    }.join()

                                    key?.let {
                                        emit(it.pollEvents())
                                        // Resetting re-arms the key; without it no further events
                                        // for this directory would be queued.
                                        it.reset()
                                    }
                                }
                            }
                        }.map {
                            listDirectoryEntries(glob)
                        }.onStart {
                            // Emits one listing before any event arrives.
                            emit(listDirectoryEntries(glob))
                        }.onCompletion {
                            // Closes the watch service on completion or cancellation.
                            close()
                        }.flowOn(Dispatchers.IO)
                            .collect { paths ->
                                paths.forEach { path ->
                                    val creationTime =
                                        Files
                                            .readAttributes(path, BasicFileAttributes::class.java)
                                            .creationTime()
                                    // newest is updated per file in listing order, so an older
                                    // file listed after a newer one is skipped. Example: if the
                                    // file created at 8 is listed before the one created at 5,
                                    // only the 8 is reported.
                                    if (creationTime > newest) {
                                        newest = creationTime
                                        onNewest(
                                            Path(
                                                path
                                                    .toAbsolutePath()
                                                    .toString(),
                                            ),
                                        )
                                    }
                                }
                            }
                    }
            }
    }
}
