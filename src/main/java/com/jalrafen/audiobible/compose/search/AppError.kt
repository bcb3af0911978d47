package com.jalrafen.audiobible.compose.search

/** Why a search or verse search of an entry failed. */
enum class AppError {
    EngineUnloaded,
    NoMatch,
    NoVerseMatch,
    IndexUnavailable,
    VerseSearchFailure,
    Other,
}

typealias ErrorKind = AppError
