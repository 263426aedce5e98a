package com.jetbrains.app.ssh.util

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.runBlocking

/** Prints each line of standard input, then how many bytes came through. */
fun main() = runBlocking {
    val input = InputStreamRepeatableFlow(this, "stdin", System.`in`)
    // Runs alongside the line collection below. The fold returns only once the byte flow finishes.
    val byteCount = async { input.byteArrayFlow.fold(0) { total, chunk -> total + chunk.size } }
    input.flow.collect { println(it) }
    println("${byteCount.await()} bytes")
}
