/*
 * A typed identifier whose text form is its value.
 */
package com.selvivan.common

interface Id {
    val value: String
}
