package com.jetbrains.app.ssh.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformWhile

/**
 * A [SharedFlow] wrapper that can mark itself as finished.
 */
class FinishMarkedSharedFlow<T>(replay: Int) {
    /**
     * Emissions suspend only once a collector falls behind the replay buffer; with no collectors
     * they never suspend, and only the last replay values, and the end mark, reach late subscribers.
     */
    private val innerSharedFlow = MutableSharedFlow<Element<T>>(replay = replay + 1)

    private sealed interface Element<out T> {
        class Next<T>(val value: T) : Element<T>
        data object End : Element<Nothing>
    }

    suspend fun onNext(value: T) {
        innerSharedFlow.emit(Element.Next(value))
    }

    suspend fun onFinish() {
        innerSharedFlow.emit(Element.End)
    }

    val flow: Flow<T>
        get() = innerSharedFlow.transformWhile { element ->
            when (element) {
                is Element.Next<T> -> {
                    emit(element.value)
                    true
                }
                // Stops collection without emitting, so collectors complete normally instead of
                // waiting forever on a shared flow that never ends.
                Element.End -> {
                    false
                }
            }
        }
}
