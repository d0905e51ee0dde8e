/*
 * Recycler adapter that lists quality options and forwards taps to the onPick callback. It marks
 * the option whose id equals the selected id with a check mark, accent text colour and a selected
 * background. Callers replace the whole list and the selection together through update.
 */
package com.valvolio.abr.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class QualityAdapter(
    private var options: List<QualityOption>,
    private var selectedId: String,
    private val onPick: (QualityOption) -> Unit,
) : RecyclerView.Adapter<QualityAdapter.VH>() {

    fun update(options: List<QualityOption>, selectedId: String) {
        this.options = options
        this.selectedId = selectedId
        // The whole list is rebound because both the items and the selected one may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_quality_option, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(options[position], options[position].id == selectedId, onPick)
    }

    override fun getItemCount(): Int = options.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.quality_name)
        private val meta = itemView.findViewById<TextView>(R.id.quality_meta)
        private val check = itemView.findViewById<ImageView>(R.id.quality_check)

        fun bind(opt: QualityOption, selected: Boolean, onPick: (QualityOption) -> Unit) {
            name.text = opt.label
            meta.text = opt.meta
            // Every styling property is set on both branches because holders are reused, and
            // leaving one unset would carry a previous row's selected look onto another option.
            check.visibility = if (selected) View.VISIBLE else View.GONE
            if (selected) {
                name.setTextColor(ContextCompat.getColor(itemView.context, R.color.accent_red))
            } else {
                name.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_primary))
            }
            itemView.setBackgroundColor(
                if (selected) ContextCompat.getColor(itemView.context, R.color.sheet_item_selected)
                else Color.TRANSPARENT
            )
            // The listener captures the option bound now, so a recycled holder reports its current
            // item.
            itemView.setOnClickListener { onPick(opt) }
        }
    }
}
