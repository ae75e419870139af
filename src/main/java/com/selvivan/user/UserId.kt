/*
 * A user's id string, compared by value, usable as a serializable Id.
 */
package com.selvivan.user

import com.selvivan.common.Id
import java.io.Serializable

data class UserId(override val value: String) : Id, Serializable
