package unnamed

/** Tells the reference linker whether a verse id may be linked (the engine links only verses that have text). */
fun interface DensityThresholds {
    fun isLinkable(verseId: String): Boolean
}
