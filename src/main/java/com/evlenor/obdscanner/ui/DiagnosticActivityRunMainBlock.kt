package com.evlenor.obdscanner.ui

import kotlinx.coroutines.CoroutineScope

/** Coroutine body for the main-context switch: invokes the given block. */
suspend fun CoroutineScope.runMainBlock(block: () -> Unit) {
    // Runs the block directly; no dispatcher switch happens in this function.
    block()
}
