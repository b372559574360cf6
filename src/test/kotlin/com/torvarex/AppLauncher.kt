package com.torvarex

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.torvarex.stubs.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the stand-in server, points the app at it, launches the
 * launcher activity as Android would (following each activity it starts), then prints the visible
 * screen's texts and saves target/screen.png. Not a test: surefire only runs it when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val server = StandInServer().start()
        StandInServer.pointAppAt(server.baseUrl)
        println("stand-in server: ${server.baseUrl}")
        val app = TestSupport.app
        var activity: Activity = TestSupport.start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (activity.isFinishing) {
            val next = TestSupport.nextStarted() ?: break
            @Suppress("UNCHECKED_CAST")
            activity = TestSupport.start(Class.forName(next.component!!.className) as Class<Activity>, next)
        }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = activity.window.decorView
        println("screen: ${activity.javaClass.name}")
        TestSupport.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
        server.stop()
    }
}
