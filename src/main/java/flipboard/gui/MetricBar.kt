/*
 * Shows a list of metrics as equal-width cells in one horizontal row, each cell reading the value
 * over the type. All cells are rebuilt whenever setMetrics is called.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * A row of profile metrics ("12 readers"), one cell each; selected cells use the selected color.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var unselectedTextColor = Color.WHITE
    private val selectedTextColor = Color.WHITE

    init {
        orientation = HORIZONTAL
    }

    /**
     * Only affects cells built by later setMetrics calls; existing cells keep their current color.
     */
    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
    }

    fun setMetrics(metrics: List<Metric>, isSelected: (Int) -> Boolean) {
        removeAllViews()
        metrics.forEachIndexed { index, metric ->
            val cell = TextView(context)
            cell.gravity = Gravity.CENTER
            cell.text = "${metric.value}\n${metric.type}"
            // isSelected receives the metric's index in the list, so the caller decides selection
            // by position.
            cell.setTextColor(if (isSelected(index)) selectedTextColor else unselectedTextColor)
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
