/*
 * Project states with display labels, plus parsing of stored strings back into a state.
 */
package com.example.data.model

enum class ProjectStatus(val label: String) {
    DISCOVERY("Discovery"),
    IN_PROGRESS("In Progress"),
    IN_REVIEW("In Review"),
    COMPLETED("Completed"),
    ON_HOLD("On Hold");

    companion object {
        fun fromRaw(raw: String): ProjectStatus {
            // Compares against constant names, not labels, ignoring case; unmatched input yields
            // IN_PROGRESS.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: IN_PROGRESS
        }
    }
}
