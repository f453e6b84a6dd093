package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

/** Загрузка расписания канала; исключение переносится в Result. */
internal fun PlayerActivityBase.loadLiveEpgResult(
    channel: LiveChannel,
    dayOffset: Int,
): Result<List<PlayerActivityBase.LiveEpgProgram>> =
    runCatching { loadLiveEpgPrograms(channel, dayOffset) }
