package unnamed

/** Matches the stored history terms equal to a dismissed query (EntryDismissal, selector 8). */
class TermOrderComparator(private val term: String, private val kind: Int) : (String) -> Boolean {
    override fun invoke(stored: String): Boolean = stored == term
}
