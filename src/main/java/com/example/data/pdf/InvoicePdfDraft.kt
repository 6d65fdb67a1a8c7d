/*
 * Gathers one invoice's project, client, payment plan, installment stage and display labels into a
 * single immutable value.
 */
package com.example.data.pdf

import com.example.data.model.InstallmentStage
import com.example.data.model.PaymentPlanOption

/**
 * Data class gives value equality and copy; fields without defaults, such as invoiceNumber and
 * dueDate, must be passed.
 */
data class InvoicePdfDraft(
    val existingInvoiceId: String? = null,
    val invoiceNumber: String,
    val projectId: String,
    val projectTitle: String,
    val clientUserId: String,
    val clientName: String,
    val clientEmail: String,
    val serviceCategory: String = "",
    val title: String,
    val paymentPlan: PaymentPlanOption,
    val installmentStage: InstallmentStage,
    val amountLabel: String,
    val currency: String = "PKR",
    val dueDate: String,
    val notes: String = "",
    val statusLabel: String = "Ready to Send",
    val existingInvoiceFileUrl: String = ""
)
