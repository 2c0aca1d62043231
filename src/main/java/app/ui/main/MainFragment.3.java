package app.ui.main;

import analytics.Analytics;
import app.kkt.AnalyticsClient;
import k0.Logger2;
import app.model.ApiResult;
import app.model.Client;
import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.OrderItem;
import app.model.Payment;
import app.model.Product;
import app.model.Store;
import types.DocumentType;
import types.ItemKind;
import types.TaxMode;
import app.resources.CartView;
import app.resources.PaymentPanel;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import app.util.DocumentSerializer;
import app.util.ErrorMessages;
import w0.ErrorReporter;
import app.util.KeyboardUtils;
import w0.NumberUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.PosRequests;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.lib.VolleyApiClient.ApiCallback;
import com.mellelor.pos.sberbank.SberAIDLService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "deprecation"})
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private String invoiceKey;
	private DocumentType saleMode;
	private Document cachedDocument;
	private Document document2;

	private View clientPanel;
	private EditText inputField;
	private AutoCompleteTextView clientInput;
	private ItemAdapter clientAdapter;
	private CartView cart;
	private PaymentPanel paymentController;
	private ArrayList<Client> clients;
	private Store currentClient;
	private Client selectedClient;
	private View progressView;
	private View actionsPanel;
	private InputEventHandler clickHandler;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a LocalBinder. The service is cleared on disconnect, so users of
            // it must check for null.
            sberService = ((SberAIDLService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sberService = null;
		}
	};

	// Registers the document on the server. On success it stores the fiscal ticket data, marks the
	// document fiscalized and routes it to the integration save or to finishDocument. Every
	// attempt logs a try_create event followed by either a created or an error_created event.
	private void saveDocument(final Document document, final boolean complete, final boolean registered, final Integer paymentType) {
		Context ctx = getContext();
		// A detached fragment fails here, before any dialog or request is made.
		if (ctx == null) {
			throw new NullPointerException("context == null");
		}

		Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

		final ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.please_wait_kkt));
		progress.setCancelable(false);
		progress.show();

		ApiClient.saveDocument("SaveDoc", document, new ApiCallback() {

			void handleResponse(JSONObject jsonObject) {
				try {
					// The dialog may belong to a window that is already gone, so a failed dismiss
					// is only printed.
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					JSONArray errors = jsonObject.optJSONArray("Errors");
					// Only the first error entry is shown. A non-object entry leaves code -1 and
					// empty text, e.g. code 5 with "x" logs as "5: x".
					if (errors != null && errors.length() > 0) {
						String error = "";
						int errCode = -1;

						JSONObject err = errors.optJSONObject(0);
						if (err != null) {
							errCode = err.optInt("Code", -1);
							error = err.optString("Text", "");
						}

						Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", errCode + ": " + error, "uuid", document.getUuid(), "number", document.getNumber());
						ApiResult result = new ApiResult(false, errCode, error, "");
						showErrorDialog(result);
						return;
					} else {
						JSONObject data = jsonObject.optJSONObject("Data");

						if (data != null) {

							// Numbers missing from the response fall back to the local document
							// number.
							String documentNo = data.optString("CheckNumber", document.getNumber());
							String orderNo = data.optString("CheckOrderNumber", document.getNumber());
							String ticketUrl = data.optString("TicketUrl", "");
							String ticketPrintUrl = data.optString("TicketPrintUrl", "");
							String fiscalTime = data.optString("DateTime", "");
							String shiftNo = data.optString("ShiftNumber", "");
							String cashierName = data.optString("EmployeeName");
							boolean offline = data.optBoolean("OfflineMode", false);

							JSONObject cashboxInfo = data.optJSONObject("Cashbox");
							String uniqueNo = "";
							String regNo = "";
							String orgInn = "";
							String orgAddress = "";
							String ofdName = "";
							String ofdHost = "";

							if (cashboxInfo != null) {
								uniqueNo = cashboxInfo.optString("UniqueNumber", "");
								regNo = cashboxInfo.optString("RegistrationNumber", "");
								orgInn = cashboxInfo.optString("IdentityNumber", "");
								orgAddress = cashboxInfo.optString("Address", "");

								JSONObject ofdInfo = cashboxInfo.optJSONObject("Ofd");
								if (ofdInfo != null) {
									ofdName = ofdInfo.optString("Name", "");
									ofdHost = ofdInfo.optString("Host", ApiClient.getHost());
								}
							}
							// A document without a KKM number clears the session.
							if (TextUtils.isEmpty(document.getFiscalSign())) {
								AppSettings.cancelPending();
							}

							// A missing or non-array TicketPrintFormat is treated as empty, and
							// the lines are loaded instead.
							JSONArray ticketArr;
							try {
								ticketArr = data.getJSONArray("TicketPrintFormat");
							} catch (JSONException e) {
								ticketArr = new JSONArray();
								e.printStackTrace();
							}
							// Without a print format in the response the document lines are loaded separately
							if (ticketArr.length() == 0) {
								loadDocumentLines(document.getUuid(), true);
							} else {
								AppSettings.saveLines(ticketArr, true);
							}

							Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

							try {

								// If building this JSON fails, ticket data stays unset, but the
								// document is still marked fiscalized below.
								JSONObject checkJson = new JSONObject();
								checkJson.put("CheckNumber", documentNo);
								checkJson.put("DateTime", fiscalTime);
								checkJson.put("RegistrationNumber", regNo);
								checkJson.put("Total", document.getTotal());
								checkJson.put("IsOffline", offline);

								document.setFiscalData(checkJson.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							document.setFiscalized(true);

							if (LibHelper.isIntegrationConfigured() && document.isUdsRequired()) {
								MainFragment.this.saveDocumentSimple(document, complete, registered, paymentType, false, true);
							} else {
								finishDocument(document, complete, registered, paymentType, false, true);
							}
							// Returning here keeps the generic error below for a null response or
							// one with neither Errors nor Data.
							return;
						}
					}
				}

				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", "-1", "uuid", document.getUuid(), "number", document.getNumber());
				showErrorDialog(new ApiResult(false, -1, "", ""));
			}

			@Override
			public void onResponse(JSONObject jsonObject) {
				handleResponse(jsonObject);
			}

			@Override
			public void onErrorResponse(VolleyError error) {

				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", error.getMessage(), "uuid", document.getUuid(), "number", document.getNumber());

				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
					bld.setTitle(R.string.error);

					String msg = error.getMessage();

					// ErrorReporter.getMessage is only given a non-empty message; otherwise the
					// error's toString is shown.
					if (!TextUtils.isEmpty(msg)) {
						String errorMsg = ErrorReporter.getMessage(msg);
						bld.setMessage(errorMsg);
					} else {
						bld.setMessage(error.toString());
					}
					bld.setCancelable(false);
					bld.setPositiveButton(R.string.ok, null);
					bld.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Prints the document through the register client. When complete is true, the session is
	// cleared before printing, whatever the outcome.
	private void submitDocumentToTerminal(final Document document, final boolean complete, final boolean registered, final Integer paymentType) {

		Context ctx = getContext();
		if (ctx == null) {
			throw new NullPointerException("ctx == null");
		}
		Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getContext().getString(R.string.please_wait_enterprise));
		progress.setCancelable(false);
		progress.show();

		final Activity activity = getActivity();
		AnalyticsClient kktClient = AnalyticsClient.getInstance();
		if (complete) {
			AppSettings.cancelPending();
		}
		kktClient.printDocument(document, new AnalyticsClient.KktOperationListener() {

			private void showKktError(int errorCode, int errFfdCode, String errorDesc, final Document document, final ProgressDialog progress, final Context ctx) {
				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
						"error", "[" + errorCode + "][" + errFfdCode + "] " + errorDesc, "uuid", document.getUuid(), "number", document.getNumber());
				try {
					if(progress.isShowing())
						progress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
					String errorTitle = getResources().getString(R.string.error_kkt_code, String.valueOf(errorCode), String.valueOf(errFfdCode));
					bld.setTitle(errorTitle);
					bld.setMessage(errorDesc);
					bld.setPositiveButton(R.string.ok, null);
					bld.show();

				} catch (Exception e) {
					e.printStackTrace();
					ErrorReporter.report(errorDesc);
				}
			}

			private void handleSuccess(Document document, ProgressDialog progress, boolean complete, boolean registered, Integer paymentType) {
				Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());
				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				document.setFiscalized(true);

				if (LibHelper.isIntegrationConfigured() && document.isUdsRequired()) {
					MainFragment.this.saveDocumentSimple(document, complete, registered, paymentType, false, true);
				} else {
					finishDocument(document, complete, registered, paymentType, false, true);
				}
			}

			@Override
			public void onSuccess() {

				// Results are moved to the UI thread because they touch dialogs. If no activity
				// was attached when printing started, results are not handled here.
				if (activity != null) {
					activity.runOnUiThread(() -> handleSuccess(document, progress, complete, registered, paymentType));
				}
			}

			@Override
			public void onError(int errorCode, String errorDesc, int errFfdCode, String errFfdDesc) {

				if (activity != null) {
					activity.runOnUiThread(() ->  showKktError(errorCode, errFfdCode, errorDesc, document, progress, ctx));
				}
			}
		});
	}

	// Handles the result intent of the external payment app. A missing intent, a result other than
	// RESULT_OK or missing extras all show the generic UNKNOWN error. When "isSuccess" is false,
	// the "errors" list is mapped to a message. Any exception thrown on the success path,
	// including a failed cast of "data", is shown through its localized message.
	private void handleMkassaResult(Intent response, int resultCode) {
		if (response == null || !(resultCode == Activity.RESULT_OK) || response.getExtras() == null) {
			ErrorMessages.ErrorCode error = ErrorMessages.ErrorCode.UNKNOWN;
			showErrorMessage(requireContext().getString(error.getResId()));
			return;
		}
		Bundle extras = response.getExtras();
		if (!extras.getBoolean("isSuccess")) {
			ArrayList<String> errors = response.getExtras().getStringArrayList("errors");
			showErrorMessage(requireContext().getString(ErrorMessages.messageFor(errors)));
		} else {
			try {
				Serializable responseObj = extras.getSerializable("data");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) responseObj;

				if (document2 != null && data != null) {
					document2.setUrl((String) data.get("url"));

					JSONObject fiscalDataJson = new JSONObject(data);
					Log.d("FrgMain", "onMkassaResponseReceived: meta = " + fiscalDataJson.toString());
					// String.valueOf turns a missing "id" into the text "null" rather than a null
					// reference.
					final String fiscalId = String.valueOf(data.get("id"));
					document2.setFiscalSign(fiscalId);
					document2.setFiscalized(true);
					document2.setInvoiceKey(invoiceKey);

					// Every payment gets the same fiscal JSON, so all payments of one receipt
					// share one fiscal record.
					ArrayList<Payment> payments = document2.getPayments();
					for (Payment payment : payments) {
						payment.setFiscalData(fiscalDataJson.toString());
					}

					document2.setFiscalData(fiscalDataJson.toString());
					document2.setFiscalData(fiscalDataJson.toString());

					String docJsonData = new DocumentSerializer().toJson(document2);

					// The serialized document is stored before it is handed on to saving or
					// finishing.
					AppSettings.saveDocumentJson(docJsonData, document2.getStoreId(), true);

					if(LibHelper.isIntegrationConfigured() && document2.isUdsRequired()) {
						saveDocumentSimple(document2, true, false, null, false, true);
					} else {
						finishDocument(document2, true, false, null, false, true);
					}

					Analytics.logEvent("PAPP_MKassa_sale", "docNum", document2.getNumber(), "docId", document2.getId());
				} else {
					showErrorMessage(getString(R.string.kkm_error));
				}

			} catch (Exception ex) {
				showErrorMessage(ex.getLocalizedMessage());
			}
		}
	}

	private void saveDocumentSimple(Document document, boolean complete, boolean registered, Integer paymentType, boolean saveToDb, boolean removeItems) {
		saveDocumentWithProgress(document, complete, registered, paymentType, saveToDb, removeItems, null);
	}

	// The spinner stays up until handleUdsResponse receives the purchase result. printParams is
	// null when called through saveDocumentSimple.
	final void saveDocumentWithProgress(final Document document, final boolean complete, final boolean registered, final Integer paymentType, boolean saveToDb, boolean removeItems, final TreeMap<String, Object> printParams) {
		Context ctx = getContext();

		if (ctx == null) {
			throw new NullPointerException("ctx == null");
		}

		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.please_wait_enterprise_print_using_, LibHelper.getIntegrationName()));
		progress.setCancelable(false);
		progress.show();

		PosRequests.sendPurchase("SaveDoc", document.toPurchaseJson(), result -> handleUdsResponse(progress, document, complete, registered, paymentType, saveToDb, removeItems, printParams, result));
	}

	private void showDiscountDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_discount_));
		args.putString("arg_product_id", item.getProduct().getId());
		args.putInt("arg_product_position", position);

		String discountPercent = NumberUtils.format(item.getDiscount(), 2, true);
		String discountMoney = NumberUtils.format(item.getDiscountAmount(), 2, true);

		args.putString("arg_dialog_percent", discountPercent);
		args.putString("arg_dialog_money", discountMoney);

		args.putDouble("arg_dialog_total", item.getTotal());

		// A non-zero money discount opens the dialog in money mode; otherwise it opens in percent
		// mode.
		int itemId = item.getDiscountAmount() != 0 ? R.id.action_set_discount_via_money : R.id.action_set_discount_via_percent;
		args.putInt("arg_dialog_discount_type", itemId);

		showDialog(R.id.dlg_set_discount, args);
	}

	// The barcode is a one-shot handoff through preferences. Both keys are removed before use, so
	// a value is consumed once, and it is dropped if a dialog is showing.
	private void searchBarcodeFromPrefs() {
		Log.v("POSPAY", "searchBarcodeByPrefs");

		SharedPreferences prefs = LibApp.getPreferences();
		if (prefs != null) {
			String bc = prefs.getString("arg_barcode", "").trim();
			// Without a stored field, the value goes to the barcode input.
			int field = prefs.getInt("arg_barcode_field", R.id.action_input_barcode);

			Log.v("POSPAY", "searchBarcodeByPrefs bc>>" + bc);

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("arg_barcode");
			editor.remove("arg_barcode_field");
			editor.apply();

			if (!TextUtils.isEmpty(bc) && !isDialogShown()) {
				Log.v("POSPAY", "searchByBarcode bc>>" + bc);
				fillSearchField(bc, field);
			}
		}
	}

	private void showMarkingDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();

		args.putString("arg_product_id", item.getProduct().getId());
		args.putString("arg_product_marking_type", item.getProduct().getMarkingType());
		args.putInt("arg_product_position", position);

		// The price is passed as an int with 0 decimal places, so any fraction is not carried to
		// the dialog.
		int price = NumberUtils.round(item.getPrice(), 0);

		args.putInt("arg_product_price", price);
		args.putString("arg_product_name", item.getProduct().getName());

		showDialog(R.id.dlg_marking, args);
	}

	// Field ids other than these two are ignored.
	private void fillSearchField(String value, int field) {
		switch (field) {
			case R.id.action_input_client_name:
				if (clientInput != null) {
					clientInput.requestFocus();
					clientInput.setText(value);
				}
				break;
			case R.id.action_input_barcode:
				if (inputField != null) {
					inputField.requestFocus();
					inputField.setText(value);
				}
				break;
		}
	}

	// The duration is measured from before the request and is reported only on a successful
	// response.
	private void sendDocumentToServer(final Document document, final boolean plainDoc, final boolean shiftOpened, TreeMap<String, Object> printParams) {
		final long now = Clock.now();

		VolleyApiClient.createDocument("SaveDoc", document, document.getParams().getType(), document.toDataJson(), new ApiCallback() {

			@SuppressWarnings("unchecked")
			public void handleResponse(JSONObject resp) {

				String err = "";
				// Success requires "status" to be true; a null response counts as failure.
				if (resp != null && resp.optBoolean("status", false)) {
					Log.v("DOC", "responce doc >> " + resp);
					sendCreateDocumentMetric(document, plainDoc, shiftOpened, Clock.now() - now);
					DocumentType type = document.getParams().getType();
					JSONObject data = resp.optJSONObject("data");
					if (data != null) {
						String id = data.optString("_id", "");
						document.setId(id);
						document.setSynced(true);

						// Refresh the payment panel only if it still shows this same document
						Document printingDocument = paymentController.getDocument();
						// A document is treated as the same when the customer id and the exact
						// total match.
						if (paymentController.isShowing() && printingDocument != null
								&& TextUtils.equals(printingDocument.getCustomerId(), document.getCustomerId())
								&& Double.compare(printingDocument.getTotal(), document.getTotal()) == 0) {
							paymentController.showDocument(document, printParams);
						}

						if (type == DocumentType.SALE) {

							// For sales, the server may return the recipient as "to". Fields
							// missing from it keep their current values.
							JSONObject to = data.optJSONObject("to");
							if (to != null) {

								Client2 documentClient = document.getTarget();
								String clientId = documentClient.getId();
								clientId = to.optString("_id", clientId);
								documentClient.setId(clientId);

								String clientName = documentClient.getName();
								clientName = to.optString("name", clientName);
								documentClient.setName(clientName);

								document.setTarget(documentClient);

								final String customerId = documentClient.getId();
								if (!TextUtils.isEmpty(customerId)) {

									// Refreshes the client from the server into the cache. The
									// selected client is replaced only if it still has the same
									// id.
									VolleyApiClient.getClient("SaveClient", customerId, new ApiCallback() {

										public void handleResponse(JSONObject result) {

											if (result != null && result.optBoolean("status", false)) {
												JSONObject clientData = result.optJSONObject("data");
												if (clientData != null) {
													Client client = Client.fromJson(clientData);
													if (client != null) {

														CacheManager.updateClient(client);
														if (selectedClient != null && TextUtils.equals(selectedClient.getId(), customerId)) {
															selectedClient = client;
														}

														updateClientList(CacheManager.getClients(), selectedClient);
													}
												}
											}
										}

										@Override
										public void onResponse(JSONObject response) {
											handleResponse(response);
										}

										@Override
										public void onErrorResponse(VolleyError error) {
											Logger2.logError(error);
										}
									});
								}
							}
						}

						CacheManager.updateDocumentAsync(document);
					}
				} else {
					if (resp != null) {
						err = resp.optString("error", "");
					}
					// Errors "508" and "409" are not reported; any other failure, including a null
					// response, is.
					if (!TextUtils.equals(err, "508") && !TextUtils.equals(err, "409")) {
						ErrorReporter.report(resp);
					}
				}
			}

			@Override
			public void onResponse(JSONObject jsonObject) {
				handleResponse(jsonObject);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger2.logError(error);
			}
		});
	}

	// Checks run in order: empty cart, no client, bonus, then the integration with sale mode and
	// included taxes. Anything else goes straight to checkout.
	private void onCheckoutClick() {

		if (cart.hasItems()) {

			if (selectedClient == null) {

				try {
					LibHelper.showToast(getActivity(), R.string.please_choose_client, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (LibHelper.getBonusEnabled()) {
				// The bonus dialog opens only for a client that can sell in sale mode; otherwise
				// checkout runs directly.
				if (selectedClient.canSell() && saleMode == DocumentType.SALE) {
					Bundle args = new Bundle();
					args.putSerializable("arg_client", selectedClient);
					args.putSerializable("arg_doc", getCurrentDocument());
					showDialog(R.id.dlg_bonus, args);
				} else {
					getCurrentDocument();
					checkout();
				}
			} else if (LibHelper.isIntegrationConfigured() && saleMode == DocumentType.SALE && LibHelper.getTaxesType().getMode() == TaxMode.INCLUDE) {
				Bundle args = new Bundle();
				args.putSerializable("arg_doc", getCurrentDocument());
				showDialog(R.id.dlg_bonus_mkassa, args);
			} else {
				getCurrentDocument();
				checkout();
			}
		} else {
			try {
				LibHelper.showToast(getActivity(), R.string.text_empty_bill, Toast.LENGTH_SHORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendCreateDocumentMetric(Document document, boolean plainDoc, boolean shiftOpened, long duration) {
		String sourceName = null;
		// A source id of -1 means no source, so the name stays null.
		if (DeviceMode.getSourceId() != -1) {
			sourceName = DeviceMode.getSourceName();
		}

		boolean hasMarkingItem = false;
		// The loop stops at the first item whose product requires marking.
		for (DocumentItem item : document.getItems()) {
            if (item.getProduct().isMarkingRequired()) {
                hasMarkingItem = true;
                break;
            }
        }

		JSONObject metric = LibHelper.buildEvent("createDocument", document.buildMetrics(plainDoc, shiftOpened, duration, false, sourceName, hasMarkingItem));

		Log.v("METRIC", "metric >> " + metric);
		VolleyApiClient.sendMetrics("FrgMain", metric, new ApiCallback() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v("METRIC", "response >> " + response);
				Logger2.logInfo(String.valueOf(response));
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v("METRIC", "error >> " + error.getMessage());
				Logger2.logError(error);
			}
		});
	}

	private void showPriceDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_price_));
		args.putString("arg_product_id", item.getProduct().getId());
		args.putInt("arg_product_position", position);

		String price = NumberUtils.format(item.getPrice(), 2, true);
		args.putString("arg_dialog_ext", price);
		args.putInt("arg_dialog_digit", 2);

		showDialog(R.id.dlg_set_price, args);
	}

	private void showQuantityDialog(DocumentItem item, int position) {
		Product product = item.getProduct();

		// SET items take whole quantities. Other kinds allow three decimal places.
		int digit = product.getTypeInfo().getKind() == ItemKind.SET ? 0 : 3;

		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_quantity_));
		args.putString("arg_product_id", product.getId());
		args.putInt("arg_product_position", position);

		String quantity = NumberUtils.format(item.getQuantity(), digit, true);
		args.putString("arg_dialog_ext", quantity);
		args.putInt("arg_dialog_digit", digit);
		args.putBoolean("arg_dialog_is_weight", product.isWeight());

		showDialog(R.id.dlg_set_quantity, args);
	}

	// No stores shows a toast that depends on whether a sync has happened. One store opens
	// directly, and several stores open a chooser.
	private void selectRegister() {
		ArrayList<OrderItem> orders = LibHelper.getUserCashAccounts();
		if (orders.isEmpty()) {
			if (CacheManager.hasSyncTimestamp()) {
				ErrorReporter.showError(LibApp.getContext().getString(R.string.error_no_stores));
			} else {
				ErrorReporter.showError(LibApp.getContext().getString(R.string.error_no_stores_synced));
			}
		} else if (orders.size() == 1) {
			openOrder(orders.get(0));
		} else {

			Bundle args = new Bundle();
			args.putSerializable("arg_registers", orders);
			showDialog(R.id.dlg_open_order, args);
		}
	}

	private void onRegisterSelected(OrderItem order) {
		KeyboardUtils.hideKeyboard(requireActivity());
		registerDevice(order);
	}

}
