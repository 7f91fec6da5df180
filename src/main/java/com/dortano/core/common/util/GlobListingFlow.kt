package com.dortano.core.common.util

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.flow.FlowCollector

// Each incoming value triggers a fresh listing of [path] filtered by [glob].
class GlobListingFlow(
    private val collector: FlowCollector<List<Path>>,
    private val path: Path,
    private val glob: String,
) : FlowCollector<List<*>> {

    /**
     * The contents of value are ignored; only its arrival triggers a new directory listing.
     */
    override suspend fun emit(value: List<*>) {
        collector.emit(path.listDirectoryEntries(glob))
    }
}
