package com.example.data.repository

import com.example.data.model.ClientInvoice

// Newest first, by updatedAt or, when missing, createdAt.
internal class ClientInvoiceDescendingComparator : Comparator<ClientInvoice> {
    /**
     * b is compared against a, which reverses the order; a null key sorts last.
     */
    override fun compare(a: ClientInvoice, b: ClientInvoice): Int =
        compareValues(b.updatedAt ?: b.createdAt, a.updatedAt ?: a.createdAt)
}
