/*
 * Shared test helpers, plus a runner. Reply records one channel answer. dart sends a call through
 * the stub messenger and runs the main looper, so posted work finishes before the answer is read.
 * Start launches MainActivity and feeds it the calls named in the calls system property, printing
 * each answer and every method sent to Dart.
 */
package app.call

import android.os.Looper
import com.callpro.callpro_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the native side answered to one call from the Dart side; null while none came. */
class Reply : MethodChannel.Result {
    var answer: Any? = null
    override fun success(result: Any?) { answer = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
    override fun notImplemented() { answer = "notImplemented" }
}

/**
 * Runs main-looper tasks that are due now. Tasks delayed into the future stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sends a call on MainActivity's channel as the Dart side would, then runs the main looper. */
fun MainActivity.dart(method: String, args: Map<String, Any?>): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.binaryMessenger.dartCall(MainActivity.CHANNEL, MethodCall(method, args), reply)
    idle()
    return reply
}

/** The app's start, not a test: launches MainActivity and sends the calls in -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toDart = activity.flutterEngine.dartExecutor.binaryMessenger.invokedOnDart
        // Calls are separated by ";" and words by whitespace, for example "makeCall phone=0101234;
        // isDefaultDialer". The first word is the method and the rest are key=value arguments.
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val args = words.drop(1).associate {
                // Appending "" gives a word without "=" an empty value, so "mute" becomes "mute"
                // to "". Only exact "true" or "false" become Booleans, so "0101234" stays a
                // String.
                val (key, value) = it.split('=', limit = 2) + ""
                key to (value.toBooleanStrictOrNull() ?: value)
            }
            println("$line -> ${activity.dart(words[0], args).answer}")
            toDart.forEach { println("  sent to Dart: ${it.method}") }
            // Cleared after each line so the next line prints only its own messages to Dart.
            toDart.clear()
        }
    }
}
