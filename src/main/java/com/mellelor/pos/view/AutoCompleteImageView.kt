/*
 * Adds a pick-from-list step to the expandable search field. setItemsList installs a
 * DropDownAdapter whose item clicks go through selectItem into setState, wrapped in a
 * SelectedItemState. The override casts the item into selectedItem, writes its displayName into
 * the field, tells the OnDropDownItemListener, and then hands the state to the base class.
 * selectedItem is the shared state: expand puts its name back into the field, while reset and
 * clearSearch drop it.
 */
package com.mellelor.pos.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import app.model.CashAccount
import app.model.Client
import app.model.Product

class AutoCompleteImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ExpandableSearchView<AutoCompleteTextView>(context, attrs, defStyleAttr) {

    private var selectedItem: CashAccount? = null
    private var itemListener: OnDropDownItemListener? = null

    private fun selectItem(item: Any?) {
        setState(SelectedItemState(item))
    }

    override fun reset() {
        selectedItem = null
        super.reset()
    }

    override fun clearSearch() {
        // onClear fires only when an item was actually held, so clearing when nothing is selected
        // does not notify the listener.
        if (selectedItem != null) {
            selectedItem = null
            itemListener?.onClear()
        }
        super.clearSearch()
    }

    override fun expand() {
        searchTextView.setText(selectedItem?.displayName ?: "")
        // Setting the text can start the auto-complete filtering, so the list is closed right
        // after to keep expanding from opening it.
        searchTextView.dismissDropDown()
        super.expand()
    }

    fun <T : Any> setItemsList(items: List<T>) {
        // In minified mode the list is widened to full width rather than keeping its default
        // width.
        if (minified) {
            searchTextView.dropDownWidth = ViewGroup.LayoutParams.MATCH_PARENT
        }
        val adapter = DropDownAdapter(items, context)
        adapter.setOnItemClickListener {
            selectItem(it)
        }
        searchTextView.setAdapter(adapter)
    }

    fun setOnDropDownItemListener(onItemListener: OnDropDownItemListener) {
        itemListener = onItemListener
    }

    override fun setState(newState: State) {
        if (newState is SelectedItemState) {
            val item = newState.getItem()
            try {
                selectedItem = item as CashAccount
            } catch (e: ClassCastException) {
                if (item is Product) {
                    selectedItem = item as CashAccount
                } else if (item is Client) {
                    selectedItem = item as CashAccount
                }
            }
            // setText fires the text watcher, which calls setState with Filled and starts a
            // debounced search. The super.setState below runs last, so currentState ends as SelectedItemState.
            searchTextView.setText(selectedItem?.displayName ?: "")
            itemListener?.onSelect(item)
            searchTextView.dismissDropDown()
        }
        super.setState(newState)
        Log.d("AutoCompleteImageView", "setState: ${currentState.javaClass.simpleName} view $labelText")
    }

    interface OnDropDownItemListener {
        fun onSelect(item: Any?)
        fun onClear()
    }

    private class SelectedItemState(private val item: Any?): State() {
        fun getItem() = item
    }
}
