/*
 * Gives the string form of a path after the file system resolves it, for code that needs text
 * rather than a Path.
 */
package com.dortano.core.common.util

import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

object PathToStringConverter {
    // The path as the file system resolves it: absolute, and an error when it does not exist.
    fun convert(
        system: FileSystem,
        path: Path,
    ): String = system.resolve(path).toString()
}
