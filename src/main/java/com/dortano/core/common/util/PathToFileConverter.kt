/*
 * Turns a kotlinx-io Path into a java.io.File through its string form, without resolving it, so a
 * relative path stays relative.
 */
package com.dortano.core.common.util

import java.io.File
import kotlinx.io.files.Path

object PathToFileConverter {
    fun convert(path: Path): File = File(path.toString())
}
