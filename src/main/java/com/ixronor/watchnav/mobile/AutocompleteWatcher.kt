/*
 * Reacts to each text change in one of MainActivity's editing fields. It updates the destination
 * clear button, marks the field active and cancels any pending search. After a 300 ms pause, it
 * searches places near the effective origin and passes up to five results to renderSuggestions.
 * Sharing searchDebounceJob means only the latest keystroke's search runs.
 */
package com.ixronor.watchnav.mobile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ixronor.watchnav.mobile.net.searchPlaces
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutocompleteWatcher(private val field: MainActivity.EditingField, private val activity: MainActivity
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val query = s?.toString()?.trim().orEmpty()
            if (field == MainActivity.EditingField.DESTINATION) {
                activity.binding.btnClearDest.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
            }
            // The clear-button toggle runs before this check, so it stays correct even while
            // autocomplete is suppressed.
            if (activity.suppressAutocomplete) return

            activity.activeEditingField = field
            activity.searchDebounceJob?.cancel()

            // One-character queries and the fixed GPS label hide suggestions instead of searching;
            // "a" hides them, while "ab" searches.
            if (query.length < 2 || query == "Vị trí hiện tại (GPS)") {
                activity.binding.suggestionsContainer.visibility = View.GONE
                return
            }

            // Debounce typing before querying places
            activity.searchDebounceJob = activity.lifecycleScope.launch {
                delay(300)
                val origin = activity.getEffectiveOriginPoint()
                val results = searchPlaces(activity, query, 5, origin)
                activity.renderSuggestions(results, field)
            }
        }
    }
