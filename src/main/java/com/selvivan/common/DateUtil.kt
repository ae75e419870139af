/*
 * Gives the current date and time in the device's default time zone.
 */
package com.selvivan.common

import hirondelle.date4j.DateTime
import java.util.TimeZone

object DateUtil {

    fun now(): DateTime = DateTime.now(TimeZone.getDefault())
}
