/*
 * Stand-in for the vendor's ATOL Driver 10 (ru.atol.drivers10.fptr), which no registry serves.
 * A register kept in memory, written from what app/atol/AtolUtils sends and reads back: the
 * parameter numbers and the error codes it compares are those of its code. Nothing is printed
 * and nothing is sent to an OFD.
 */
package ru.atol.drivers10.fptr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Fptr implements IFptr {

	// Parameters, by the numbers the app sets and reads.
	private static final int RECEIPT_TYPE = 65545;        // 1 sale, 2 return
	private static final int REPORT_TYPE = 65546;         // 0 closes the shift (Z), 1 X report, 2 last document
	private static final int PAYMENT_SUM = 65565;
	private static final int PAYMENT_TYPE = 65564;        // 0 cash, others cashless
	private static final int DATA_TYPE = 65587;           // queryData: 0 device
	private static final int DEVICE_INFO = 65603;
	private static final int CASH_SUM = 65613;
	private static final int FN_DATA_TYPE = 65622;        // fnQueryData: 7 FFD version, 9 tax systems
	private static final int TLV = 65624;
	private static final int FFD_VERSION = 65629;
	private static final int POSITION_PRICE = 65632;
	private static final int POSITION_QUANTITY = 65633;
	private static final int POSITION_SUM = 65634;
	private static final int DOCUMENT_CLOSED = 65644;
	private static final int JSON_DATA = 65645;
	private static final int SETTING_ID = 65650;
	private static final int SETTING_VALUE = 65651;
	private static final int DOCUMENT_PRINTED = 65709;
	private static final int MARKING_CODE = 65760;
	private static final int MARKING_ERROR = 65849;
	private static final int MARKING_READY = 65850;
	private static final int MARKING_RESULT = 65886;
	private static final int MARKING_ERROR_DESCRIPTION = 65887;
	private static final int FN_TAX_SYSTEMS = 1062;

	// Error codes the app compares, with the meaning its handling gives them.
	private static final int ERROR_RECEIPT_OPENED = 82;   // cancelled and retried
	private static final int ERROR_SHIFT_EXPIRED = 68;    // shift closed by report 0, then retried
	private static final int ERROR_SHIFT_CLOSED = 73;     // report 0 with no shift counts as done
	private static final int ERROR_SHIFT_OPENED = 83;     // openShift on an open shift counts as done
	// Error codes the app does not compare.
	private static final int ERROR_NO_CONNECTION = 1;
	private static final int ERROR_SETTINGS = 2;
	private static final int ERROR_PARAM = 3;
	private static final int ERROR_NOT_SUPPORTED = 4;
	private static final int ERROR_NO_RECEIPT = 5;
	private static final int ERROR_POSITION_SUM = 6;
	private static final int ERROR_NOT_PAID = 7;
	private static final int ERROR_NO_CASH = 8;
	private static final int ERROR_MARKING_CODE = 9;
	private static final int ERROR_NO_SETTING = 10;

	private static final int FFD = 120;
	private static final int TAX_SYSTEMS = 1 | 2 | 4 | 16 | 32;
	private static final long SHIFT_LENGTH = 24L * 60 * 60 * 1000;
	private static final long VALIDATION_PASSED = 1;

	private String settings = "{}";
	private boolean opened;
	private int error;
	private String errorDescription = "";
	private Map<Integer, Object> input = new LinkedHashMap<>();
	private final Map<Integer, Object> output = new HashMap<>();
	private final Map<Object, Object> deviceSettings = new HashMap<>();

	private long shiftOpenedAt;                           // 0 while the shift is closed
	private int receiptType;                              // 0 while no receipt is open
	private long receiptTotal, cashPaid, cashlessPaid;    // in kopecks
	private long cash;                                    // in the drawer, in kopecks
	private int documents;                                // fiscal documents made, none sent to an OFD
	private String firstDocumentDateTime;
	private String validatedCode;
	private final Set<String> acceptedCodes = new HashSet<>();

	public Fptr(Context context) {
	}

	public String getSettings() {
		return settings;
	}

	public int setSettings(String settings) {
		try {
			new JSONObject(settings);
		} catch (JSONException e) {
			return fail(ERROR_SETTINGS, "Invalid settings");
		}
		this.settings = settings;
		return ok();
	}

	public boolean isOpened() {
		return opened;
	}

	public int open() {
		call(false);
		opened = true;
		return ok();
	}

	public int close() {
		call(false);
		opened = false;
		return ok();
	}

	public int errorCode() {
		return error;
	}

	public String errorDescription() {
		return errorDescription;
	}

	public int resetError() {
		return ok();
	}

	public void setParam(int paramId, String value) {
		input.put(paramId, value);
	}

	public void setParam(int paramId, long value) {
		input.put(paramId, value);
	}

	public void setParam(int paramId, double value) {
		input.put(paramId, value);
	}

	public void setParam(int paramId, boolean value) {
		input.put(paramId, value);
	}

	public void setParam(int paramId, byte[] value) {
		input.put(paramId, value);
	}

	public String getParamString(int paramId) {
		Object value = output.get(paramId);
		return value == null ? "" : String.valueOf(value);
	}

	public long getParamInt(int paramId) {
		Object value = output.get(paramId);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public boolean getParamBool(int paramId) {
		Object value = output.get(paramId);
		return value instanceof Boolean && (Boolean) value;
	}

	public byte[] getParamByteArray(int paramId) {
		Object value = output.get(paramId);
		return value instanceof byte[] ? (byte[]) value : new byte[0];
	}

	public int readDeviceSetting() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		Object value = deviceSettings.get(in.get(SETTING_ID));
		if (value == null) return fail(ERROR_NO_SETTING, "Setting not found");
		output.put(SETTING_VALUE, value);
		return ok();
	}

	public int writeDeviceSetting() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (!in.containsKey(SETTING_ID) || !in.containsKey(SETTING_VALUE)) return fail(ERROR_PARAM, "Setting id or value missing");
		deviceSettings.put(in.get(SETTING_ID), in.get(SETTING_VALUE));
		return ok();
	}

	public int queryData() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (number(in, DATA_TYPE) != 0) return fail(ERROR_NOT_SUPPORTED, "Data type not supported");
		output.put(DEVICE_INFO, "ATOL Driver 10 stand-in");
		return ok();
	}

	public int fnQueryData() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		switch ((int) number(in, FN_DATA_TYPE)) {
			case 7:
				output.put(FFD_VERSION, (long) FFD);
				return ok();
			case 9:
				output.put(FN_TAX_SYSTEMS, (long) TAX_SYSTEMS);
				return ok();
			default:
				return fail(ERROR_NOT_SUPPORTED, "FN data type not supported");
		}
	}

	/**
	 * Answers the one request the app sends, {"type": "ofdExchangeStatus"}: no OFD is reached, so
	 * every fiscal document made counts as not sent.
	 */
	public int processJson() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		try {
			JSONObject request = new JSONObject(String.valueOf(in.get(JSON_DATA)));
			if (!"ofdExchangeStatus".equals(request.optString("type"))) return fail(ERROR_NOT_SUPPORTED, "Request type not supported");
			JSONObject status = new JSONObject().put("notSentCount", documents);
			if (documents > 0) {
				status.put("notSentFirstDocNumber", 1).put("notSentFirstDocDateTime", firstDocumentDateTime);
			}
			output.put(JSON_DATA, new JSONObject().put("status", status).toString());
			return ok();
		} catch (JSONException e) {
			return fail(ERROR_PARAM, "Invalid JSON");
		}
	}

	public int operatorLogin() {
		return call(true) == null ? -1 : ok();
	}

	public int openShift() {
		if (call(true) == null) return -1;
		if (receiptType != 0) return fail(ERROR_RECEIPT_OPENED, "Receipt is open");
		if (shiftExpired()) return fail(ERROR_SHIFT_EXPIRED, "Shift is longer than 24 hours");
		if (shiftOpenedAt != 0) return fail(ERROR_SHIFT_OPENED, "Shift is open");
		shiftOpenedAt = System.currentTimeMillis();
		document();
		return ok();
	}

	public int report() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType != 0) return fail(ERROR_RECEIPT_OPENED, "Receipt is open");
		switch ((int) number(in, REPORT_TYPE)) {
			case 0:
				if (shiftOpenedAt == 0) return fail(ERROR_SHIFT_CLOSED, "Shift is closed");
				shiftOpenedAt = 0;
				document();
				return ok();
			case 1:
			case 2:
				return ok();
			default:
				return fail(ERROR_NOT_SUPPORTED, "Report type not supported");
		}
	}

	public int openReceipt() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType != 0) return fail(ERROR_RECEIPT_OPENED, "Receipt is open");
		if (shiftOpenedAt == 0) return fail(ERROR_SHIFT_CLOSED, "Shift is closed");
		if (shiftExpired()) return fail(ERROR_SHIFT_EXPIRED, "Shift is longer than 24 hours");
		int type = (int) number(in, RECEIPT_TYPE);
		if (type != 1 && type != 2) return fail(ERROR_PARAM, "Receipt type not supported");
		receiptType = type;
		receiptTotal = cashPaid = cashlessPaid = 0;
		return ok();
	}

	/**
	 * A position's sum is the one given, or else price times quantity; a given sum may not exceed
	 * price times quantity. A marking code given as text must have been validated and accepted.
	 */
	public int registration() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType == 0) return fail(ERROR_NO_RECEIPT, "No receipt is open");
		Object code = in.get(MARKING_CODE);
		if (code instanceof String && !acceptedCodes.contains(code)) return fail(ERROR_MARKING_CODE, "Marking code not validated");
		long sum = kopecks(number(in, POSITION_PRICE) * number(in, POSITION_QUANTITY));
		if (in.containsKey(POSITION_SUM)) {
			long given = kopecks(number(in, POSITION_SUM));
			if (given > sum) return fail(ERROR_POSITION_SUM, "Position sum exceeds price times quantity");
			sum = given;
		}
		receiptTotal += sum;
		return ok();
	}

	public int payment() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType == 0) return fail(ERROR_NO_RECEIPT, "No receipt is open");
		long sum = kopecks(number(in, PAYMENT_SUM));
		if (number(in, PAYMENT_TYPE) == 0) cashPaid += sum; else cashlessPaid += sum;
		return ok();
	}

	/**
	 * What is still unpaid is paid by the payment type given here. The change comes out of the
	 * cash; a return pays its cash out of the drawer.
	 */
	public int closeReceipt() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType == 0) return fail(ERROR_NO_RECEIPT, "No receipt is open");
		long unpaid = receiptTotal - cashPaid - cashlessPaid;
		if (unpaid > 0) {
			if (!in.containsKey(PAYMENT_TYPE)) return fail(ERROR_NOT_PAID, "Receipt is not paid");
			if (number(in, PAYMENT_TYPE) == 0) cashPaid += unpaid; else cashlessPaid += unpaid;
		}
		long cashIn = cashPaid + Math.min(unpaid, 0);
		if (receiptType == 2) {
			if (cashIn > cash) return fail(ERROR_NO_CASH, "Not enough cash");
			cashIn = -cashIn;
		}
		cash += cashIn;
		receiptType = 0;
		document();
		return ok();
	}

	public int cancelReceipt() {
		if (call(true) == null) return -1;
		if (receiptType == 0) return fail(ERROR_NO_RECEIPT, "No receipt is open");
		receiptType = 0;
		return ok();
	}

	public int checkDocumentClosed() {
		if (call(true) == null) return -1;
		output.put(DOCUMENT_CLOSED, receiptType == 0);
		output.put(DOCUMENT_PRINTED, true);
		return ok();
	}

	public int continuePrint() {
		return call(true) == null ? -1 : ok();
	}

	public int cashIncome() {
		return cash(1);
	}

	public int cashOutcome() {
		return cash(-1);
	}

	/** The cash in the drawer, in kopecks; for tests. */
	public long cash() {
		return cash;
	}

	/**
	 * Parsing of marking codes is left to the app's own encoder, which it uses when this fails.
	 */
	public int parseMarkingCode() {
		return call(true) == null ? -1 : fail(ERROR_NOT_SUPPORTED, "Marking code parsing not supported");
	}

	/**
	 * Forms the tags given as parameters, in the order set, into one TLV: tag and length as two
	 * bytes each, low byte first, then the value.
	 */
	public int utilFormTlv() {
		Map<Integer, Object> in = call(false);
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		for (Map.Entry<Integer, Object> tag : in.entrySet()) {
			Object value = tag.getValue();
			byte[] bytes = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
			tlv.write(tag.getKey() & 0xFF);
			tlv.write(tag.getKey() >> 8);
			tlv.write(bytes.length & 0xFF);
			tlv.write(bytes.length >> 8);
			tlv.write(bytes, 0, bytes.length);
		}
		output.put(TLV, tlv.toByteArray());
		return ok();
	}

	/**
	 * No marking server is reached: a code given as text is ready at once, as passed.
	 */
	public int beginMarkingCodeValidation() {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		Object code = in.get(MARKING_CODE);
		if (!(code instanceof String) || ((String) code).isEmpty()) return fail(ERROR_PARAM, "Marking code missing");
		validatedCode = (String) code;
		return ok();
	}

	public int getMarkingCodeValidationStatus() {
		if (call(true) == null) return -1;
		output.put(MARKING_READY, true);
		output.put(MARKING_RESULT, validatedCode != null ? VALIDATION_PASSED : 0);
		output.put(MARKING_ERROR, validatedCode != null ? 0L : (long) ERROR_MARKING_CODE);
		output.put(MARKING_ERROR_DESCRIPTION, validatedCode != null ? "" : "No marking code validation");
		return ok();
	}

	public int acceptMarkingCode() {
		if (call(true) == null) return -1;
		if (validatedCode == null) return fail(ERROR_MARKING_CODE, "No marking code validation");
		acceptedCodes.add(validatedCode);
		validatedCode = null;
		return ok();
	}

	public int cancelMarkingCodeValidation() {
		if (call(true) == null) return -1;
		validatedCode = null;
		return ok();
	}

	public int clearMarkingCodeValidationResult() {
		if (call(true) == null) return -1;
		acceptedCodes.clear();
		return ok();
	}

	private int cash(int sign) {
		Map<Integer, Object> in = call(true);
		if (in == null) return -1;
		if (receiptType != 0) return fail(ERROR_RECEIPT_OPENED, "Receipt is open");
		if (shiftOpenedAt == 0) return fail(ERROR_SHIFT_CLOSED, "Shift is closed");
		if (shiftExpired()) return fail(ERROR_SHIFT_EXPIRED, "Shift is longer than 24 hours");
		long sum = kopecks(number(in, CASH_SUM));
		if (sign < 0 && sum > cash) return fail(ERROR_NO_CASH, "Not enough cash");
		cash += sign * sum;
		return ok();
	}

	/**
	 * Starts a call: hands it the parameters set for it and drops the previous call's results.
	 * Returns null, with the error set, when the call needs the connection and it is not open.
	 */
	private Map<Integer, Object> call(boolean device) {
		Map<Integer, Object> in = input;
		input = new LinkedHashMap<>();
		output.clear();
		if (device && !opened) {
			fail(ERROR_NO_CONNECTION, "No connection to the device");
			return null;
		}
		return in;
	}

	private boolean shiftExpired() {
		return shiftOpenedAt != 0 && System.currentTimeMillis() - shiftOpenedAt > SHIFT_LENGTH;
	}

	private void document() {
		if (documents++ == 0) {
			firstDocumentDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
		}
	}

	private static double number(Map<Integer, Object> in, int paramId) {
		Object value = in.get(paramId);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private static long kopecks(double sum) {
		return Math.round(sum * 100);
	}

	private int ok() {
		error = 0;
		errorDescription = "";
		return 0;
	}

	private int fail(int code, String description) {
		error = code;
		errorDescription = description;
		return -1;
	}
}
