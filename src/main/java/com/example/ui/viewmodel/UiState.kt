/*
 * Loading and Error are UiState<Nothing>, so with out T they fit every UiState type.
 */
package com.example.ui.viewmodel

/** Loading, loaded or failed state of one stream the screens show. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
