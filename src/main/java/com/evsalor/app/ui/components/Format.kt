/*
 * Text and colour helpers for screens: first names, lenient yyyy-MM-dd parsing that takes only a
 * timestamp's first ten characters, long Brazilian Portuguese dates, and a tone chosen by id
 * modulo the tone count.
 */
package com.evsalor.app.ui.components

import com.evsalor.app.ui.theme.Tone
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Full weekday and month names in pt-BR, with the literal word "de" between the parts.
 */
private val LONG_DATE = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy", Locale("pt", "BR"))

/** First word of a name ("Ana Maria Souza" → "Ana"). */
fun firstName(name: String): String = name.trim().substringBefore(' ')

/** A yyyy-MM-dd date (or the date part of a timestamp), or null when it does not parse. */
fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()

/** "terça-feira, 15 de dezembro de 2026"; text that is not a date is shown as it is. */
fun fmtDateLong(value: String): String = parseDate(value)?.format(LONG_DATE) ?: value

/** A stable tone per person or conversation id. */
fun toneFor(id: Int): Tone = Tone.entries[abs(id) % Tone.entries.size]
