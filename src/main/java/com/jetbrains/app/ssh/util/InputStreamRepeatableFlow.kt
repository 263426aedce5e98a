/*
 * Reads an input stream on an IO coroutine started at construction, publishing each chunk read as
 * a byte array and splitting the bytes into UTF-8 lines ended by LF or CRLF. Both outputs go
 * through finish-marked shared flows, so collectors end once the reader stops, whether at end of
 * stream, on failure or on cancellation. awaitFinish waits for that point.
 */
package com.jetbrains.app.ssh.util

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class InputStreamRepeatableFlow(cs: CoroutineScope, id: String, private val inputStream: InputStream) {
    companion object {
        /**
         * Late collectors see only the most recent 50 chunks or lines.
         */
        private const val REPLAY = 50
    }

    private val byteArraySharedFlow = FinishMarkedSharedFlow<ByteArray>(REPLAY)

    private val stringSharedFlow = FinishMarkedSharedFlow<String>(REPLAY)

    private val job = cs.launch(CoroutineName("input stream byte reader $id") + Dispatchers.IO) {
        Logger.debug("$id: starting listening for input")
        try {
            inputStream.use { inputStream ->
                val array = ByteArray(DEFAULT_BUFFER_SIZE)
                // Bytes of the current line are held undecoded across reads, so a UTF-8 character
                // split between two reads still decodes whole.
                var unfinishedLine = ByteArrayOutputStream()
                while (true) {
                    val count = inputStream.read(array)
                    if (count == -1) {
                        // An unterminated last line is emitted; an empty one is dropped, so input
                        // ending in a newline adds no blank line.
                        val lastString = unfinishedLine.toString(Charsets.UTF_8)
                        if (lastString.isNotEmpty()) {
                            stringSharedFlow.onNext(lastString)
                        }
                        break
                    }
                    // Copied because the buffer is overwritten by the next read.
                    val newData = array.copyOfRange(0, count)
                    byteArraySharedFlow.onNext(newData)

                    var i = 0
                    while (i < newData.size) {
                        val byte = newData[i]
                        // A negative offset marks a line terminator; its magnitude is the number of bytes to skip.
                        val offset = when {
                            byte == '\n'.code.toByte() -> -1
                            // A lone CR counts as an ordinary byte; a CR ending one read is kept
                            // until an LF starting the next one drops it below.
                            byte == '\r'.code.toByte() && newData.getOrNull(i+1) == '\n'.code.toByte() -> -2
                            byte == '\r'.code.toByte() -> 1
                            else -> 1
                        }
                        if (offset > 0) {
                            unfinishedLine.write(byte.toInt())
                        } else {
                            val line = unfinishedLine.toString(Charsets.UTF_8)
                            // Only an LF can meet a kept CR: that of a CRLF split across two reads.
                            stringSharedFlow.onNext(if (offset == -1) line.removeSuffix("\r") else line)
                            unfinishedLine = ByteArrayOutputStream()
                        }
                        // For "a\r\nb", the CR at index 1 sees an LF next, gives -2, emits "a" and
                        // jumps to index 3.
                        i += offset.absoluteValue
                    }
                }
            }
        } finally {
            Logger.debug("$id: finishing listening for input")
            // Without the end marks, collectors would wait forever; NonCancellable lets them be
            // emitted even after cancellation.
            withContext(NonCancellable) {
                byteArraySharedFlow.onFinish()
                stringSharedFlow.onFinish()
            }
        }
    }

    val byteArrayFlow: Flow<ByteArray>
        get() = byteArraySharedFlow.flow

    val flow: Flow<String>
        get() = stringSharedFlow.flow

    suspend fun awaitFinish() {
        job.join()
    }
}
