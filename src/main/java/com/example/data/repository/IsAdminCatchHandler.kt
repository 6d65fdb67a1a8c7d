package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

// Any failure while observing admin status is treated as "not an admin".
internal class IsAdminCatchHandler {
    /**
     * The error is neither logged nor rethrown; exactly one false is emitted.
     */
    suspend operator fun invoke(collector: FlowCollector<Boolean>, error: Throwable) {
        collector.emit(false)
    }
}
