package io.github.fensano.chat_sdk.internal.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies [languageCode] from a conversation as the active UI locale (recreates [Resources]).
 *
 * Returns the same [Context] if [languageCode] is null or blank.
 */
fun Context.withUiLocaleForConversationLanguage(languageCode: String?): Context {
    val code = languageCode?.trim().orEmpty()
    if (code.isEmpty()) return this
    // Turns "pt_BR" style codes into the BCP 47 form "pt-BR" that forLanguageTag expects.
    val normalized = code.replace('_', '-')
    val locale = Locale.forLanguageTag(normalized)
    // A tag that can't be parsed gives an empty language, and the original context is kept.
    if (locale.language.isEmpty()) return this
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    return createConfigurationContext(config)
}
