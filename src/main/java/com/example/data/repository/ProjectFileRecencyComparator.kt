package com.example.data.repository

import com.example.data.model.ProjectFile

// Newest first: orders by updatedAt, falling back to createdAt.
class ProjectFileRecencyComparator : Comparator<ProjectFile> {
    /**
     * b is compared before a to get descending order; files with neither date sort last.
     */
    override fun compare(a: ProjectFile, b: ProjectFile): Int =
        compareValues(b.updatedAt ?: b.createdAt, a.updatedAt ?: a.createdAt)
}
