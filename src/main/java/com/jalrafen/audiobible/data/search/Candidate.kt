package com.jalrafen.audiobible.data.search

data class Candidate(
    val id: String,
    val type: String,
    val title: String,
    val refDisplay: String,
    val text: String,
    val bookNum: Int?,
    var score: Double
)
