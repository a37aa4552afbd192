/*
 * Draws a stateless month calendar. CalendarPicker builds the month from the year and month it is
 * given, MonthHeader reports a step back or forward, WeekRow lays out seven equal square cells for
 * the label row and for each week, and DayCell reports taps. The shown month and the selected day
 * belong to the caller, which must pass back the values it receives before the grid changes.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * The order matches WeekRow's index, where 0 is Monday, and the ISO day-of-week numbers used to
 * count the leading blanks.
 */
private val weekDays = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")

/**
 * A month grid for [selectedMonth] (1 = January) of [selectedYear], weeks starting on Monday, with
 * [selectedDay] highlighted. The arrows report the previous or next month through [onMonthChanged];
 * a tap on a day reports it through [onDaySelected].
 */
@Composable
fun CalendarPicker(
    selectedDay: Int,
    selectedMonth: Int,
    selectedYear: Int,
    onDaySelected: (Int) -> Unit,
    onMonthChanged: (month: Int, year: Int) -> Unit,
) {
    // YearMonth.of throws DateTimeException when the month is outside 1..12.
    val month = YearMonth.of(selectedYear, selectedMonth)
    Column(modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg)) {
        MonthHeader(month, onMonthChanged)
        WeekRow { index -> DayLabel(weekDays[index]) }
        // Blank cells before the 1st, so each day falls under its weekday; null marks a blank.
        val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth())
        // Worked example: a 31-day month whose 1st is a Wednesday has a dayOfWeek value of 3, so
        // it gets two blanks and 33 cells. Those split into four full weeks and a last week of 5,
        // whose missing slots getOrNull leaves empty. A selectedDay outside the month highlights
        // no day.
        cells.chunked(7).forEach { week ->
            WeekRow { index ->
                week.getOrNull(index)?.let { day -> DayCell(day, day == selectedDay, onDaySelected) }
            }
        }
    }
}

@Composable
private fun MonthHeader(month: YearMonth, onMonthChanged: (Int, Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // minusMonths carries the year across the boundary, so January 2024 reports (12, 2023). In
        // the same way, plusMonths turns December into January of the next year.
        IconButton(onClick = { month.minusMonths(1).let { onMonthChanged(it.monthValue, it.year) } }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
        }
        // The month name follows the device's default locale, while the weekday labels are fixed
        // English abbreviations.
        Text(
            text = "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { month.plusMonths(1).let { onMonthChanged(it.monthValue, it.year) } }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
        }
    }
}

/** One row of seven equal square cells, each drawn by [cell] with its index from 0 (Monday). */
@Composable
private fun WeekRow(cell: @Composable (index: Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // weight(1f) splits the row's width evenly, and aspectRatio(1f) makes each cell square, so
        // the grid's height grows with its width.
        repeat(7) { index ->
            Box(modifier = Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                cell(index)
            }
        }
    }
}

@Composable
private fun DayLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun DayCell(day: Int, isSelected: Boolean, onDaySelected: (Int) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The padding comes before clip and background, so the highlight circle is inset inside its
    // cell. The tap ripple is drawn inside the clipped circle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .padding(SeldaroDesignSystem.spacing.xxs)
            .clip(SeldaroDesignSystem.shapes.circle)
            .background(if (isSelected) colors.primary else Color.Transparent)
            .clickable { onDaySelected(day) },
        contentAlignment = Alignment.Center,
    ) {
        // The selected day uses onPrimary so that its number stays readable on the
        // primary-coloured circle.
        Text(day.toString(), color = if (isSelected) colors.onPrimary else colors.onSurface)
    }
}
