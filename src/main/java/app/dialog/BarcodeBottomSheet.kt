/*
 * Shows a diagnostic bottom sheet that takes barcodes from a serial scanner, the camera scanner or
 * HID key input and reports how each one was classified. Each source cleans its raw string in its
 * own way, determineBarcodeType turns the result into a BarcodeState held in stateHolder, and
 * diagnosticObserver hands every state to renderState, which switches the icons and the diagnostic
 * text. The observer is attached in buildDialog and detached in onDismiss, while the serial
 * connection opens in onCreate and closes in onDestroy. Long codes that match no special pattern
 * are sent to MarkingChecker before any result is shown.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import w0.AppSettings
import w0.CacheManager
import app.core.KeyEventHandler
import w0.KeyEventListener
import connection.ConnectionType
import app.marking.BarcodeInputParser
import app.marking.BarcodeListener
import app.marking.MarkingChecker
import app.marking.SerialScanner
import com.mellelor.pos.marking.SerialUsbService
import app.scan.BarcodeStarter
import app.scan.DefaultBarcodeStarter
import app.scan.StateListener

import com.mellelor.pos.R
import com.mellelor.pos.lib.LibApp
import com.mellelor.pos.lib.LibHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class BarcodeBottomSheet : BaseDialogSheet(), BarcodeListener, KeyEventListener, StateListener {
    /**
     * Every classification result that renderState knows how to show; only ValidBarcodeState
     * carries the scanned text, because only that case is checked further.
     */
    sealed class BarcodeState {
        object IdleState : BarcodeState()

        object EmptyBarcodeState : BarcodeState()

        object InvalidBarcodeState : BarcodeState()

        class ValidBarcodeState(val barcode: String) : BarcodeState()

        object TestPatternState : BarcodeState()

        object DemoBarcodeState : BarcodeState()
    }

    /**
     * Starts at IdleState, so the first delivery to the observer hides the diagnostic text.
     */
    private val stateHolder = MutableLiveData<BarcodeState>(BarcodeState.IdleState)
    private val barcodeScanner: BarcodeStarter = DefaultBarcodeStarter()
    private val keyEventHandler = KeyEventHandler()
    private val scanner = SerialScanner()
    /**
     * One bundle for the whole sheet: startBarcodeScan writes into it and renderState passes the
     * same instance to requestMarkCheck.
     */
    private var args: Bundle = Bundle()

    private var imageCam: ImageView? = null
    private var imageCom: ImageView? = null
    private var textDiagnostic: TextView? = null

    /**
     * Returning true consumes every key event once the handler has seen it, so HID scanner
     * keystrokes do not reach the dialog's default key handling.
     */
    private val keyListener =
        DialogInterface.OnKeyListener { _, _, keyEvent ->
            keyEventHandler.processEvent(keyEvent)
            true
        }

    private val diagnosticObserver =
        Observer<BarcodeState> { barcodeState ->
            renderState(barcodeState)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key handler, serial scanner and camera starter are all wired to this sheet before
        // any dialog view exists, so a barcode can arrive before buildDialog runs; renderState's
        // null-safe view access covers that case.
        keyEventHandler.updateNextClientKeyEventReceiver(requireActivity())
        keyEventHandler.setKeyEventListener(this)
        scanner.setBarcodeListener(this)
        scanner.connect(requireActivity(), SerialUsbService::class.java, null)
        barcodeScanner.setListener(this)
    }

    override fun onDestroy() {
        scanner.disconnect(requireActivity())
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // observeForever is not tied to a lifecycle, so without this removal the observer would
        // keep a reference to the sheet and its views after it closes.
        stateHolder.removeObserver(diagnosticObserver)
    }

    @SuppressLint("InflateParams")
    override fun buildDialog(): Dialog {
        val v = layoutInflater.inflate(R.layout.dialog_barcode, null)
        val imageSettings = v.findViewById<ImageView>(R.id.image_component_settings)
        // The settings icon appears only when the printer's connection type is something other
        // than NONE.
        imageSettings.visibility =
            if (CacheManager.getPrinter().connection.type != ConnectionType.NONE) View.VISIBLE else View.GONE
        imageSettings.setOnClickListener { openSettings(it) }

        val layoutCam = v.findViewById<LinearLayout>(R.id.layout_camera)
        // The camera entry is hidden on devices without a camera, so startBarcodeScan cannot be
        // reached there.
        layoutCam.visibility = if (LibHelper.hasCamera()) View.VISIBLE else View.GONE
        layoutCam.setOnClickListener { startBarcodeScan(it) }

        imageCam = v.findViewById(R.id.image_camera)
        imageCom = v.findViewById(R.id.image_component)

        textDiagnostic = v.findViewById(R.id.text_diagnostic)

        stateHolder.observeForever(diagnosticObserver)

        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(v)
        dialog.setOnKeyListener(keyListener)
        dialog.setOnShowListener {
            showFullWidth(dialog, it)
        }

        // Gets the behavior of the sheet's container view.
        val behavior = BottomSheetBehavior.from(v.parent as View)

        // Gets the height of the screen programmatically.
        val height: Int = LibApp.getAppResources().displayMetrics.heightPixels
        // A peek height equal to the full screen height makes the sheet open at its full height
        // instead of half-collapsed.
        behavior.setPeekHeight(height)

        // Clears the sheet container's default background so the layout's own background shows.
        dialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)

        return dialog
    }

    private fun openSettings(v: View) {
        AppSettings.openComponentSettings(requireContext())
    }

    private fun startBarcodeScan(v: View) {
        args.putString("arg_barcode_key", "arg_barcode")
        barcodeScanner.start(requireActivity(), args)
    }

    private fun showFullWidth(dialog: BottomSheetDialog, dialogInterface: DialogInterface?) {
        // Only tablets are resized; on phones the sheet keeps its default width.
        if (LibHelper.isTablet()) {
            dialog.window?.setLayout(dialogWidth(dialog), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun determineBarcodeType(barcode: String) {
        Log.d("BottomSheetBarcodeDiagn", "determineBarcodeType: $barcode")
        // setValue delivers Idle at once, hiding the previous message, while the postValue below
        // delivers the new state on a later main-thread pass; setValue must be called on the main
        // thread.
        stateHolder.setValue(BarcodeState.IdleState)

        val barcodeState =
            when {
                // The two exact-match patterns are checked first, so they win over the length rule
                // even though the second one is longer than 12 characters.
                barcode == "ABC-abc-1234" -> BarcodeState.TestPatternState
                barcode == "010460780959133121e/Fw:xeo47NK2\u001d91F010\u001d92Afwuf6d3c9oszbRy/Vb+hRUl1wokz/8UOthdpBYw9A0=" -> {
                    BarcodeState.DemoBarcodeState
                }

                // Example: a 13-character code becomes ValidBarcodeState, a 12-character code
                // becomes InvalidBarcodeState and an empty string becomes EmptyBarcodeState.
                barcode.length > 12 -> BarcodeState.ValidBarcodeState(barcode)
                barcode.isEmpty() -> BarcodeState.EmptyBarcodeState
                else -> BarcodeState.InvalidBarcodeState
            }
        stateHolder.postValue(barcodeState)
    }

    private fun renderState(barcodeState: BarcodeState) {
        Log.d("BottomSheetBarcodeDiagn", "event: $barcodeState")
        when (barcodeState) {
            // The test pattern lights the camera icon and the demo code lights the component icon;
            // neither case changes the diagnostic text.
            BarcodeState.TestPatternState -> imageCam?.visibility = View.VISIBLE

            BarcodeState.DemoBarcodeState -> imageCom?.visibility = View.VISIBLE

            is BarcodeState.ValidBarcodeState -> {
                // When marking is unavailable, the posted InvalidBarcodeState comes back through
                // the observer and shows the bad-string message.
                if (!MarkingChecker.isMarkingAvailable()) {
                    stateHolder.postValue(BarcodeState.InvalidBarcodeState)
                } else {
                    MarkingChecker.requestMarkCheck(barcodeState.barcode, 0, "", args, "BottomSheetBarcodeDiagn") { result ->
                        val mbi = result.args
                        // The callback result chooses between lighting the component icon and
                        // showing MarkingChecker's message text.
                        if (MarkingChecker.hasNotVerificationMessage(mbi)) {
                            imageCom?.visibility = View.VISIBLE
                        } else {
                            textDiagnostic?.visibility = View.VISIBLE
                            textDiagnostic?.text = MarkingChecker.getDialogMessage(mbi)
                        }
                    }
                }
            }

            BarcodeState.EmptyBarcodeState -> {
                textDiagnostic?.visibility = View.VISIBLE
                textDiagnostic?.text = getString(R.string.scanner_not_received_anything)
            }

            BarcodeState.InvalidBarcodeState -> {
                textDiagnostic?.visibility = View.VISIBLE
                textDiagnostic?.text = getString(R.string.scanner_bad_string_found)
            }

            BarcodeState.IdleState -> {
                textDiagnostic?.visibility = View.GONE
                textDiagnostic?.text = ""
            }
        }
    }

    override fun onBarcode(barcode: String) {
        Log.d("BottomSheetBarcodeDiagn", "onSerialBarcodeReceived: $barcode")
        // Serial, camera and HID input each use their own cleanup before sharing the same
        // classification.
        determineBarcodeType(BarcodeInputParser.INSTANCE.trimSerialControlChars(barcode))
    }

    override fun onCameraBarcode(barcode: String) {
        Log.d("BottomSheetBarcodeDiagn", "onCameraBarcodeReceived: $barcode")
        determineBarcodeType(BarcodeInputParser.INSTANCE.trimControlChars(barcode))
    }

    override fun onHidBarcode(inputString: String) {
        Log.d("BottomSheetBarcodeDiagn", "onHIDBarcodeScanned: $inputString")
        determineBarcodeType(BarcodeInputParser.INSTANCE.parseHidInput(inputString))
    }
}
