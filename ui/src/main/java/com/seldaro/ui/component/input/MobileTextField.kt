/*
 * A phone number input with a country code picker in front of it. MobileTextField lays out the
 * picker and the field, while the caller supplies the number text and the error flag.
 * CountryCodePicker keeps the chosen country in its own remembered state and reports only changes.
 * The code is not part of the field's value, so the caller must join the two if it needs a full
 * number.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.seldaro.ui.theme.SeldaroDesignSystem

/** A country a phone number can belong to, with its dialling code such as "+1". */
data class Country(val name: String, val countryPhoneCode: String)

/**
 * The picker offers only these five entries, and the first one is its starting selection, so
 * reordering the list changes the default.
 */
private val countries = listOf(
    Country("United States", "+1"),
    Country("United Kingdom", "+44"),
    Country("Germany", "+49"),
    Country("France", "+33"),
    Country("India", "+91"),
)

/**
 * A phone number field with a country code picker in front of it. The picker starts on the first
 * country (+1); [errorState] marks the field as wrong while it is true.
 */
@Composable
fun MobileTextField(
    value: String,
    placeholder: String,
    testTag: String,
    label: String,
    visualTransformation: VisualTransformation,
    errorState: MutableState<Boolean>,
    onValueChange: (TextFieldValue) -> Unit,
    onCountrySelected: (Country) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // No parameter drives the picker's selection, so onCountrySelected fires only when the
        // user picks a country and never for the initial +1. The caller must assume +1 until it is
        // told otherwise.
        CountryCodePicker(onCountrySelected)
        Spacer(Modifier.width(SeldaroDesignSystem.spacing.sm))
        // Each edit is wrapped in a fresh TextFieldValue, so the caller gets only the text,
        // without the field's cursor or selection. Reading errorState.value here makes the field
        // recompose when the flag changes.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(TextFieldValue(it)) },
            modifier = Modifier.weight(1f).testTag(testTag),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            visualTransformation = visualTransformation,
            isError = errorState.value,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = SeldaroDesignSystem.shapes.medium,
        )
    }
}

@Composable
private fun CountryCodePicker(onCountrySelected: (Country) -> Unit) {
    // remember keeps the choice across recompositions but loses it when the picker leaves
    // composition, and nothing outside can set or reset it.
    var selected by remember { mutableStateOf(countries.first()) }
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            Text(selected.countryPhoneCode)
        }
        // Picking an item closes the menu before the choice is reported. Dismissing the menu by
        // tapping outside closes it without any callback.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            countries.forEach { country ->
                DropdownMenuItem(
                    text = { Text("${country.name} ${country.countryPhoneCode}") },
                    onClick = {
                        selected = country
                        expanded = false
                        onCountrySelected(country)
                    },
                )
            }
        }
    }
}
