/*
 * Wraps a fiscal printer driver (IFptr) in static, callback-based operations: receipts, shifts,
 * reports, cash deposits and withdrawals, device settings, and JSON queries. Each public async
 * method fetches the one shared driver through getDriver and starts an AsyncTask. That task reads
 * the saved connection settings on the main thread, runs a private worker in the background, and
 * reports the result through a callback. Every worker first applies the settings and opens the
 * driver only if it is not already open. Receipt printing runs in a fixed order: operator login,
 * marking code validation, open receipt, register positions (splitting any that fail), register
 * payments, close and check. Shared state is the static driver plus SharedPreferences values for
 * the settings string, default tax system, allowed tax system set and two flags.
 */
package app.atol;

import app.gs1.Gs1Encoder;
import types.ItemKind;
import k0.Logger2;
import app.model.Client;
import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.Payment;
import app.model.Product;
import app.model.TaxAmount;
import w0.NumberUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;
import ru.atol.drivers10.fptr.settings.SettingsActivity;

/**
 * Every field and method here is static, so callers use the class only through its public static
 * methods and the nested task and callback types.
 */
@SuppressWarnings("all")
public abstract class AtolUtils {

	/**
	 * SharedPreferences key for the driver connection settings string. It is written by
	 * saveSettings and read by getSavedSettings, which every task consults before touching the
	 * device.
	 */
	private static final String PREF_ATOL_SETTINGS = "com.mellelor.pos.atol.AtolUtils.PREF_ATOL_SETTINGS";
	/**
	 * Key for the default tax system flag. saveSno removes the key for zero instead of storing it,
	 * so getSavedSno then falls back to 0.
	 */
	private static final String	PREF_ATOL_SNO = "com.mellelor.pos.atol.AtolUtils.PREF_ATOL_SNO";
	/**
	 * Key for the string set of tax system codes built in getSnoSet. Once the key exists, even
	 * holding an empty set, getSnoSet stops querying the device.
	 */
	private static final String	PREF_ATOL_SNO_SET = "com.mellelor.pos.atol.AtolUtils.PREF_ATOL_SNO_SET";
	/**
	 * Read and written only by isPrinterNeverPrint and setPrinterNeverPrint in this class.
	 */
	private static final String PREF_PRINTER_NEVER_PRINT = "pref_printer_never_print";
	private static final String PREF_ATOL_TEST_MODE = "com.mellelor.pos.atol.AtolUtils.PREF_ATOL_TEST_MODE";

	/**
	 * Intent extra key shared by createSettingsIntent, which sends the current settings string,
	 * and setSettingsFromIntent, which reads the edited string back.
	 */
	public static final String EXTRA_DEVICE_SETTINGS = "DEVICE_SETTINGS";

	/**
	 * Single driver instance shared by every task. getDriver creates it lazily and nothing
	 * replaces it, so all device work goes through the same connection and parameter state.
	 */
	private static IFptr driver;

	/**
	 * Result of operations that only succeed or fail. Depending on the task, onError receives
	 * either the driver's current error code or the worker's own return value.
	 */
	public interface OperationCallback {
		void onSuccess();
		void onError(int error, String errorDescription);
	}

	/**
	 * Delivers the DeviceInfo built by readDeviceInfo, or the driver's error when that method
	 * returned null.
	 */
	public interface QueryDataCallback {
		void onDataReceived(DeviceInfo data);
		void onError(int error, String errorDescription);
	}

	/**
	 * Delivers the device's JSON reply read by ProcessJsonTask after a successful request.
	 */
	public interface JsonCallback {
		void onJsonReceived(JSONObject json);
		void onError(int error, String errorDescription);
	}

	/**
	 * Delivers the values gathered by readDeviceSettings, or the driver's error when it returned
	 * null.
	 */
	public interface SettingsCallback {
		void onSettingsRead(DeviceSettings settings);
		void onError(int error, String errorDescription);
	}

