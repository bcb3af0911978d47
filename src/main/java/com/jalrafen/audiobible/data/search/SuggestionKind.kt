/*
 * The three kinds a search suggestion can have.
 */
package com.jalrafen.audiobible.data.search

enum class SuggestionKind { TOPIC, QUESTION, REFERENCE }
