package listener

import data.Selection

/** Told when a selection is cleared from a text field or picked for it. */
interface TextViewListener {
    fun onClear(selection: Selection?)
    fun onSelect(selection: Selection?)
}
