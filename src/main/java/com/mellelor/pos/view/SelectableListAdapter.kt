/*
 * Shows an array of strings as a multi-select list. Tapping a row toggles its position in a set,
 * selected rows are drawn bold, and rows whose text is not in the available set are disabled.
 * Every string starts out available, and getSelectedPositions returns the live set itself rather
 * than a snapshot.
 */
package com.mellelor.pos.view

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.mellelor.pos.R

class SelectableListAdapter(private val context: Context, private val items: Array<String>) : BaseAdapter() {

    private val selectedPositions: MutableSet<Int> = HashSet()
    private var availableItems: Set<String> = setOf(*items)

    fun getSelectedPositions() = selectedPositions

    /**
     * Takes effect the next time rows are drawn, because no refresh is requested here.
     */
    fun setAvailableItems(availableItems: Set<String>) {
        this.availableItems = availableItems.toSet()
    }

    fun setSelectedPositions(positions: Set<Int>) {
        selectedPositions.clear()
        selectedPositions.addAll(positions)
        notifyDataSetChanged()
    }

    /**
     * Selection is keyed by position, so it follows the array order, not the strings.
     */
    private fun toggleSelection(position: Int, view: View) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position) // Unselect
        } else {
            selectedPositions.add(position) // Select
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = LayoutInflater.from(context).inflate(R.layout.simple_list_item_noundeline, parent, false) as TextView

        textView.text = items[position]
        if (selectedPositions.contains(position)) {
            textView.setTypeface(textView.typeface, Typeface.BOLD)
        } else {
            textView.setTypeface(textView.typeface, Typeface.NORMAL)
        }
        textView.isEnabled = availableItems.contains(items[position])
        textView.setOnClickListener { view ->
            toggleSelection(position, view)
        }
        return textView
    }

}
