/*
 * Firestore operation kinds, each with the lowercase label used in error reports.
 */
package com.example.data.firebase

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
