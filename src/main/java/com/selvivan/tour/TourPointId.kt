/*
 * A tour point's string id as a data class, equal by value and Serializable.
 */
package com.selvivan.tour

import com.selvivan.common.Id
import java.io.Serializable

data class TourPointId(override val value: String) : Id, Serializable
