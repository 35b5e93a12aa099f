/*
 * Usable wherever a (MatchResult) -> Int function is expected; non-digit or overflowing text like
 * "12a" yields 0.
 */
package com.ixronor.watchnav.mobile

import kotlin.text.MatchResult

// Numeric value of one matched version part, 0 when it isn't a valid number.
object VersionPartValue : (MatchResult) -> Int {
    override fun invoke(it: MatchResult): Int {
        return it.value.toIntOrNull() ?: 0
    }
}
