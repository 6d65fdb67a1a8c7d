package com.example.ui.viewmodel

/** A submitted project as texts the client can also send by e-mail or WhatsApp. */
data class ProjectDispatchReceipt(
    val subject: String,
    val body: String,
    val whatsappMessage: String
)
