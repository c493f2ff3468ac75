package com.elritro.nezvoni.host

import StubBackend
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.elritro.nezvoni.MainActivity
import com.elritro.nezvoni.data.AppRepository
import com.elritro.nezvoni.waitUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Does the host's part of starting the app: starts the stub backend, points the app's backend
 * address at it, opens MainActivity from the launcher intent, as the system does, and writes a
 * picture of the first screen to target/screens/first-screen.png. Not a test: only the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val stub = StubBackend.start(0)
        AppRepository(RuntimeEnvironment.getApplication()).saveBackendBaseUrl(stub.baseUrl())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        waitUntil { activity.snapshot.loadedAtMillis.isNotEmpty() }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/first-screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen written to ${file.absolutePath}")
        stub.stop()
    }
}
