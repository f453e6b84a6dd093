/*
 * Resolves an EPG program's catch-up URL from its archive command and headers.
 */
package com.evnenix.tv

internal suspend fun PlayerActivityBase.resolveLiveEpgCatchUpUrl(
    program: PlayerActivityBase.LiveEpgProgram,
    headers: Map<String, String>
): String = resolveLiveEpgArchiveLink(program.archiveCmd, headers)
