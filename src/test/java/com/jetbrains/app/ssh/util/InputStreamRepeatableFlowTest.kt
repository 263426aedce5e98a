/*
 * Tests InputStreamRepeatableFlow and FinishMarkedSharedFlow by feeding them a scripted
 * InputStream whose reads return fixed chunks, then end or throw. Every test runs under
 * runBlocking with a ten-second timeout, so a flow that never completes fails instead of hanging.
 * The cases cover line splitting across reads, byte chunk order, replay to late collectors,
 * finishing after a read failure, and the start and finish log records.
 */
package com.jetbrains.app.ssh.util

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Each read returns the next chunk; after the last one, the stream ends or throws [failure]. */
private class ChunkedInputStream(chunks: List<ByteArray>, private val failure: IOException? = null) : InputStream() {
    private val remaining = ArrayDeque(chunks)

    override fun read(): Int = throw UnsupportedOperationException()

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // The elvis chain picks the outcome: with chunks left it takes the next one; with none
        // left it throws failure if one was given, else returns -1 for end of stream.
        val chunk = remaining.removeFirstOrNull() ?: throw failure ?: return -1
        chunk.copyInto(b, off)
        return chunk.size
    }
}

private fun chunks(vararg texts: String) = texts.map { it.toByteArray() }

private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000) { block() } }

class InputStreamRepeatableFlowTest {
    @Test
    fun `lines split on LF and CRLF across reads`() = test {
        // In UTF-8 "é" is two bytes, sent in separate reads, so the expected "é" line shows bytes
        // are joined across reads before decoding.
        val é = "é".toByteArray()
        val stream = ChunkedInputStream(
            chunks("one\r\ntwo\n\nlone\rcr\n") + listOf(é.copyOf(1), é.copyOfRange(1, 2)) +
                chunks("\nsplit\r", "\nlast\r")
        )
        val lines = InputStreamRepeatableFlow(this, "lines", stream).flow.toList()
        // A CR ends a line only when LF follows it, even in the next read; a lone CR or a trailing
        // CR stays in the text.
        assertEquals(listOf("one", "two", "", "lone\rcr", "é", "split", "last\r"), lines)
    }

    @Test
    fun `byte chunks come in order, each its own copy`() = test {
        val flow = InputStreamRepeatableFlow(this, "bytes", ChunkedInputStream(chunks("ab", "c\n")))
        assertEquals(listOf("ab", "c\n"), flow.byteArrayFlow.toList().map { String(it) })
    }

    @Test
    fun `late and repeated collectors get the last 50 items`() = test {
        // Sixty lines go in and only 50 are replayed, so 0 to 9 drop out; collecting twice checks
        // the replay can be repeated.
        val text = (0 until 60).joinToString("") { "$it\n" }
        val flow = InputStreamRepeatableFlow(this, "replay", ChunkedInputStream(chunks(text)))
        flow.awaitFinish()
        val expected = (10 until 60).map { "$it" }
        assertEquals(expected, flow.flow.toList())
        assertEquals(expected, flow.flow.toList())
    }

    @Test
    fun `a failing read still finishes both flows`() = test {
        // A SupervisorJob and a handler that drops exceptions keep a failure in this scope from
        // cancelling the test's runBlocking.
        val scope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
        val stream = ChunkedInputStream(chunks("a\nb"), IOException("broken"))
        val flow = InputStreamRepeatableFlow(scope, "failing", stream)
        flow.awaitFinish()
        // The trailing "b" has no line end, so it is not emitted as a line, though its bytes came
        // in the first chunk.
        assertEquals(listOf("a"), flow.flow.toList())
        assertEquals(listOf("a\nb"), flow.byteArrayFlow.toList().map { String(it) })
    }

    @Test
    fun `finish mark completes collectors`() = test {
        val shared = FinishMarkedSharedFlow<Int>(5)
        shared.onNext(1)
        shared.onNext(2)
        shared.onFinish()
        assertEquals(listOf(1, 2), shared.flow.toList())
    }

    @Test
    fun `reader logs its start and finish`() = test {
        val records = ConcurrentLinkedQueue<String>()
        val logger = java.util.logging.Logger.getLogger(com.jetbrains.app.logger.Logger::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        // Logger.debug logs at FINE, which the default INFO level would drop.
        logger.level = Level.FINE
        logger.addHandler(handler)
        try {
            InputStreamRepeatableFlow(this, "logged", ChunkedInputStream(emptyList())).awaitFinish()
        } finally {
            // Removing the handler in finally keeps later tests from adding to records.
            logger.removeHandler(handler)
        }
        assertEquals(listOf("logged: starting listening for input", "logged: finishing listening for input"), records.toList())
    }
}
