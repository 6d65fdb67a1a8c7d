/*
 * Models a portal action as idle, submitting, or finished with a message; being sealed, `when`
 * checks over it can be exhaustive.
 */
package com.example.ui.viewmodel

sealed interface PortalActionState {
    data object Idle : PortalActionState
    data object Submitting : PortalActionState
    data class Success(
        val message: String,
        val dispatchReceipt: ProjectDispatchReceipt? = null
    ) : PortalActionState
    /**
     * An error can still carry a receipt, as fallbackDispatch, which is null unless given.
     */
    data class Error(
        val message: String,
        val fallbackDispatch: ProjectDispatchReceipt? = null
    ) : PortalActionState
}
