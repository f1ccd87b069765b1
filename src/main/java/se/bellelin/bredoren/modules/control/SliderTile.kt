/*
 * Converts a step size into Slider's count of intermediate stops, and draws a label line showing
 * the value and unit above a Material slider that forwards its callbacks.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt

/**
 * Slider counts only the stops between the ends, hence minus one: min 0, max 100, step 10 gives 10
 * intervals and 9 steps. A step larger than the range gives -1, which is clamped to 0. A null or
 * non-positive step also gives 0, a continuous slider.
 */
fun sliderSteps(min: Float, max: Float, step: Float?): Int =
    if (step != null && step > 0f)
        ((max - min) / step).roundToInt().minus(1).coerceAtLeast(0)
    else
        0

@Composable
fun SliderTile(
    label: String,
    value: Float,
    unit: String? = null,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The value is shown with one decimal, for example "Level: 42.0 %". The unit and its
        // leading space appear only when unit is non-null.
        Text(
            text = "${label}: ${"%.1f".format(value)}${unit?.let { " $it" } ?: ""}",
            style = MaterialTheme.typography.bodyLarge,
        )
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
        )
    }
}
