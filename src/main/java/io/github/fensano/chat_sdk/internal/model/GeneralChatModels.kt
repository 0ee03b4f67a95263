/*
 * Extension helpers that turn general-assistant data into language-aware choices: a TTS voice, a
 * welcome message, and redirect options built from recommended restaurants. They share private
 * normalizers. cleanText trims and treats blank as null, normalizeLanguageCode lowercases and
 * turns '_' into '-', and languageMatches accepts equal codes or equal base languages.
 */
package io.github.fensano.chat_sdk.internal.model

import io.github.fensano.chat_sdk.shared.model.RestaurantRedirectOption
import java.util.Locale

/**
 * Gives null when TTS is off. Otherwise it returns the first voice whose language matches, so an
 * "en_US" voice is picked for a requested "en-GB" because both have the base "en".
 */
internal fun GeneralAssistant.selectVoiceForLanguage(languageCode: String?): AssistantVoice? =
    if (useTts) {
        voices.firstOrNull { languageMatches(it.language, languageCode) }
    } else {
        null
    }

internal fun GeneralAssistant.welcomeMessageForLanguage(languageCode: String?): String? {
    val shortcut = shortcuts.firstOrNull { it.type.equals("welcome_message", ignoreCase = true) } ?: return null
    // Prefer a translation in the requested language, then any translation, then the shortcut's own text.
    return firstNotBlankText(shortcut.translations) { languageMatches(it.language, languageCode) }
        ?: firstNotBlankText(shortcut.translations)
        ?: shortcut.text.cleanText()
}

/**
 * Recommendations with a missing or blank restaurantId are dropped, and a blank name falls back to
 * that id.
 */
internal fun List<RecommendedRestaurant>.toRestaurantRedirectOptions(): List<RestaurantRedirectOption> =
    mapNotNull { recommendation ->
        val restaurantId = recommendation.restaurantId.cleanText() ?: return@mapNotNull null
        RestaurantRedirectOption(
            name = recommendation.name.cleanText() ?: restaurantId,
            assistantId = restaurantId,
            companyId = recommendation.companyId,
            logoUrl = recommendation.logoUrl.cleanLogoUrl(),
        )
    }

// Codes match when equal or when their base language (part before '-') is the same.
private fun languageMatches(candidate: String?, requested: String?): Boolean {
    val normalizedCandidate = candidate.normalizeLanguageCode() ?: return false
    val normalizedRequested = requested.normalizeLanguageCode() ?: return false
    return normalizedCandidate == normalizedRequested ||
        normalizedCandidate.substringBefore("-") == normalizedRequested.substringBefore("-")
}

/**
 * The default predicate accepts every translation, so it finds the first one with non-blank text.
 * The returned text is trimmed.
 */
private fun firstNotBlankText(
    translations: List<ShortcutTranslation>,
    predicate: (ShortcutTranslation) -> Boolean = { true },
): String? = translations.firstOrNull { predicate(it) && it.text.cleanText() != null }?.text.cleanText()

private fun String?.cleanText(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Placeholder logo values are compared after trimming and lowercasing, so " Logo Not Provided "
 * becomes null.
 */
private fun String?.cleanLogoUrl(): String? {
    val value = cleanText() ?: return null
    return value.takeUnless {
        it.lowercase(Locale.ROOT).let { lower -> lower == "not provided" || lower == "logo not provided" }
    }
}

/**
 * Null or whitespace-only input yields null, which makes languageMatches return false.
 */
private fun String?.normalizeLanguageCode(): String? =
    this
        ?.trim()
        ?.replace('_', '-')
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotEmpty() }
