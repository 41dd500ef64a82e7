package com.galrinia.chat.next

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galrinia.chat.next.session.AppPhase
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.homeserver.Homeserver

const val ALICE = "@alice:chat.example"

/**
 * Starts the app the way its users do (the startup provider, then MainActivity under
 * Robolectric) and plays the browser and the server's side through the stand-ins.
 * [data] names the homeserver's data file; null takes the default one in stubs/.
 */
class AppHarness(private val data: String? = null) : TestRule {
    val compose = createEmptyComposeRule()
    lateinit var app: GalriniaNextApp
    private var scenario: ActivityScenario<MainActivity>? = null

    val container get() = app.container

    override fun apply(base: Statement, description: Description): Statement = compose.apply(
        object : Statement() {
            override fun evaluate() {
                Homeserver.reset(data)
                app = ApplicationProvider.getApplicationContext()
                val initializedBefore = AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galrinia.chat.next.androidx-startup")
                // AppInitializer and ProcessLifecycleOwner are singletons that outlive one test's
                // application here; a new process would attach the owner to its new application.
                if (initializedBefore) ProcessLifecycleInitializer().create(app)
                scenario = ActivityScenario.launch(MainActivity::class.java)
                try {
                    base.evaluate()
                } finally {
                    // Lets ProcessLifecycleOwner send its delayed ON_STOP, which it keeps across tests.
                    scenario?.close()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
            }
        },
        description,
    )

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun shows(text: String, substring: Boolean = false): Boolean {
        compose.waitForIdle()
        return compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the list to a row that shows [text]; false when no row does. */
    fun listShows(text: String, substring: Boolean = false): Boolean = runCatching {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
    }.isSuccess

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    fun clickIcon(description: String) {
        waitUntil { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    fun waitForPhase(phase: AppPhase) = waitUntil { container.coordinator.phase.value == phase }

    /** The address of the Custom Tab that the app launched. */
    fun browserUrl(): String {
        var url: String? = null
        waitUntil {
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW && it.dataString?.startsWith("https:") == true }
                ?.let { url = it.dataString }
            url != null
        }
        return url!!
    }

    /** Delivers a deep link to the activity whose intent filter takes it, as Android would. */
    fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup()
        // Android destroys an activity that finished itself.
        if (controller.get().isFinishing) controller.pause().stop().destroy()
    }

    /** Signs [user] in through the SSO page and waits for the room list. */
    fun signIn(user: String = ALICE) {
        click("Sign in")
        openLink(Homeserver.completeSso(browserUrl(), user))
        waitForPhase(AppPhase.SignedIn(user))
        waitForText("Rooms")
    }

    /** Sends the app to the background or brings it back, as the launcher would. */
    fun moveApp(toForeground: Boolean) {
        scenario!!.moveToState(if (toForeground) Lifecycle.State.RESUMED else Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The process dies in the background and starts again: a new container over the same data. */
    fun restart() {
        scenario?.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(200)
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitUntil { container.coordinator.phase.value != AppPhase.Restoring }
    }
}
