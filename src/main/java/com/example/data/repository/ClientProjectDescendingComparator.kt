package com.example.data.repository

import com.example.data.model.ClientProject

// Newest first, by updatedAt or, when missing, createdAt.
internal class ClientProjectDescendingComparator : Comparator<ClientProject> {
    /**
     * b is compared against a, which reverses the order; a null key sorts last.
     */
    override fun compare(a: ClientProject, b: ClientProject): Int =
        compareValues(b.updatedAt ?: b.createdAt, a.updatedAt ?: a.createdAt)
}
