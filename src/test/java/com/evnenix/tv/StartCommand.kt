package com.evnenix.tv

import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches MainActivity with the stand-ins running, plays the remote
 * from the command file named by -Dstart.commands and writes the screen after each command as a
 * PNG into -Dstart.shots (target/start by default). Skipped when no command file is named. After
 * each command the device's part is done (StartHarness.settle): the screens the app opens come up,
 * and keys, text, clicks and the PNG go to the top one.
 *
 * Commands, one a line: a key name (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK,
 * MENU, or any other KEYCODE_ name without the prefix); `text …` types into the focused field;
 * `click <id name>`; `wait <ms>`; `quit`. Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    @Test
    fun run() {
        val commands = System.getProperty("start.commands").orEmpty()
        assumeTrue("no -Dstart.commands file", commands.isNotBlank())
        val shots = File(System.getProperty("start.shots", "target/start"))
        shots.deleteRecursively()
        StartHarness().use { h ->
            h.launch()
            h.run(SETTLE_MS)
            h.settle()
            h.screenshot(File(shots, "000-start.png"))
            var n = 0
            for (raw in File(commands).readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                if (word == "quit") break
                val outcome = runCatching {
                    when (word) {
                        "text" -> h.text(rest)
                        "click" -> h.click(rest)
                        "wait" -> h.run(rest.toLong())
                        else -> h.key(word)
                    }
                    if (word != "wait") h.run(STEP_SETTLE_MS)
                    if (h.settle()) h.run(STEP_SETTLE_MS)
                }
                n++
                val name = "%03d-%s.png".format(n, line.replace(Regex("[^A-Za-z0-9_]+"), "_").take(40))
                h.screenshot(File(shots, name))
                println("start: $line -> ${outcome.exceptionOrNull()?.message ?: "ok"} (${name})")
                if (h.activity.isFinishing) break
            }
        }
    }

    private companion object {
        // Long enough for the launch splash and the first network answers.
        const val SETTLE_MS = 3_000L
        const val STEP_SETTLE_MS = 400L
    }
}
