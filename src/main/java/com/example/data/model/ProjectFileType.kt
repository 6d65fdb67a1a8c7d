/*
 * Lists the asset kinds with singular and plural display labels; fromRaw matches stored names
 * ignoring case and falls back to DOCUMENT for null or unknown input.
 */
package com.example.data.model

/**
 * What sort of asset a ProjectFile represents.
 */
enum class ProjectFileType(val label: String, val pluralLabel: String) {
    DOCUMENT("Document", "Documents"),
    DESIGN("Design", "Designs"),
    INVOICE("Invoice", "Invoices");

    companion object {
        fun fromRaw(raw: String?): ProjectFileType =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DOCUMENT
    }
}
