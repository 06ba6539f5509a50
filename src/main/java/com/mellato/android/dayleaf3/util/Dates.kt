/*
 * Formats note headers with the default locale and builds export file names of the form
 * notes-YYYY-MM-DD-HHMMSS.txt, with the time in the default time zone.
 */
package com.mellato.android.dayleaf3.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

fun noteDateString(date: LocalDate) = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))

fun exportFileName(millis: Long) = "notes-%tF-%<tH%<tM%<tS.txt".format(millis)
