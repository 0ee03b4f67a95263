/*
 * Builds a chat configuration from a properties file and system properties, and shows the SDK's
 * in-screen chat below a button that opens the full-screen chat with the same configuration. Each
 * host callback appends a line to a list, which ExampleRun reads after a run.
 */
package io.github.fensano.chat_sdk.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import io.github.fensano.chat_sdk.ChatBot
import io.github.fensano.chat_sdk.ChatBotService
import io.github.fensano.chat_sdk.chatConfig
import io.github.fensano.chat_sdk.shared.model.ChatApp
import io.github.fensano.chat_sdk.shared.model.Endpoints
import java.io.File
import java.util.Properties

/**
 * An example host app: a button that opens the full-screen chat, and the in-screen chat below it.
 * Its backend and app come from example/example.properties, each overridable by -Dchat.<name>.
 */
class ExampleHostActivity : ComponentActivity() {
    /**
     * Built when the activity object is constructed, before onCreate. Each setting comes first
     * from -Dchat.<name>, then from the file, else it is the empty string. A missing file leaves
     * the Properties empty, so every unset value becomes "".
     */
    val config = run {
        val file = Properties().apply { File("example/example.properties").takeIf { it.exists() }?.reader()?.use(::load) }
        fun setting(name: String) = System.getProperty("chat.$name") ?: file.getProperty(name).orEmpty()
        chatConfig {
            app(ChatApp(setting("clientId"), setting("clientSecret"), setting("assistantId"), setting("language")))
            endpoints(Endpoints(setting("baseUrl")))
            // Maps language codes to the text the language button shows.
            languageFlags(mapOf("en" to "EN", "de" to "DE"))
        }
    }
    /**
     * Callbacks append here in the order they fire; nothing clears the list.
     */
    val events = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Column(Modifier.fillMaxSize()) {
                Button(onClick = { ChatBotService.startChat(this@ExampleHostActivity, config) }) { Text("Open full-screen chat") }
                // Modifier.weight(1f) gives the chat all the height of the Column that is left
                // below the button.
                ChatBot(
                    config,
                    modifier = Modifier.weight(1f),
                    onError = { events += "error: ${it.message}" },
                    onRestaurantSelected = { events += "venue chosen: ${it.name}" },
                    onQrScanClick = { events += "QR scanner asked for" },
                    onLanguageClick = { events += "language button: $it" },
                )
            }
        }
    }
}
