/*
 * Contract for types that write themselves into a JsonBuilder for serialization.
 */
package com.selvivan.json

interface JsonSerializable {
    fun toJson(): JsonBuilder
}
