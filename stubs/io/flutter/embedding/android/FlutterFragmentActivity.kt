// Stand-in for Flutter's activity: it creates the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : ComponentActivity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Registers no plugins, unlike Flutter's default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
