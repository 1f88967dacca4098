/*
 * Ranks DASH URL strings using case-insensitive substring checks, so a sort puts marked URLs after
 * the others.
 */
package com.valbero.app.data

/**
 * Orders DASH URLs by rank: URLs containing "mountaintoys", ":4483" or ":8082"
 * rank 2, all others rank 0, so the matching URLs sort after the rest.
 */
private class DashUrlComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        fun rank(u: String): Int = when {
            u.contains("mountaintoys", true) -> 2
            u.contains(":4483", true)        -> 2
            u.contains(":8082", true)        -> 2
            else                              -> 0
        }
        // For example, a plain URL against one with ":8082" gives compareValues(0, 2), which is
        // negative, so the plain URL sorts first.
        return compareValues(rank(a), rank(b))
    }
}
