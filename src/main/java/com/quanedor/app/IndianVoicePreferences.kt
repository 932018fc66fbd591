/*
 * Stores a validated voice choice and applies it to a TextToSpeech engine, favoring Indian locales
 * and voices whose names suggest the wanted gender. save writes only allowed ids and values in
 * 0.5–2, and current reads them back with VoiceConfig fallbacks. configure tries candidate locales
 * in priority order; for the first the engine accepts, it picks the best-scoring installed voice
 * and applies pitch and rate.
 */
package com.quanedor.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

import java.util.Locale

object IndianVoicePreferences {
    private const val PREFS = "yaaran_voice_prefs"
    private val voiceIds = setOf("priya", "anjali", "pooja", "sneha", "kavya")

    data class Selection(
        val id: String,
        val gender: String,
        val pitch: Float,
        val rate: Float
    )

    fun current(context: Context): Selection {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedId = prefs.getString("selected_voice_id", VoiceConfig.SELECTED_VOICE_ID)
        // An id outside the allowed set makes every saved setting be ignored in favor of
        // VoiceConfig defaults.
        if (savedId !in voiceIds) return Selection(VoiceConfig.SELECTED_VOICE_ID, VoiceConfig.VOICE_GENDER, VoiceConfig.VOICE_PITCH, VoiceConfig.VOICE_RATE)
        val pitch = prefs.getFloat("selected_voice_pitch", VoiceConfig.VOICE_PITCH).finiteOrDefault(VoiceConfig.VOICE_PITCH)
        val rate = prefs.getFloat("selected_voice_rate", VoiceConfig.VOICE_RATE).finiteOrDefault(VoiceConfig.VOICE_RATE)
        // Gender always comes from VoiceConfig; the stored gender is never read here.
        return Selection(savedId ?: VoiceConfig.SELECTED_VOICE_ID, VoiceConfig.VOICE_GENDER, pitch, rate)
    }

    fun save(context: Context, id: String, gender: String, pitch: Float, rate: Float) {
        // Any invalid argument drops the whole save rather than storing part of it, and only the
        // female gender is accepted.
        if (id !in voiceIds || gender != "female" || !pitch.isFinite() || !rate.isFinite() || pitch !in 0.5f..2f || rate !in 0.5f..2f) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("selected_voice_id", id)
            .putString("selected_voice_gender", gender)
            .putFloat("selected_voice_pitch", pitch)
            .putFloat("selected_voice_rate", rate)
            .apply()
    }

    private val indianLanguages = setOf("hi", "mr", "gu", "bn", "ta", "te", "kn", "pa", "ml")

    /**
     * A language listed here qualifies even without a country, so plain "hi" counts as Indian.
     */
    private fun isIndian(locale: Locale): Boolean =
        locale.country.equals("IN", ignoreCase = true) ||
            locale.language.lowercase(Locale.US) in indianLanguages

    fun configure(context: Context, tts: TextToSpeech, locale: Locale): Boolean {
        val selection = current(context)
        // Order sets priority: requested locale, Hindi and English for India, then device default;
        // non-Indian entries are dropped and duplicate tags keep their first position, so a
        // requested hi-IN leaves hi-IN, en-IN.
        val candidates = listOf(locale, Locale.forLanguageTag("hi-IN"), Locale.forLanguageTag("en-IN"), Locale.getDefault())
            .filter(::isIndian)
            .distinctBy { it.toLanguageTag() }
        for (candidate in candidates) {
            val result = tts.setLanguage(candidate)
            // Every other result, including the country-level availability codes, counts as
            // success.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) continue
            selectVoice(tts, candidate, selection.gender)
            tts.setPitch(selection.pitch)
            tts.setSpeechRate(selection.rate)
            return true
        }
        // Returned when no candidate is Indian or the engine supports none; pitch and rate are
        // then left unchanged.
        return false
    }

    private fun selectVoice(tts: TextToSpeech, locale: Locale, gender: String) {
        val voices = tts.voices ?: return
        val installed = voices
            .filter { it.locale.language.equals(locale.language, ignoreCase = true) }
        // Ties keep the first top-scoring voice in list order; with no same-language voice the
        // engine's current voice stays.
        val selected = installed.maxByOrNull { scoreVoice(it, locale, gender) } ?: return
        tts.voice = selected
    }

    private fun scoreVoice(voice: Voice, locale: Locale, gender: String): Int {
        val name = voice.name.lowercase(Locale.US)
        val looksFemale = Regex("""female|woman|girl|#f(?:emale)?\b|_f(?:emale)?\b|-x-(?:hia|hic|ena|enc)-""").containsMatchIn(name)
        // Female cues are checked first, so a name containing "female", which also contains
        // "male", counts only as female.
        val looksMale = !looksFemale && Regex("""male|man|boy|#m(?:ale)?\b|_m(?:ale)?\b|-x-(?:hid|hie|end|ene)-""").containsMatchIn(name)
        var score = 0
        if (voice.locale == locale) score += 80
        if (voice.locale.country.equals("IN", ignoreCase = true)) score += 30
        // Example: a female-looking offline hi-IN voice requested for hi-IN scores 80+30+150+4 =
        // 264, while a male-looking one scores 80+30-150+4 = -36, so gender outweighs locale and
        // country together.
        if (gender == "female" && looksFemale || gender == "male" && looksMale) score += 150
        if (gender == "female" && looksMale || gender == "male" && looksFemale) score -= 150
        if (!voice.isNetworkConnectionRequired) score += 4
        return score
    }

    /**
     * Rejects NaN, infinities and values outside 0.5–2, matching what save accepts, so corrupt
     * stored floats fall back to defaults.
     */
    private fun Float.finiteOrDefault(default: Float) = if (isFinite() && this in 0.5f..2f) this else default
}