	/**
	 * Sends one JSON request: the serialized object goes into parameter 65645, and ProcessJsonTask
	 * later reads the reply from that same parameter. If applying settings or opening the driver
	 * fails, the driver's error code is returned before anything is sent.
	 */
	private static int processJson(IFptr driver, JSONObject json, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65645, json.toString());
		return driver.processJson();
	}

	/**
	 * Runs report() with report type value 2 after the usual open-if-needed step. printXReport and
	 * printReport use the same call with the values 1 and 0.
	 */
	private static int printLastDocument(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65546, 2);
		return driver.report();
	}

	/**
	 * Reads each device setting by writing its number into 65650 and, on success, taking the value
	 * from 65651. A failed read does not abort: that field falls back to an empty string, 0 or
	 * false, so a non-null result can mix real and default values. Only a failure to apply
	 * settings or open the driver yields null, which ReadDeviceSettingsTask reports as an error.
	 */
	private static DeviceSettings readDeviceSettings(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return null;
			if (driver.open() != 0) return null;
		}
		driver.setParam(65650, 273);
		String ofdAddress;
		if (driver.readDeviceSetting() == 0) {
			ofdAddress = driver.getParamString(65651);
		} else {
			ofdAddress = "";
		}
		driver.setParam(65650, 274);
		int ofdPort = driver.readDeviceSetting() == 0 ? (int) driver.getParamInt(65651) : 0;
		driver.setParam(65650, 1000);
		String ismAddress = driver.readDeviceSetting() == 0 ? driver.getParamString(65651) : "";
		driver.setParam(65650, 1001);
		int ismPort = driver.readDeviceSetting() == 0 ? (int) driver.getParamInt(65651) : 0;
		driver.setParam(65650, 275);
		String ofdDns = driver.readDeviceSetting() == 0 ? driver.getParamString(65651) : "";
		driver.setParam(65650, 276);
		int ofdChannel = driver.readDeviceSetting() == 0 ? (int) driver.getParamInt(65651) : 0;
		driver.setParam(65650, 4);
		// Both booleans are true only when the read succeeds and the stored value is exactly 1.
		boolean printReceipt = driver.readDeviceSetting() == 0 && driver.getParamInt(65651) == 1L;
		driver.setParam(65650, 56);
		boolean printShiftReport = driver.readDeviceSetting() == 0 ? driver.getParamInt(65651) == 1L : false;
		driver.setParam(65650, 50);
		int defaultTaxSystem = driver.readDeviceSetting() == 0 ? (int) driver.getParamInt(65651) : 0;
		// fnQueryData with value 9 supplies the bitmask read from 1062, which getSnoSet later
		// splits bit by bit into tax system codes.
		driver.setParam(65622, 9);
		int fnTaxSystems;
		if (driver.fnQueryData() == 0) {
			fnTaxSystems = (int) driver.getParamInt(1062);
		} else {
			fnTaxSystems = 0;
		}
		driver.setParam(65622, 11);
		driver.setParam(65622, 7);
		// The version read here from 65629 after query 7 is the same value the receipt and
		// position code compares against 120.
		int ffdVersion = driver.fnQueryData() == 0 ? (int) driver.getParamInt(65629) : 0;
		return new DeviceSettings(ofdAddress, ofdPort, ismAddress, ismPort, ofdDns, ofdChannel, printReceipt, printShiftReport, defaultTaxSystem, fnTaxSystems, ffdVersion);
	}

	/**
	 * Writes the fields in a fixed order and stops at the first write that fails, returning its
	 * error code; settings written before that point stay on the device. The named setting written
	 * just before the end has its result ignored. The default tax system is saved locally through
	 * saveSno only after every checked write succeeds, so the local copy follows the device.
	 */
	private static int writeDeviceSettings(IFptr driver, String settings, DeviceSettings deviceSettings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65650, 273);
		driver.setParam(65651, deviceSettings.getOfdAddress());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 274);
		driver.setParam(65651, deviceSettings.getOfdPort());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 1000);
		driver.setParam(65651, deviceSettings.getIsmAddress());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 1001);
		driver.setParam(65651, deviceSettings.getIsmPort());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 275);
		driver.setParam(65651, deviceSettings.getOfdDns());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 276);
		driver.setParam(65651, deviceSettings.getOfdChannel());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 4);
		// Booleans are written as 1 or 0, the same encoding readDeviceSettings compares against 1.
		driver.setParam(65651, deviceSettings.isPrintReceipt() ? 1L : 0L);
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 56);
		driver.setParam(65651, deviceSettings.isPrintShiftReport() ? 1L : 0L);
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, 50);
		driver.setParam(65651, deviceSettings.getDefaultTaxSystem());
		if (driver.writeDeviceSetting() != 0) return driver.errorCode();
		driver.setParam(65650, "ValidateMarksWithFnmOnly");
		driver.setParam(65651, false);
		driver.writeDeviceSetting();
		saveSno(deviceSettings.getDefaultTaxSystem());
		return 0;
	}

	/**
	 * Starts validation of one marking code and polls every 100 ms until the driver reports ready
	 * or the status call fails. The same driver object is returned, and callers read the outcome
	 * from its parameters 65886, 65849 and 65887. An interrupt restores the thread's interrupted
	 * flag and ends the loop early, leaving the ready flag false.
	 */
	private static IFptr waitMarkingCodeValidation(IFptr driver, String code, int checkStatus) {
		Log.v("FFD", "Start Check MARKING CODE >> ");
		Log.v("FFD", "check status >> " + checkStatus);
		driver.setParam(65826, 256);
		driver.setParam(65760, code);
		driver.setParam(65846, checkStatus);
		driver.setParam(65845, true);
		boolean ready = false;
		driver.setParam(65852, 0);
		driver.beginMarkingCodeValidation();
		// polls the driver until the validation is complete or the status query fails
		while (!ready)
		{
			if (driver.getMarkingCodeValidationStatus() != 0) break;
			// Only 65850 decides whether polling continues; the values logged after it are read
			// for logging alone.
			ready = driver.getParamBool(65850);
			Log.v("FFD", "END validation ready >> " + ready);
			Log.v("FFD", "END validation result >> " + driver.getParamInt(65886));
			Log.v("FFD", "END validation isRequestSent >> " + driver.getParamBool(65878));
			Log.v("FFD", "END validation error >> " + driver.getParamInt(65849));
			Log.v("FFD", "END validation errorDescription >> " + driver.getParamString(65887));
			Log.v("FFD", "END validation info >> " + driver.getParamInt(2109));
			Log.v("FFD", "END validation processingResult >> " + driver.getParamInt(2005));
			Log.v("FFD", "END validation processingCode >> " + driver.getParamInt(2105));
			if (!ready) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return driver;
	}

	/**
	 * Prints a return receipt using receipt type 2 and check status 3. Returns 0 on success,
	 * otherwise a driver error code or -1. For certain openReceipt errors it cancels the open
	 * receipt or prints a report, then calls itself again, which repeats the login and validation
	 * steps.
	 */
	private static int printReturnReceipt(IFptr driver, String settings, Document receipt, List payments, boolean electronically) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}

		// The operator name is formatted through NumberUtils.formatOperatorName and the tax id is
		// trimmed. If login fails, the error is reset and login is tried once more with the name
		// set again.
		driver.setParam(1021, NumberUtils.formatOperatorName(LibHelper.getName()));
		driver.setParam(1203, LibHelper.getInn().trim());
		if (driver.operatorLogin() != 0) {
			driver.resetError();
			driver.setParam(1021, NumberUtils.formatOperatorName(LibHelper.getName()));
			if (driver.operatorLogin() != 0) return driver.errorCode();
		}
		// Query 7 puts the format version in 65629. Marking codes are validated up front only when
		// it is 120 or more; otherwise registerPosition attaches them in the older form.
		driver.setParam(65622, 7);
		driver.fnQueryData();
		long ffdVersion = driver.getParamInt(65629);
		// Maps each marking code to its validation result so registerPositions can pass it back
		// with the position. If a code appears twice, the map keeps the last result.
		HashMap<String, Long> validationRes = new HashMap<>();
		if (ffdVersion >= 120) {
			driver.clearMarkingCodeValidationResult();
			for (DocumentItem item : receipt.getItems()) {
				// Child items, those with a parent id, are skipped here and in registerPositions,
				// so only top-level items are validated and registered.
				if (!TextUtils.isEmpty(item.getParentId())) continue;
				String markingCode = item.getMarkingCode();
				if (TextUtils.isEmpty(markingCode)) continue;

				driver = waitMarkingCodeValidation(driver, markingCode, 3);
				// The result and error come from the driver parameters left by the finished poll.
				long validationError = driver.getParamInt(65886);
				Log.v("FFD", "END validation result >> " + validationError);
				long errorCode = driver.getParamInt(65849);
				Log.v("FFD", "END validation error >> " + errorCode);
				Log.v("FFD", "END validation errorDescription >> " + driver.getParamString(65887));

				// A result of 0 cancels the validation, clears its stored results and ends the
				// print before any receipt is opened. Any other value accepts the code and moves
				// on to the next item.
				if(validationError == 0){
					driver.cancelMarkingCodeValidation();
					driver.clearMarkingCodeValidationResult();
					return errorCode != 0 ? (int) errorCode : -1; // a rejected code with no error code must not read as success
				}else{
					driver.acceptMarkingCode();
				}
				validationRes.put(markingCode, validationError);
			}
		}
		// The first email is preferred and the first phone is used only when no email is present.
		// No contact is sent when the document target is not a Client.
		String emailPhone = "";
		Client2 customer = receipt.getTarget();
		if (customer instanceof Client) {
			Client client = (Client) customer;
			emailPhone = client.getEmail(0);
			if (TextUtils.isEmpty(emailPhone)) {
				emailPhone = client.getPhone(0);
			}
		}
		if (!TextUtils.isEmpty(emailPhone)) {
			driver.setParam(1008, emailPhone);
		}
		// The saved default tax system is the fallback. The product tax system of the first
		// non-null top-level item replaces it when that code is non-empty and known. Example: a
		// saved 0 and a first item with code "02" give flag 1, which is sent. A result of 0 sends
		// no tax system at all.
		int tax = getSavedSno();
		for (DocumentItem item : receipt.getItems()) {
			if (item == null || !TextUtils.isEmpty(item.getParentId())) continue;
			// Because of the break, only the first qualifying item is examined; an empty or
			// unknown code keeps the fallback.
			tax = taxSystemToFlag(item.getProduct().getTaxSystem(), tax);
			break;
		}
		if (tax != 0) {
			driver.setParam(1055, tax);
		}
		// Receipt type 2 is used here and type 1 in printSaleReceipt. The electronically flag is
		// the negation of the caller's isFiscal, set in PrintReceiptTask.
		driver.setParam(65545, 2);
		driver.setParam(65572, electronically);
		if (driver.openReceipt() != 0) {
			int error = driver.errorCode();

			// Errors 12, 67, 69 and 82 cancel the open receipt and start over. Error 68 runs
			// printReport for the current operator and starts over. Any other code is returned
			// unchanged. Each restart is a full recursive call of this method.
			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						return printReturnReceipt(driver, settings, receipt, payments, electronically);
					}
					return driver.errorCode();

				case 68:
					int rc = printReport(driver, settings, LibHelper.getName());
					if (rc == 0) return printReturnReceipt(driver, settings, receipt, payments, electronically);
					return driver.errorCode();

				default:
					return error;
			}
		}

		// Positions use check status 3, matching the value used during validation above.
		if (registerPositions(driver, receipt.getItems(), validationRes, 3) != 0) {
			return driver.errorCode();
		}
		// Payments passed by the caller take priority. With null or an empty list, payments are
		// built from the document through Payment.createPayments, the same source printSaleReceipt
		// always uses.
		if (payments != null && !payments.isEmpty()) {
			if (registerPayments(driver, payments) != 0) {
				return driver.errorCode();
			}
		} else {
			if (registerPaymentsFromJson(driver, Payment.createPayments(receipt, true)) != 0) {
				return driver.errorCode();
			}
		}
		// Parameter 65564 is set to 0 before closing; registerPayments uses the same parameter,
		// set to 1 or 0, to choose the payment kind.
		driver.setParam(65564, 0);
		if (driver.closeReceipt() != 0) return driver.errorCode();
		
		// After closing, a failed closed-state check returns 0. A document reported as not closed
		// (65644 false) is cancelled and printed again from the start. Otherwise, 65709 false
		// triggers continuePrint before returning 0.
		if (driver.checkDocumentClosed() != 0) {
			return 0;
		}
		
		if (!driver.getParamBool(65644)) {
			if (driver.cancelReceipt() == 0) return printReturnReceipt(driver, settings, receipt, payments, electronically);
			return driver.errorCode();
		}
		
		if (!driver.getParamBool(65709)) {
			driver.continuePrint();
		}

		return 0;
	}

	/**
	 * Sale counterpart of printReturnReceipt, using receipt type 1 and check status 1. Payments
	 * always come from the document. It follows the same order and the same recovery cases for
	 * openReceipt errors.
	 */
	private static int printSaleReceipt(IFptr driver, String settings, Document receipt, boolean electronically) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}

		driver.setParam(1021, NumberUtils.formatOperatorName(LibHelper.getName()));
		driver.setParam(1203, LibHelper.getInn().trim());
		if (driver.operatorLogin() != 0) {
			driver.resetError();
			driver.setParam(1021, NumberUtils.formatOperatorName(LibHelper.getName()));
			if (driver.operatorLogin() != 0) return driver.errorCode();
		}

		driver.setParam(65622, 7);
		driver.fnQueryData();
		long ffdVersion = driver.getParamInt(65629);
		HashMap<String, Long> validationRes = new HashMap<>();
		if (ffdVersion >= 120) {
			driver.clearMarkingCodeValidationResult();
			for (DocumentItem item : receipt.getItems()) {
				if (!TextUtils.isEmpty(item.getParentId())) continue;
				String markingCode = item.getMarkingCode();
				if (TextUtils.isEmpty(markingCode)) continue;

				// Status 1 is used here and again in registerPositions; for a sale both values are
				// 1.
				driver = waitMarkingCodeValidation(driver, markingCode, 1);
				long validationError = driver.getParamInt(65886);
				Log.v("FFD", "END validation result >> " + validationError);
				long errorCode = driver.getParamInt(65849);
				Log.v("FFD", "END validation error >> " + errorCode);
				Log.v("FFD", "END validation errorDescription >> " + driver.getParamString(65887));

				if (validationError == 0)
				{
					driver.cancelMarkingCodeValidation();
					driver.clearMarkingCodeValidationResult();
					return errorCode != 0 ? (int) errorCode : -1; // a rejected code with no error code must not read as success
				}else{
					driver.acceptMarkingCode();
				}
				validationRes.put(markingCode, validationError);
			}
		}
		String emailPhone = "";
		// Sale and return receipts take the contact from the document's customer.
		Client2 customer = receipt.getTarget();
		if (customer instanceof Client) {
			Client client = (Client) customer;
			emailPhone = client.getEmail(0);
			if (TextUtils.isEmpty(emailPhone)) {
				emailPhone = client.getPhone(0);
			}
		}
		Log.v("FFD", "Customer emailPhone >> " + emailPhone);
		if (!TextUtils.isEmpty(emailPhone)) {
			driver.setParam(1008, emailPhone);
		}
		// Same tax system choice as in printReturnReceipt: the first qualifying item's code, else
		// the saved default, and nothing is sent for 0.
		int tax = getSavedSno();
        for (DocumentItem item : receipt.getItems()) {
            if (item == null || !TextUtils.isEmpty(item.getParentId())) continue;
            tax = taxSystemToFlag(item.getProduct().getTaxSystem(), tax);
            break;
        }

		if (tax != 0) {
			driver.setParam(1055, tax);
		}
		driver.setParam(65545, 1);
		driver.setParam(65572, electronically);
		if (driver.openReceipt() != 0) {
			int error = driver.errorCode();

			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						Log.v("FFD", "PRE Start Check MARKING CODE >> " + 737);
						return printSaleReceipt(driver, settings, receipt, electronically);
					}
					return driver.errorCode();

				case 68:
					int rc = printReport(driver, settings, LibHelper.getName());
					if (rc == 0) {
						Log.v("FFD", "PRE Start Check MARKING CODE >> " + 723);
						return printSaleReceipt(driver, settings, receipt, electronically);
					}
					return driver.errorCode();

				default:
					return error;
			}
		}

		if (registerPositions(driver, receipt.getItems(), validationRes, 1) != 0) {
			return driver.errorCode();
		}

		// Any payments list given to printReceipt is not used on this path.
		if (registerPaymentsFromJson(driver, Payment.createPayments(receipt, true)) != 0) {
			return driver.errorCode();
		}

		driver.setParam(65564, 0);
		if (driver.closeReceipt() != 0) return driver.errorCode();

		// Unlike the return path, a failed closed-state check also clears the driver's error
		// before reporting success, so a later errorCode call does not see it.
		if (driver.checkDocumentClosed() != 0) {
			driver.resetError();
			return 0;
		}

		if (!driver.getParamBool(65644)) {
			if (driver.cancelReceipt() == 0) {
				Log.v("FFD", "PRE Start Check MARKING CODE >> " + 781);
				return printSaleReceipt(driver, settings, receipt, electronically);
			}
			return driver.errorCode();
		}

		if (!driver.getParamBool(65709)) {
			driver.continuePrint();
		}

		return 0;
	}

	/**
	 * Sums absolute payment amounts into cash and non-cash totals, rounds both to two places, and
	 * registers at most one payment of each kind: non-cash (kind 1) first, then cash (kind 0).
	 * Example: cash 50 and card -30.004 give card 30.00, then cash 50.00. Null entries and zero
	 * amounts are skipped; with no positive total nothing is registered and 0 is returned.
	 */
	private static int registerPayments(IFptr driver, List payments)
	{
		double cash = 0;
		double card = 0;
		for(Object p : payments)
		{
			Payment payment = (Payment) p;
			if(payment == null) continue;
			// The sign is dropped, so amounts given as negative numbers add to the totals just
			// like positive ones.
			double paymentSum = Math.abs(payment.getAmount().doubleValue());
			if(paymentSum > 0) {
				if(payment.isCash()) {
					cash += paymentSum;
				}else{
					card += paymentSum;
				}
			}
		}
		// Rounding happens after summing, so three cash payments of 0.333 give 0.999, rounded to
		// 1.00 rather than 0.99.
		cash = NumberUtils.round(cash, 2);
		card = NumberUtils.round(card, 2);

		// A failure on the non-cash payment returns before the cash payment is tried.
		if(card > 0)
		{
			driver.setParam(65564, 1);
			driver.setParam(65565, card);
			if(driver.payment() != 0)
			{ return driver.errorCode(); }
		}

		if(cash > 0)
		{
			driver.setParam(65564, 0);
			driver.setParam(65565, cash);
			if(driver.payment() != 0)
			{ return driver.errorCode(); }
		}
		return 0;
	}

	/**
	 * Converts each array entry through Payment.fromJson, drops any entry for which it returns
	 * null, and hands the remaining list to registerPayments.
	 */
	private static int registerPaymentsFromJson(IFptr driver, JSONArray payments)
	{
		List array = new ArrayList();
		Payment p = null;

		for(int i = 0, cnt = payments.length(); i < cnt; i++)
		{
			p = Payment.fromJson(payments.optJSONObject(i));
			if(p != null) array.add(p);
		}

		return registerPayments(driver, array);
	}

	/**
	 * Registers one item as a single position; registerPositions falls back to
	 * registerSplitPosition when this returns non-zero. Excluded items are skipped and return 0.
	 * The format version is queried again for every position.
	 */
	private static int registerPosition(IFptr driver, DocumentItem item, long validationResult, int checkStatus)
	{
		if(item.isExcluded()) return 0;
		Product product = item.getProduct();
		int unit = getUnitCode(product.getUnit());
		// Quantity, sum, price and discount are taken as absolute values. Quantity is rounded to
		// three places and the sum and discount to two.
		double quantity = NumberUtils.round(Math.abs(item.getQuantity()), 3);
		double positionSum = NumberUtils.round(Math.abs(item.getTotal()), 2);
		// The price is floored, not rounded, so 33.339 becomes 33.33 while the sum keeps its own
		// rounding.
		double price = NumberUtils.floor(Math.abs(item.getPrice()), 2);
		double discount = NumberUtils.round(Math.abs(item.getDiscount()), 2);
		String code = item.getMarkingCode();
		driver.setParam(65622, 7);
		driver.fnQueryData();
		long ffdVersion = driver.getParamInt(65629);
		// Below version 120 the code is parsed by the driver, or encoded with Gs1Encoder, into
		// 1162. From 120 on, the industry requisite and the earlier validation result are attached
		// instead.
		if(!TextUtils.isEmpty(code))
		{
			if(ffdVersion < 120)
			{
				driver.setParam(65760, code.getBytes());
				byte[] productCode;
				if(driver.parseMarkingCode() == 0)
				{
					productCode = driver.getParamByteArray(1162);
				}
				else
				{
					// Fallback when the driver cannot parse the code; if this also returns null,
					// 1162 is left unset.
					productCode = Gs1Encoder.instance.encode(code);
				}
				if(productCode != null)
				{
					driver.setParam(1162, productCode);
				}
			}
			else
			{
				// industry requisite (tag 1260) followed by the marking code check result
				driver.setParam(1262, "030");
				driver.setParam(1263, "21.11.2023");
				driver.setParam(1264, "1944");
				driver.setParam(1265, item.getIndustryValue());
				// utilFormTlv packs the values set just above into 65624, and those bytes are then
				// stored as 1260.
				driver.utilFormTlv();
				driver.setParam(1260, driver.getParamByteArray(65624));
				driver.setParam(65760, code);
				driver.setParam(65846, checkStatus);
				driver.setParam(65826, 256);
				// The result comes from the map filled during validation, or 0 when the item had
				// none.
				driver.setParam(65886, validationResult);
				driver.setParam(65852, 0);
			}
		}

		// 65630 is set to false and 65634 carries the rounded total; registerSplitPosition sets
		// neither.
		driver.setParam(65630, false);
		driver.setParam(65631, product.getName());
		driver.setParam(65632, price);
		driver.setParam(65851, unit);
		driver.setParam(65633, quantity);
		driver.setParam(65634, positionSum);
		Double taxRate;
		// Only the first tax entry counts. An item without taxes passes null, which getTaxCode
		// maps to 6.
		if(!item.getTaxes().isEmpty())
		{
			taxRate = ((TaxAmount) item.getTaxes().get(0)).getRate();
		}
		else
		{
			taxRate = null;
		}
		Logger2.debug("ATOL", "product >> " + product.getName() + ";   tax value >> " + taxRate + ";   tax type >> " + getTaxCode(taxRate));
		driver.setParam(65569, getTaxCode(taxRate));
		// A zero discount is not sent at all.
		if(discount != 0.0)
		{
			driver.setParam(65562, discount);
		}
		// Services get 4 for 1212; other goods get 2 when isExcise is true and 1 otherwise. 1214
		// is always 4.
		if(product.getTypeInfo().getKind() == ItemKind.SERVICE)
		{
			driver.setParam(1212, 4);
		}
		else
		{
			driver.setParam(1212, product.isExcise() ? 2 : 1);
		}
		driver.setParam(1214, 4);
		if(driver.registration() != 0)
		{ return driver.errorCode(); }
		return 0;
	}

	/**
	 * Registers the item as two positions whose prices differ by one kopeck,
	 * so that the sum of both matches the item total exactly.
	 */
	private static int registerSplitPosition(IFptr driver, DocumentItem item, long validationResult, int checkStatus)
	{
		if(item.isExcluded()) return 0;
		Product product = item.getProduct();
		int unit = getUnitCode(product.getUnit());
		double quantity = NumberUtils.round(Math.abs(item.getQuantity()), 3);
		double totalToPay = NumberUtils.round(Math.abs(item.getTotal()), 2);
		// Worked example: a total of 100.00 for quantity 3 gives secondPrice = floor(33.333…) =
		// 33.33 and firstPrice 33.34. Then firstQuantity = (100.00 − 3 × 33.33) / 0.01 = 1 and
		// secondQuantity = 2, and 1 × 33.34 + 2 × 33.33 = 100.00.
		double secondPrice = NumberUtils.floor(Math.abs(totalToPay / quantity), 2);
		double firstPrice = secondPrice + 0.01;
		// Dividing the remainder by 0.01 counts how many units take the higher price. Rounding to
		// three places absorbs floating-point noise such as 1.0000000005.
		double firstQuantity = NumberUtils.round((totalToPay - quantity * secondPrice) / 0.01, 3);
		double secondQuantity = NumberUtils.round(quantity - firstQuantity, 3);
		// Each discount is the gap between the item's own price and the split price over that
		// part's quantity. With an item price of 35.00, the example above gives 1.66 for the first
		// part and 3.34 for the second.
		double secondDiscount = NumberUtils.round(Math.abs(item.getPrice() * secondQuantity - secondQuantity * secondPrice), 2);
		double firstDiscount = NumberUtils.round(Math.abs(item.getPrice() * firstQuantity - firstQuantity * firstPrice), 2);
		// The tax code is computed once from the first tax entry and reused for both parts.
		int tax = getTaxCode(!item.getTaxes().isEmpty() ? Double.valueOf(((TaxAmount) item.getTaxes().get(0)).getRate()) : null);
		String code = item.getMarkingCode();
		driver.setParam(65622, 7);
		driver.fnQueryData();
		long ffdVersion = driver.getParamInt(65629);
		TextUtils.isEmpty(code);

		// Each part is registered only when its quantity is above zero. When the total divides
		// evenly, firstQuantity is 0 and only the second part at secondPrice is registered.
		if(firstQuantity > 0.0)
		{
			// The marking code parameters are set again before each part's registration, so both
			// positions carry them.
			if(!TextUtils.isEmpty(code))
			{
				if(ffdVersion < 120)
				{
					driver.setParam(65760, code.getBytes());
					byte[] productCode;
					if(driver.parseMarkingCode() == 0)
					{
						productCode = driver.getParamByteArray(1162);
					}
					else
					{
						productCode = Gs1Encoder.instance.encode(code);
					}
					if(productCode != null)
					{
						driver.setParam(1162, productCode);
					}
				}
				else
				{
					driver.setParam(1262, "030");
					driver.setParam(1263, "21.11.2023");
					driver.setParam(1264, "1944");
					driver.setParam(1265, item.getIndustryValue());
					driver.utilFormTlv();
					driver.setParam(1260, driver.getParamByteArray(65624));
					driver.setParam(65760, code);
					driver.setParam(65846, checkStatus);
					driver.setParam(65826, 256);
					driver.setParam(65886, validationResult);
					driver.setParam(65852, 0);
				}
			}
			driver.setParam(65631, product.getName());
			driver.setParam(65632, firstPrice);
			driver.setParam(65851, unit);
			driver.setParam(65633, firstQuantity);
			driver.setParam(65569, tax);
			if(firstDiscount != 0.0)
			{
				driver.setParam(65562, firstDiscount);
			}
			if(product.getTypeInfo().getKind() == ItemKind.SERVICE)
			{
				driver.setParam(1212, 4);
			}
			else
			{
				driver.setParam(1212, product.isExcise() ? 2 : 1);
			}
			driver.setParam(1214, 4);
			// A failure on the first part returns its error before the second part is tried.
			if(driver.registration() != 0)
			{ return driver.errorCode(); }
		}

		if(secondQuantity > 0.0)
		{
			if(!TextUtils.isEmpty(code))
			{
				if(ffdVersion < 120)
				{
					driver.setParam(65760, code.getBytes());
					byte[] productCode;
					if(driver.parseMarkingCode() == 0)
					{
						productCode = driver.getParamByteArray(1162);
					}
					else
					{
						productCode = Gs1Encoder.instance.encode(code);
					}
					if(productCode != null)
					{
						driver.setParam(1162, productCode);
					}
				}
				else
				{
					driver.setParam(1262, "030");
					driver.setParam(1263, "21.11.2023");
					driver.setParam(1264, "1944");
					driver.setParam(1265, item.getIndustryValue());
					driver.utilFormTlv();
					driver.setParam(1260, driver.getParamByteArray(65624));
					driver.setParam(65760, code);
					driver.setParam(65846, checkStatus);
					driver.setParam(65826, 256);
					driver.setParam(65886, validationResult);
					driver.setParam(65852, 0);
				}
			}
			driver.setParam(65631, product.getName());
			driver.setParam(65632, secondPrice);
			driver.setParam(65851, unit);
			driver.setParam(65633, secondQuantity);
			driver.setParam(65569, tax);
			if(secondDiscount != 0.0)
			{
				driver.setParam(65562, secondDiscount);
			}
			if(product.getTypeInfo().getKind() == ItemKind.SERVICE)
			{
				driver.setParam(1212, 4);
			}
			else
			{
				driver.setParam(1212, product.isExcise() ? 2 : 1);
			}
			driver.setParam(1214, 4);
			if(driver.registration() != 0)
			{ return driver.errorCode(); }
		}
		return 0;
	}

	/**
	 * Registers each top-level item in list order, looking up its validation result by marking
	 * code. It stops at the first item for which both the single and the split registration fail.
	 */
	private static int registerPositions(IFptr driver, List items, HashMap<String, Long> validationResults, int checkStatus)
	{
		Log.v("FFD", "register position >> Statr");
		for(DocumentItem item : (List<DocumentItem>) items)
		{
			if(!TextUtils.isEmpty(item.getParentId())) continue;
			long validationResult;
			if(TextUtils.isEmpty(item.getMarkingCode()))
			{
				validationResult = 0L;
			}
			else
			{
				// A code missing from the map gives null, which is replaced by 0 before unboxing.
				Long result = validationResults.get(item.getMarkingCode());
				validationResult = result != null ? result : 0L;
			}
			// a position that cannot be registered as is gets split into two
			if(registerPosition(driver, item, validationResult, checkStatus) != 0
					&& registerSplitPosition(driver, item, validationResult, checkStatus) != 0)
			{
				// Reached only when both forms failed, so the error returned is whatever the
				// driver holds after the split attempt.
				return driver.errorCode();
			}
		}
		return 0;
	}

	/**
	 * Prints the report selected by value 1 after the usual open-if-needed step; unlike
	 * printReport, it does no operator login.
	 */
	private static int printXReport(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65546, 1);
		return driver.report();
	}

	/**
	 * Writes settings 4 and 56 as 0 and setting 276 as 5, ignoring each write's result, so it
	 * returns 0 whenever the driver opens. readDeviceSettings maps these same numbers to
	 * printReceipt, printShiftReport and ofdChannel.
	 */
	private static int configureDevice(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65650, 4);
		driver.setParam(65651, 0L);
		driver.writeDeviceSetting();
		driver.setParam(65650, 56);
		driver.setParam(65651, 0L);
		driver.writeDeviceSetting();
		driver.setParam(65650, 276);
		driver.setParam(65651, 5L);
		driver.writeDeviceSetting();
		return 0;
	}

	/**
	 * Prints the report of type 0 for the given operator. The receipt, shift and cash paths also
	 * call it to recover from error 68. Errors 12, 67, 69 and 82 cancel the open receipt and
	 * retry, 73 counts as success, and any other code is returned.
	 */
	private static int printReport(IFptr driver, String settings, String operator) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}

		// The operator name is used as passed, without NumberUtils.formatOperatorName.
		driver.setParam(1021, operator);
		driver.setParam(1203, LibHelper.getInn().trim());
		if (driver.operatorLogin() != 0) {
			driver.resetError();
			driver.setParam(1021, operator);
			if (driver.operatorLogin() != 0) return driver.errorCode();
		}

		driver.setParam(65546, 0);
		if (driver.report() != 0) {
			int error = driver.errorCode();

			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						return printReport(driver, settings, operator);
					}
					return driver.errorCode();

				case 73:
					return 0;

				default:
					return error;
			}
		}

		// A failed closed-state check counts as success. If 65644 is false, the driver's error is
		// returned without cancelling anything, unlike the receipt paths.
		if (driver.checkDocumentClosed() != 0) {
			return 0;
		}
		if (!driver.getParamBool(65644)) {
			return driver.errorCode();
		}
		if (!driver.getParamBool(65709)) {
			driver.continuePrint();
		}

		return 0;
	}

	/**
	 * Opens a shift with the same login and recovery steps as printReport. Error 83 from openShift
	 * is returned as success, and 68 prints the report and tries again.
	 */
	private static int openShift(IFptr driver, String settings, String operator) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}

		driver.setParam(1021, operator);
		driver.setParam(1203, LibHelper.getInn().trim());
		if (driver.operatorLogin() != 0) {
			driver.resetError();
			driver.setParam(1021, operator);
			if (driver.operatorLogin() != 0) return driver.errorCode();
		}

		if (driver.openShift() != 0) {
			int error = driver.errorCode();

			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						return openShift(driver, settings, operator);
					}
					return driver.errorCode();

				case 68:
					int rc = printReport(driver, settings, operator);
					if (rc == 0) {
						return openShift(driver, settings, operator);
					}
					return driver.errorCode();

				case 83:
					return 0;

				default:
					return error;
			}
		}

		if (driver.checkDocumentClosed() != 0) {
			return 0;
		}
		if (!driver.getParamBool(65644)) {
			return driver.errorCode();
		}
		if (!driver.getParamBool(65709)) {
			driver.continuePrint();
		}

		return 0;
	}

	/**
	 * Queries data kind 0 and wraps the string read from 65603 in a DeviceInfo. Any open or query
	 * failure returns null, which QueryDataTask turns into an error callback.
	 */
	private static DeviceInfo readDeviceInfo(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return null;
			if (driver.open() != 0) return null;
		}
		driver.setParam(65587, 0);
		if (driver.queryData() != 0) {
			return null;
		}
		String info = driver.getParamString(65603);
		return new DeviceInfo(info);
	}

	/**
	 * Synchronized so that concurrent first calls create only one Fptr. The context is used only
	 * for that first creation; later calls ignore it.
	 */
	public static synchronized IFptr getDriver(Context context) {
		if (driver == null) {
			driver = new Fptr(context);
		}
		return driver;
	}

	/**
	 * Returns the stored settings, or the given default when none are stored. Without preferences
	 * it returns an empty string, not the default.
	 */
	public static String getSavedSettings(String defaultSettings) {
		SharedPreferences pref = LibApp.getPreferences();
		if (pref != null) {
			return pref.getString(PREF_ATOL_SETTINGS, defaultSettings);
		}
		return "";
	}

	/**
	 * 0 means no default tax system; receipts then send none unless an item supplies a known code.
	 */
	public static int getSavedSno() {
		SharedPreferences pref = LibApp.getPreferences();
		if (pref != null) {
			return pref.getInt(PREF_ATOL_SNO, 0);
		}
		return 0;
	}

	/**
	 * On the first call without a stored set, starts an asynchronous device read and returns an
	 * empty set at once. The callback stores the set and the default tax system, so later calls
	 * return the stored values. On error an empty set and no default are stored; because the key
	 * then exists, the device is not asked again.
	 */
	public static Set getSnoSet() {
		SharedPreferences pref = LibApp.getPreferences();
		if (pref != null) {
			// contains is checked first because getStringSet would return the default and hide
			// whether a read has happened.
			if (pref.contains(PREF_ATOL_SNO_SET)) {
				return pref.getStringSet(PREF_ATOL_SNO_SET, new HashSet<>());
			}
			// not stored yet: read the tax systems from the device in the background
			readDeviceSettingsAsync(LibApp.getContext(), new SettingsCallback() {
				@Override
				public void onSettingsRead(DeviceSettings settings) {
					Set snoSet = new HashSet<>();
					int taxSystems = settings.getFnTaxSystems();
					// Each set bit of the device bitmask becomes the string code from
					// getTaxSystemCode. Example: mask 5 (bits 1 and 4) gives {"02", "05"}.
					if ((taxSystems & 1) == 1) {
						snoSet.add(getTaxSystemCode(1));
					}
					if ((taxSystems & 2) == 2) {
						snoSet.add(getTaxSystemCode(2));
					}
					if ((taxSystems & 4) == 4) {
						snoSet.add(getTaxSystemCode(4));
					}
					if ((taxSystems & 8) == 8) {
						snoSet.add(getTaxSystemCode(8));
					}
					if ((taxSystems & 0x10) == 16) {
						snoSet.add(getTaxSystemCode(16));
					}
					if ((taxSystems & 0x20) == 32) {
						snoSet.add(getTaxSystemCode(32));
					}
					// This runs from the read task's onPostExecute on the main thread, after
					// getSnoSet has already returned its empty set.
					saveSno(settings.getDefaultTaxSystem());
					saveSnoSet(snoSet);
				}

				@Override
				public void onError(int error, String errorDescription) {
					try {
						saveSno(0);
						saveSnoSet(new HashSet<>());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return new HashSet<>();
	}

	/**
	 * Maps a tax rate to the driver's tax code by exact double comparison. For example, 20.0 gives
	 * 7, 10.0 gives 2 and 0.0 gives 5, while null or any unlisted rate such as 12.0 gives 6.
	 */
	private static int getTaxCode(Double taxRate) {
		if (taxRate == null) {
			return 6;
		}
		if (taxRate.doubleValue() == 22.0) {
			return 13;
		}
		if (taxRate.doubleValue() == 20.0) {
			return 7;
		}
		if (taxRate.doubleValue() == 18.0) {
			return 1;
		}
		if (taxRate.doubleValue() == 10.0) {
			return 2;
		}
		if (taxRate.doubleValue() == 7.0) {
			return 10;
		}
		if (taxRate.doubleValue() == 5.0) {
			return 9;
		}
		if (taxRate.doubleValue() == 0.0) {
			return 5;
		}
		return 6;
	}

	/**
	 * Builds an intent for the driver library's SettingsActivity, preloaded with the saved
	 * settings or, when none are saved, the driver's current ones. The edited string comes back
	 * through setSettingsFromIntent.
	 */
	public static Intent createSettingsIntent(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		String settings = AtolUtils.getSavedSettings(AtolUtils.getDriver(context).getSettings());
		intent.putExtra(AtolUtils.EXTRA_DEVICE_SETTINGS, settings);
		return intent;
	}

	public static boolean isDriverCreated() {
		return driver != null;
	}

	/**
	 * True only after getDriver has created the driver and a connection is open; it never opens
	 * one itself.
	 */
	public static boolean isConnected() {
		return driver != null && driver.isOpened();
	}

	public static boolean isTestMode() {
		SharedPreferences pref = LibApp.getPreferences();
		return pref != null && pref.getBoolean(PREF_ATOL_TEST_MODE, false);
	}

	public static void setTestMode(boolean value) {
		SharedPreferences pref = LibApp.getPreferences();
		if (pref != null) {
			pref.edit().putBoolean(PREF_ATOL_TEST_MODE, value).apply();
		}
	}

	public static boolean isPrinterNeverPrint() {
		SharedPreferences pref = LibApp.getPreferences();
		return (pref != null) ? pref.getBoolean(PREF_PRINTER_NEVER_PRINT, false) : false;
	}

	/**
	 * All async entry points follow this pattern: get the shared driver through getDriver, start a
	 * task, and receive the result later through the callback on the main thread.
	 */
	public static void printLastDocumentAsync(Context context, OperationCallback callback) {
		new PrintLastDocumentTask(getDriver(context), callback).execute(new Void[0]);
	}

	/**
	 * Sends a fixed ofdExchangeStatus JSON request. A JSONException while building it is reported
	 * as error -1 and no task is started.
	 */
	public static void queryOfdExchangeStatus(Context context, JsonCallback callback) {
		try {
			new ProcessJsonTask(getDriver(context), new JSONObject("{\"type\": \"ofdExchangeStatus\"}"), callback).execute(new Void[0]);
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-1, e.getMessage());
			}
		}
	}

	/**
	 * Opens without applying saved settings first, so the driver uses whatever settings it already
	 * holds.
	 */
	public static void openConnection(Context context, OperationCallback callback) {
		new OpenConnectionTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void openShiftAsync(Context context, String operator, OperationCallback callback) {
		new OpenShiftTask(getDriver(context), operator, callback).execute(new Void[0]);
	}

	public static void readDeviceSettingsAsync(Context context, SettingsCallback callback) {
		new ReadDeviceSettingsTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void writeDeviceSettingsAsync(Context context, DeviceSettings settings, OperationCallback callback) {
		new WriteDeviceSettingsTask(getDriver(context), settings, callback).execute(new Void[0]);
	}

	/**
	 * Payments are used only for return documents; sales take payments from the document, and any
	 * other document type fails with -1.
	 */
	public static void printReceipt(Context context, Document receipt, List payments, boolean isFiscal, OperationCallback callback) {
		new PrintReceiptTask(getDriver(context), receipt, payments, isFiscal, callback).execute(new Void[0]);
	}

	/**
	 * With null payments, a return receipt also takes its payments from the document.
	 */
	public static void printReceiptNoList(Context context, Document receipt, boolean isFiscal, OperationCallback callback) {
		printReceipt(context, receipt, null, isFiscal, callback);
	}

	public static void printXReportAsync(Context context, OperationCallback callback) {
		new XReportTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void setPrinterNeverPrint(boolean value) {
		SharedPreferences pref = LibApp.getPreferences();
		if (pref != null) {
			pref.edit().putBoolean(PREF_PRINTER_NEVER_PRINT, value).apply();
		}
	}

	/**
	 * A null intent or a missing extra gives null settings. ApplySettingsTask treats that as
	 * clearing the stored settings and leaves the driver unchanged.
	 */
	public static void setSettingsFromIntent(Context context, Intent data, OperationCallback callback) {
		String settings = (data != null) ? data.getStringExtra(EXTRA_DEVICE_SETTINGS) : null;
		applySettings(context, settings, callback);
	}

	public static void applySettings(Context context, String settings, OperationCallback callback) {
		new ApplySettingsTask(getDriver(context), settings, callback).execute(new Void[0]);
	}

	/**
	 * Returns false only when preferences are unavailable. An empty or null string removes the
	 * key, so getSavedSettings falls back to its default. apply() writes asynchronously.
	 */
	public static boolean saveSettings(String settings) {
		SharedPreferences pref = LibApp.getPreferences();
		boolean res = pref != null;
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (TextUtils.isEmpty(settings)) {
				editor.remove(PREF_ATOL_SETTINGS);
			} else {
				editor.putString(PREF_ATOL_SETTINGS, settings);
			}
			editor.apply();
		}
		return res;
	}

	/**
	 * Stores the set as given; getSnoSet fills it with codes from getTaxSystemCode such as "02".
	 */
	public static boolean saveSnoSet(Set snoSet) {
		SharedPreferences pref = LibApp.getPreferences();
		boolean res = pref != null;
		if (res) {
			pref.edit().putStringSet(PREF_ATOL_SNO_SET, snoSet).apply();
		}
		return res;
	}

	/**
	 * Zero removes the key rather than storing 0. getSavedSno returns 0 for a missing key, so both
	 * cases read back the same.
	 */
	public static void saveSno(int sno) {
		SharedPreferences pref = LibApp.getPreferences();

		if (pref != null) {
			if (sno == 0) {
				pref.edit().remove(PREF_ATOL_SNO).apply();
			} else {
				pref.edit().putInt(PREF_ATOL_SNO, sno).apply();
			}
		}
	}

	public static void configureDeviceAsync(Context context, OperationCallback callback) {
		new ConfigureDeviceTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void cancelReceipt(Context context, OperationCallback callback) {
		new CancelReceiptTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void queryData(Context context, QueryDataCallback callback) {
		new QueryDataTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void cashIncome(Context context, double amount, OperationCallback callback) {
		new CashIncomeTask(getDriver(context), amount, callback).execute(new Void[0]);
	}

	public static void cashOutcome(Context context, double amount, OperationCallback callback) {
		new CashOutcomeTask(getDriver(context), amount, callback).execute(new Void[0]);
	}

	public static void closeConnection(Context context, OperationCallback callback) {
		new CloseConnectionTask(getDriver(context), callback).execute(new Void[0]);
	}

	public static void printReportForOperator(Context context, String operator, OperationCallback callback) {
		new PrintReportTask(getDriver(context), operator, callback).execute(new Void[0]);
	}

	/**
	 * Inverse of taxSystemToFlag for the five flags it knows: 1→"02", 2→"04", 4→"05", 16→"01",
	 * 32→"03". Any other value gives an empty string.
	 */
	public static String getTaxSystemCode(int taxSystem) {
		String code = "";

		switch (taxSystem) {
			case 1:
				code = "02";
				break;
			case 2:
				code = "04";
				break;
			case 4:
				code = "05";
				break;
			case 16:
				code = "01";
				break;
			case 32:
				code = "03";
				break;
		}

		return code;
	}

	/**
	 * Converts a tax system code to its flag. An empty, null or unknown code returns the given
	 * fallback flag unchanged, which lets callers keep the saved default.
	 */
	public static final int taxSystemToFlag(String param, int flag)
	{
		if(TextUtils.isEmpty(param)) return flag;

		switch(param)
		{
			case "01": return 16;
			case "02": return 1;
			case "03": return 32;
			case "04": return 2;
			case "05": return 4;
			default: return flag;
		}
	}

	/**
	 * Trims and lowercases the unit name with Locale.ROOT before matching Cyrillic abbreviations,
	 * so " КГ " becomes "кг" and gives 11. Piece-like names give 0 and unknown names give 255. The
	 * unit must be non-null, since it is trimmed before any check.
	 */
	public static int getUnitCode(String unit) {
		int code = 255;

		unit = unit.trim().toLowerCase(Locale.ROOT);
		switch (unit) {
			case "гр":
			case "гр.":
			case "грамм":
			case "граммы":
				code = 10;
				break;
			case "кг":
			case "кгр":
			case "кгр.":
				code = 11;
				break;
			case "т":
			case "т.":
			case "тонна":
				code = 12;
				break;
			case "см":
			case "см.":
				code = 20;
				break;
			case "дм":
			case "дм.":
				code = 21;
				break;
			case "м":
			case "м.":
			case "метр":
				code = 22;
				break;
			case "кв. см.":
			case "кв см":
			case "кв.см":
			case "кв.см.":
				code = 30;
				break;
			case "кв. дм.":
			case "кв дм":
			case "кв.дм":
			case "кв.дм.":
				code = 31;
				break;
			case "кв м":
			case "кв.м":
			case "кв.м.":
			case "кв. м.":
				code = 32;
				break;
			case "мл":
			case "мл.":
				code = 40;
				break;
			case "л":
			case "л.":
			case "литр":
				code = 41;
				break;
			case "км":
			case "к.м.":
			case "куб.м":
			case "куб.м.":
				code = 42;
				break;
			case "гкал":
			case "гкал.":
			case "гкалл":
			case "гкалл.":
				code = 51;
				break;
			case "кв.ч":
			case "кв.ч.":
				code = 50;
				break;
			case "сек":
			case "с":
			case "с.":
			case "сек.":
			case "секунда":
				code = 73;
				break;
			case "мин":
			case "мин.":
			case "минута":
				code = 72;
				break;
			case "ч":
			case "ч.":
			case "час":
				code = 71;
				break;
			case "сут":
			case "д":
			case "д.":
			case "сут.":
			case "сутки":
			case "день":
				code = 70;
				break;
			case "шт":
			case "шт.":
			case "штук":
			case "штуки":
			case "ед":
			case "ед.":
				code = 0;
				break;
			case "кб":
			case "кб.":
			case "кбайт":
				code = 80;
				break;
			case "мб":
			case "мб.":
			case "мбайт":
				code = 81;
				break;
			case "гб":
			case "гб.":
			case "гбайт":
				code = 82;
				break;
			case "тб":
			case "тб.":
			case "тбайт":
				code = 83;
				break;
			default:
				break;
		}

		return code;
	}

	/**
	 * Cancels whatever receipt is open and returns cancelReceipt's own result rather than the
	 * error code.
	 */
	private static int cancelCurrentReceipt(IFptr driver, String settings) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		return driver.cancelReceipt();
	}

	/**
	 * Registers a cash deposit rounded to two places, with the same recovery cases as openShift.
	 * Error 80 from cashIncome is returned as success.
	 */
	private static int registerCashIncome(IFptr driver, String settings, double amount) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65613, NumberUtils.round(amount, 2));
		if (driver.cashIncome() != 0) {
			int error = driver.errorCode();

			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						return registerCashIncome(driver, settings, amount);
					}
					return driver.errorCode();

				case 68:
					if (printReport(driver, settings, LibHelper.getName()) == 0) {
						return registerCashIncome(driver, settings, amount);
					}
					return driver.errorCode();

				case 80:
					return 0;

				default:
					return error;
			}
		}
		return 0;
	}

	/**
	 * Mirror of registerCashIncome that calls cashOutcome, with the same recovery cases and error
	 * 80 treated as success.
	 */
	private static int registerCashOutcome(IFptr driver, String settings, double amount) {
		if (!driver.isOpened()) {
			if (driver.setSettings(settings) != 0) return driver.errorCode();
			if (driver.open() != 0) return driver.errorCode();
		}
		driver.setParam(65613, NumberUtils.round(amount, 2));
		if (driver.cashOutcome() != 0) {
			int error = driver.errorCode();

			switch (error) {
				case 12:
				case 67:
				case 69:
				case 82:
					if (driver.cancelReceipt() == 0) {
						return registerCashOutcome(driver, settings, amount);
					}
					return driver.errorCode();

				case 68:
					if (printReport(driver, settings, LibHelper.getName()) == 0) {
						return registerCashOutcome(driver, settings, amount);
					}
					return driver.errorCode();

				case 80:
					return 0;

				default:
					return error;
			}
		}
		return 0;
	}

	/**
	 * Opens the shared driver with whatever settings it holds, returning 0 at once if it is
	 * already open. Saved settings are not applied here.
	 */
	private static class OpenConnectionTask extends AsyncTask<Void, Void, Integer> {
		private final IFptr driver;
		private final OperationCallback callback;

		OpenConnectionTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return driver.isOpened() ? 0 : driver.open();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					// The error is read from the driver when onPostExecute runs, not carried over
					// from the background result.
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Closes the driver only if it is open; closing an already closed driver reports success.
	 */
	private static class CloseConnectionTask extends AsyncTask<Void, Void, Integer> {
		private final IFptr driver;
		private final OperationCallback callback;

		CloseConnectionTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return driver.isOpened() ? driver.close() : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Reads device info in the background, using settings read from preferences on the main thread
	 * before the work starts.
	 */
	private static class QueryDataTask extends AsyncTask<Void, Void, DeviceInfo> {
		private String settings;
		private final IFptr driver;
		private final QueryDataCallback callback;

		QueryDataTask(IFptr driver, QueryDataCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Settings are captured in onPreExecute, so the background step works with a fixed
			// value.
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected DeviceInfo doInBackground(Void... params) {
			return readDeviceInfo(driver, settings);
		}

		@Override
		protected void onPostExecute(DeviceInfo info) {
			super.onPostExecute(info);
			QueryDataCallback cb = callback;
			if (cb != null) {
				if (info != null) {
					cb.onDataReceived(info);
				} else {
					cb.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Stores the new settings and then applies them to the driver. An empty string only clears
	 * storage and reports success.
	 */
	private static class ApplySettingsTask extends AsyncTask<Void, Void, Integer> {
		private final IFptr driver;
		private final String settings;
		private final OperationCallback callback;

		ApplySettingsTask(IFptr driver, String settings, OperationCallback callback) {
			this.driver = driver;
			this.settings = settings;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Saving happens before the background work, so later tasks read the new settings even
			// if applying them to the driver fails.
			saveSettings(settings);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (!TextUtils.isEmpty(settings)) {
				return driver.setSettings(settings);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Prints one receipt chosen by the document's type; on error the worker's return value itself
	 * is reported as the code.
	 */
	private static class PrintReceiptTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final Document receipt;
		private final List payments;
		private boolean electronically;
		private final OperationCallback callback;

		PrintReceiptTask(IFptr driver, Document receipt, List payments, boolean isFiscal, OperationCallback callback) {
			this.driver = driver;
			// The task works on its own Document from the copy constructor and its own ArrayList
			// of payments, so later changes to the caller's list do not reach it.
			this.receipt = new Document(receipt);
			this.payments = payments != null ? new ArrayList<>(payments) : null;
			// The electronic flag is true exactly when the caller asked for a non-fiscal print.
			this.electronically = !isFiscal;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			switch (receipt.getParams().getType()) {
				case SALE:
					Log.v("FFD", "PRE Start Check MARKING CODE >> 1994");
					return printSaleReceipt(driver, settings, receipt, electronically);
				case RETURN_SALE:
					return printReturnReceipt(driver, settings, receipt, payments, electronically);
				default:
					// Types other than SALE and RETURN_SALE fail with -1 without touching the
					// driver.
					return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					// The code reported is the worker's result, which can be -1 from the marking
					// code path or an unsupported type; the description still comes from the
					// driver.
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Opens a shift for the given operator through openShift in the background.
	 */
	private static class OpenShiftTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final String operator;
		private final OperationCallback callback;

		OpenShiftTask(IFptr driver, String operator, OperationCallback callback) {
			this.driver = driver;
			this.operator = operator;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return openShift(driver, settings, operator);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Prints the operator's report through printReport in the background.
	 */
	private static class PrintReportTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final String operator;
		private final OperationCallback callback;

		PrintReportTask(IFptr driver, String operator, OperationCallback callback) {
			this.driver = driver;
			this.operator = operator;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return printReport(driver, settings, operator);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Cancels any open receipt in the background and reports cancelReceipt's result as the error
	 * code.
	 */
	private static class CancelReceiptTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final OperationCallback callback;

		CancelReceiptTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return cancelCurrentReceipt(driver, settings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Registers a cash withdrawal through registerCashOutcome in the background.
	 */
	private static class CashOutcomeTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final double amount;
		private final OperationCallback callback;

		CashOutcomeTask(IFptr driver, double amount, OperationCallback callback) {
			this.driver = driver;
			this.amount = amount;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return registerCashOutcome(driver, settings, amount);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Registers a cash deposit through registerCashIncome in the background.
	 */
	private static class CashIncomeTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final double amount;
		private final OperationCallback callback;

		CashIncomeTask(IFptr driver, double amount, OperationCallback callback) {
			this.driver = driver;
			this.amount = amount;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return registerCashIncome(driver, settings, amount);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Prints the report of type 1 through printXReport in the background.
	 */
	private static class XReportTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final OperationCallback callback;

		XReportTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return printXReport(driver, settings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Runs printLastDocument (report type 2) in the background.
	 */
	private static class PrintLastDocumentTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final OperationCallback callback;

		PrintLastDocumentTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return printLastDocument(driver, settings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(result, driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Reads device settings. A null result from readDeviceSettings becomes an error callback with
	 * the driver's current code.
	 */
	private static class ReadDeviceSettingsTask extends AsyncTask<Void, Void, DeviceSettings> {
		private String settings;
		private final IFptr driver;
		private final SettingsCallback callback;

		ReadDeviceSettingsTask(IFptr driver, SettingsCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected DeviceSettings doInBackground(Void... params) {
			return readDeviceSettings(driver, settings);
		}

		@Override
		protected void onPostExecute(DeviceSettings deviceSettings) {
			super.onPostExecute(deviceSettings);
			SettingsCallback cb = callback;
			if (cb != null) {
				if (deviceSettings != null) {
					cb.onSettingsRead(deviceSettings);
				} else {
					cb.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Writes the given settings. On failure the driver's current error is reported rather than the
	 * returned value.
	 */
	private static class WriteDeviceSettingsTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final DeviceSettings deviceSettings;
		private final OperationCallback callback;

		WriteDeviceSettingsTask(IFptr driver, DeviceSettings deviceSettings, OperationCallback callback) {
			this.driver = driver;
			this.deviceSettings = deviceSettings;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// On success this also updates the locally saved default tax system through saveSno.
			return writeDeviceSettings(driver, settings, deviceSettings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Applies the fixed configuration of configureDevice. Because that returns 0 once the driver
	 * is open, errors can come only from opening.
	 */
	private static class ConfigureDeviceTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final OperationCallback callback;

		ConfigureDeviceTask(IFptr driver, OperationCallback callback) {
			this.driver = driver;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return configureDevice(driver, settings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					callback.onSuccess();
				} else {
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

	/**
	 * Sends a JSON request in the background and parses the reply held in 65645 on the main
	 * thread.
	 */
	private static class ProcessJsonTask extends AsyncTask<Void, Void, Integer> {
		private String settings;
		private final IFptr driver;
		private final JSONObject json;
		private final JsonCallback callback;

		ProcessJsonTask(IFptr driver, JSONObject json, JsonCallback callback) {
			this.driver = driver;
			this.json = json;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			settings = getSavedSettings(driver.getSettings());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return processJson(driver, json, settings);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (callback != null) {
				if (result.intValue() == 0) {
					try {
						// A reply that is not valid JSON is delivered as an empty object, not as
						// an error.
						callback.onJsonReceived(new JSONObject(driver.getParamString(65645)));
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onJsonReceived(new JSONObject());
					}
				} else {
					callback.onError(driver.errorCode(), driver.errorDescription());
				}
			}
		}
	}

}
