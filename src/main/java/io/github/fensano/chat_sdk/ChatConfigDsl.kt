@file:JvmName("ChatConfigBuilderKt")

package io.github.fensano.chat_sdk

import io.github.fensano.chat_sdk.shared.model.ChatConfig

/**
 * DSL function to build a [ChatConfig].
 *
 * @param block lambda with [ChatConfigBuilder] receiver; call [app], optionally [language],
 * [endpoints], [colors], [strings], [drawables]. [app] and [endpoints] are required.
 * @return [ChatConfig] instance.
 *
 * Example:
 * ```kotlin
 * val config = chatConfig {
 *     app {
 *         id = "YOUR_APP_ID"
 *         secretId = "XYZ"
 *         client = chatAppClient {
 *             id = 0
 *             name = "Test Client"
 *         }
 *     }
 *     endpoints {
 *         restApiBaseUrl = "https://chat.example"
 *         webSocketBaseUrl = "wss://chat.example"
 *         chatApi = "api"
 *         chatWebSocket = "ws"
 *         supportApi = "support/api"
 *     }
 * }
 * ```
 */
fun chatConfig(block: ChatConfigBuilder.() -> Unit): ChatConfig {
    // A fresh builder per call keeps settings from one config out of another.
    val builder = ChatConfigBuilder()
    // The block runs fully before build, so required-field checks see every setter call regardless
    // of order; a missing app or endpoints surfaces here as an exception from build.
    builder.block()
    return builder.build()
}
