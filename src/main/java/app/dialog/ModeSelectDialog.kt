/*
 * Offers a bottom-sheet list of customer-display modes and saves the chosen one in preferences.
 * buildDialog fills a ModeAdapter with the string resources from modeOptions and registers the
 * dialog as the adapter's DiagnosticsCallback. Tapping a row writes the matching mode code under
 * pref_second_display_mode, activates DeviceInfo if needed, refreshes a second screen that is
 * present, and then calls onDiagnosticsDone, which closes the dialog. The adapter reads the stored
 * mode on every getView to mark the current row.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import app.clientdisplay.ClientDisplayPresentation.DisplayMode
import app.clientdisplay.PresentationHandler
import w0.DeviceInfo

import com.mellelor.pos.R
import com.mellelor.pos.lib.LibApp
import com.mellelor.pos.lib.LibHelper
import com.google.android.material.bottomsheet.BottomSheetDialog

class ModeSelectDialog : BaseDialogSheet(), DiagnosticsCallback {
    private var listView: ListView? = null

    override fun buildDialog(): Dialog {
        // Throws when the fragment is not attached, since the dialog and its views need a context.
        val context =
            context ?: throw NullPointerException("ctx == null")
        val dialog = BottomSheetDialog(context)

        val list = View.inflate(context, R.layout.dialog_modechooser_list, null) as ListView

        val modes: MutableList<Int> =
            modeOptions()

        val adapter = ModeAdapter(context, modes)
        adapter.setDiagnosticsCallback(this)
        list.adapter = adapter
        // Removes the list's dividers.
        list.divider = null

        dialog.setContentView(list)
        listView = list
        dialog.setOnShowListener {
            showFullWidth(dialog, it)
        }

        // Gives the sheet container the app's main background colour instead of its default.
        dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundResource(R.color.main_background_color)

        return dialog
    }

    private fun showFullWidth(
        dialog: BottomSheetDialog,
        dialogInterface: DialogInterface?,
    ) {
        // On tablets the width wraps the content and the height fills the window; phones keep the
        // default layout.
        if (LibHelper.isTablet()) {
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
    }

    /**
     * Row positions follow the display-mode codes (ListOnly 0, Expanded 1, Centered 2, Splash 3,
     * Hidden 4). getView compares those positions with display-mode codes to
     * decide the icon and the current-mode marker.
     */
    private fun modeOptions(): MutableList<Int> {
        return mutableListOf(
            R.string.second_display_mode_receipt_compact,
            R.string.second_display_mode_receipt_expanded,
            R.string.second_display_mode_receipt_centered,
            R.string.second_display_mode_striptest,
            R.string.second_display_mode_disabled,
        )
    }

    /**
     * Called by the adapter after a mode has been saved; the dialog may already be gone, which the
     * null-safe call allows.
     */
    override fun onDiagnosticsDone() {
        dialog?.dismiss()
    }

    /**
     * Adapts the list of string resource ids to rows; items is the same list the dialog built, and
     * each row both shows a mode and saves it when tapped.
     */
    class ModeAdapter(context: Context, private val items: MutableList<Int>) : ArrayAdapter<Int>(context, R.layout.row_modeslist, items) {
        /**
         * Stays null until setDiagnosticsCallback is called; while it is null a tap saves the mode
         * but leaves the dialog open.
         */
        private var dismissListener: DiagnosticsCallback? = null

        fun setDiagnosticsCallback(dismissListener: DiagnosticsCallback?) {
            this.dismissListener = dismissListener
        }

        @SuppressLint("ViewHolder")
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // Reuses convertView when the list supplies one; every branch below resets the icon
            // and drawable, so recycled rows keep no stale state.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_modeslist, parent, false)
            val imageView: View = view.findViewById(R.id.imageView)

            val itemName: Int = items[position]
            val sp = LibApp.getPreferences()
            // When preferences cannot be read the mode is null and no row gets the check mark.
            val mode: Int? = if (sp == null) null else DisplayModeUtil.getDisplayMode(sp)

            // Compares the row position with mode codes; with the codes listed above, rows 1 and 3
            // show the extra icon.
            if (position == DisplayMode.ReceiptMode.ReceiptExpandedMode().code || position == DisplayMode.SplashMode.INSTANCE.code) {
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }

            view.findViewById<TextView>(R.id.text_modename).also {
                it.text = it.context.getString(itemName)
                // Example: a stored mode of 2 puts the check mark on row 2, the centered receipt
                // entry.
                if (mode != null && mode == position) {
                    it.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getVectorDrawable(it.context, R.drawable.ic_check), null)
                } else {
                    it.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            }

            view.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The mode is chosen by string resource id, not by position, so reordering
                        // modeOptions leaves the saved codes right but moves the icon and check
                        // mark.
                        when (itemName) {
                            R.string.second_display_mode_striptest -> {
                                val mode: Int = DisplayMode.SplashMode.INSTANCE.code
                                val sp = LibApp.getPreferences()
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so a later getView already sees the new
                                // mode.
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                            R.string.second_display_mode_disabled -> {
                                val mode: Int = DisplayMode.HiddenMode.INSTANCE.code
                                val sp = LibApp.getPreferences()
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                            R.string.second_display_mode_receipt_expanded -> {
                                val mode: Int = DisplayMode.ReceiptMode.ReceiptExpandedMode().code
                                val sp = LibApp.getPreferences()
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                            R.string.second_display_mode_receipt_centered -> {
                                val mode: Int = DisplayMode.ReceiptMode.ReceiptCenteredMode().code
                                val sp = LibApp.getPreferences()
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                            R.string.second_display_mode_receipt_compact -> {
                                val mode: Int = DisplayMode.ReceiptMode.ReceiptListOnlyMode().code
                                val sp = LibApp.getPreferences()
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                            else -> {
                                val mode: Int = DisplayMode.ReceiptMode.ReceiptCenteredMode().code
                                val sp = LibApp.getPreferences()
                                sp?.edit()?.putInt("pref_second_display_mode", mode)?.apply()
                            }
                        }
                        // Activates the device info state only if it is not active already.
                        if (!DeviceInfo.isActive()) {
                            DeviceInfo.setActive(context, true)
                        }
                        // A customer display already showing follows the new mode at once.
                        if (LibApp.hasSecondScreen()) {
                            LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.VisibilityState.INSTANCE)
                        }
                        // The callback is read when the row is tapped, so one set after the views
                        // were built is still used.
                        val listener: DiagnosticsCallback? = dismissListener
                        listener?.onDiagnosticsDone()
                    }
                },
            )
            return view
        }
    }
}
