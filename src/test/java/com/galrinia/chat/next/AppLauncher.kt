package com.galrinia.chat.next

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import com.galrinia.chat.next.platform.SdkPlatformBootstrap
import com.galrinia.chat.next.session.AppPhase
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): plays the host's part as Android would. Creates the startup
 * provider, launches MainActivity (GalriniaNextApp.onCreate has run), lets the main looper settle,
 * then prints the texts on the screen and writes target/start-screen.png.
 * Its name ends in neither Test nor Tests, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galrinia.chat.next.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val coordinator = (activity.application as GalriniaNextApp).container.coordinator
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 100) {
            looper.idleFor(Duration.ofMillis(50))
            if (coordinator.phase.value != AppPhase.Restoring && i > 10) break
            Thread.sleep(20)
        }
        looper.idleFor(Duration.ofMillis(500))

        println("platform: ${SdkPlatformBootstrap.stateLabel()}")
        println("phase: ${coordinator.phase.value}")
        println("screen:")
        texts(activity.window.decorView).forEach { println("  $it") }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(activity.window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
        looper.idle()
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.path} (PixelCopy result $copied)")
    }

    private fun texts(view: View): List<String> {
        if (view is ViewRootForTest) {
            val out = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
