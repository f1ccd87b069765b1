/*
 * A Compose number input: a text field between minus and plus buttons, with an optional unit
 * label. The field's text lives in local state, is reset from value whenever value changes, and
 * reaches the caller only through onCommit after clamping to min and max. The buttons step from
 * whatever number the field currently shows. Typed edits commit on focus loss or the Done key, and
 * an edited flag limits that path to text the user actually typed.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import se.bellelin.bredoren.mqtt.formatSenMLNumber

@Composable
fun NumberStepper(
    value: Float,
    step: Float,
    min: Float?,
    max: Float?,
    unit: String? = null,
    fieldWidth: Dp = 110.dp,
    onCommit: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = remember { mutableStateOf(formatSenMLNumber(value.toDouble())) }
    // Keyed on value, so a new value from the caller overwrites the displayed text, including any
    // uncommitted typing.
    LaunchedEffect(value) { text.value = formatSenMLNumber(value.toDouble()) }
    // Set by each keystroke and cleared when typed text is committed, so losing focus without
    // typing commits nothing.
    val isEdited = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // Clamps only against the bounds that are non-null, e.g. 12.5 with max 10 becomes 10.
    fun commit(newValue: Float) {
        var next = newValue
        if (min != null) next = next.coerceAtLeast(min)
        if (max != null) next = next.coerceAtMost(max)
        // Writes the clamped text here because LaunchedEffect won't rerun if the caller keeps the
        // same value, and the field would otherwise keep showing the out-of-range input.
        text.value = formatSenMLNumber(next.toDouble())
        onCommit(next)
    }

    // Commits only text the user has typed; unparsable input falls back to the current value.
    fun commitTypedText() {
        if (!isEdited.value) return
        // Cleared before committing, so Done followed by the focus loss from clearFocus commits
        // once, not twice.
        isEdited.value = false
        val parsed = text.value.toFloatOrNull()
        if (parsed != null) {
            commit(parsed)
        } else {
            // Restores the last known value without calling onCommit.
            text.value = formatSenMLNumber(value.toDouble())
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Steps from the field's text so a typed but uncommitted number counts, e.g. text 3.5 with
        // step 0.5 commits 3.0 before clamping.
        StepButton("−") { commit((text.value.toFloatOrNull() ?: value) - step) }
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
                isEdited.value = true
            },
            modifier = Modifier
                .width(fieldWidth)
                .onFocusChanged { state ->
                    if (!state.isFocused) commitTypedText()
                },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    commitTypedText()
                    focusManager.clearFocus()
                },
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
            ),
        )
        StepButton("+") { commit((text.value.toFloatOrNull() ?: value) + step) }
        if (unit != null) {
            Text(unit, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // A percentage of 50 rounds each corner by half the smaller side, giving a pill shape.
    val shape = RoundedCornerShape(50)
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width = 40.dp, height = 36.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}
