package com.jalrafen.audiobible.data.search

/**
 * Coarse, color-coded category of a passage, derived from a stored `nodes.type` value.
 * Types without a category of their own fall back to NOTE.
 */
enum class PassageKind {
    VERSE, NOTE, DOCTRINE, WORD_STUDY, ESSAY, CHART, INTRODUCTION, MAP, OUTLINE;

    /**
     * Tags match exactly and case-sensitively. Any unknown, empty or differently cased tag yields
     * NOTE, so renaming a stored type silently changes its kind.
     */
    companion object {
        /** Map a stored `nodes.type` value to a kind. */
        fun fromTag(tag: String): PassageKind = when (tag) {
            "verse" -> VERSE
            "intro" -> INTRODUCTION
            "outline" -> OUTLINE
            "map" -> MAP
            "chart" -> CHART
            "essay" -> ESSAY
            "word_study" -> WORD_STUDY
            "doctrine" -> DOCTRINE
            "bible_times" -> ESSAY // Bible Times articles count as essays
            else -> NOTE
        }
    }
}
