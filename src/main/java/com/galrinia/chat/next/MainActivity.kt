/*
 * Shows the Compose UI built from the container made in Application.onCreate, which runs before
 * this activity.
 */
package com.galrinia.chat.next

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galrinia.chat.next.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as GalriniaNextApp
        setContent {
            AppRoot(app.container)
        }
    }
}
