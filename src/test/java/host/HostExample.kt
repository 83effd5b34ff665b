package host

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host example (see README): reads the script named by -Dhost.input, one line at a
 * time, and prints what the app answers. Lines:
 *   call <channel> <method> [JSON arguments]
 *   listen <channel>
 *   broadcast <action> [JSON extras]
 *   fcmToken <token>                  Firebase hands the app a new FCM token
 *   fcmMessage <JSON data>            Firebase delivers a data message (values as strings; "content" is a push)
 *   # a comment
 * It is left out of the ordinary test run and runs only when named with -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val script = System.getProperty("host.input") ?: error("give the script with -Dhost.input=FILE")
        val host = Host()
        var printed = 0
        File(script).let { if (it.exists()) it else File("..", script) }.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val parts = line.split(Regex("\\s+"), limit = 4)
            when (parts[0]) {
                "call" -> host.call(parts[1], parts[2], Host.arguments(parts.getOrElse(3) { "" }))
                "listen" -> host.listen(parts[1])
                "broadcast" -> host.broadcast(parts[1], JSONObject(line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "{}" }))
                "fcmToken" -> host.fcmToken(parts[1])
                "fcmMessage" -> JSONObject(line.split(Regex("\\s+"), limit = 2)[1]).let { data ->
                    host.fcmMessage(data.keys().asSequence().associateWith { data.get(it).toString() })
                }
                else -> println("unknown line: $line")
            }
            host.log.drop(printed).forEach { println("< $it") }
            printed = host.log.size
        }
    }
}
