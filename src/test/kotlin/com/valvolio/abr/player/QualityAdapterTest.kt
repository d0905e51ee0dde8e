/*
 * Checks how QualityAdapter styles and reports its rows. It lays out a bare RecyclerView at
 * 400×800 so rows exist without an activity, then compares the row whose id matches the selected
 * id with the Auto row and clicks one.
 */
package com.valvolio.abr.player

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QualityAdapterTest {

    @Test
    fun selectedRowIsHighlightedAndClickReportsItsOption() {
        val context = RuntimeEnvironment.getApplication()
        // This id is passed as the selected id below, so this row gets the selected styling.
        val p720 = QualityOption("v_0_0", "720p", "1280×720", false, 0, 0, 720, 2_000_000)
        var picked: QualityOption? = null
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = QualityAdapter(listOf(QualityOption.AUTO, p720), p720.id) { picked = it }
        // Without an explicit measure and layout, LinearLayoutManager creates no children and
        // getChildAt returns null.
        list.measure(
            MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
        )
        list.layout(0, 0, 400, 800)

        val auto = list.getChildAt(0)
        val selected = list.getChildAt(1)
        assertEquals("720p", selected.findViewById<TextView>(R.id.quality_name).text)
        // A selected row gets accent_red text, the sheet_item_selected background and a visible
        // check. Any other row keeps text_primary and a hidden check.
        assertEquals(ContextCompat.getColor(context, R.color.accent_red),
            selected.findViewById<TextView>(R.id.quality_name).currentTextColor)
        assertEquals(ContextCompat.getColor(context, R.color.sheet_item_selected),
            (selected.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, selected.findViewById<ImageView>(R.id.quality_check).visibility)
        assertEquals(ContextCompat.getColor(context, R.color.text_primary),
            auto.findViewById<TextView>(R.id.quality_name).currentTextColor)
        assertEquals(View.GONE, auto.findViewById<ImageView>(R.id.quality_check).visibility)

        // The click callback receives the row's own option, here AUTO.
        auto.performClick()
        assertEquals(QualityOption.AUTO, picked)
    }
}
