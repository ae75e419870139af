/*
 * A tour's string id as a data class, equal by value and Serializable.
 */
package com.selvivan.tour

import com.selvivan.common.Id
import java.io.Serializable

data class TourId(override val value: String) : Id, Serializable
