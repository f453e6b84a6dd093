package com.evnenix.tv

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ждёт результат загрузки расписания не дольше 25 с; при таймауте возвращает null.
 */
internal suspend fun PlayerActivityBase.awaitLiveEpg(
    loading: Deferred<Result<List<PlayerActivityBase.LiveEpgProgram>>>,
): Result<List<PlayerActivityBase.LiveEpgProgram>>? =
    withTimeoutOrNull(25_000L) {
        // Timeout cancels only this wait, not the loading job; the caller cancels it.
        loading.await()
    }
