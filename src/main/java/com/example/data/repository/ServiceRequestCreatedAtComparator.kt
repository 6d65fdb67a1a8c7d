/*
 * Orders service requests by creation time, with the newest first.
 */
package com.example.data.repository

import com.example.data.model.ServiceRequest

class ServiceRequestCreatedAtComparator : Comparator<ServiceRequest> {
    /**
     * The arguments are swapped to reverse the order: a createdAt of 5 against 3 compares 3 to 5,
     * which is negative, so 5 sorts first.
     */
    override fun compare(a: ServiceRequest, b: ServiceRequest): Int = compareValues(b.createdAt, a.createdAt)
}
