package app.ui.main;

import analytics.Analytics;
import types.DocumentType;
import app.fiscal.OfdApi;
import app.fiscal.OfdApiAlt;
import app.intents.DocumentIntents;
import app.model.Client;
import app.model.Document;
import app.model.DocumentItem;
import app.model.Store;
import app.pay.PayApi;
import app.presentation.PresentationHelper;
import app.qr.QrApi;
import fiscal.client.FiscalClient;
import app.resources.CartView;
import app.resources.PaymentPanel;
import app.sale.SaleApi;
import app.dialog.BaseDialogSheet;
import w0.AppSettings;
import w0.ErrorReporter;
import w0.NumberUtils;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.UdsClient;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen fragment. It sends the current document through one of several fiscal, sale, payment
 * or QR backends. Each backend shows a blocking spinner, logs analytics and then hands the
 * finished document to a save or finalize step.
 */
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code that identifies the result of the external cash-register app in
     * onActivityResult. It must stay different from 505, which startSaleActivity uses.
     */
    private static final int REQ_YAROS_PAYMENT = 22;

    private Document document;
    /**
     * Cashless number that belongs with the document copy held for the external cash-register
     * result.
     */
    private String pendingCashless;
    /**
     * Copy of the document handed to the sale activity started with request code 505.
     */
    private Document document2;
    private DocumentType documentType;
    private ArrayList clients;
    private ClientsAdapter clientsAdapter;
    private Client selectedClient;
    private View firstView;
    private View secondView;
    private View thirdView;
    private View fourthView;
    private PaymentPanel paymentPanel;
    private CartView cart;
    private EventHandler eventHandler;
    private BroadcastReceiver receiver;
    private Store store;

    private static void adjustDialogWidth(
            final BottomSheetDialog dialog,
            final DialogInterface dialogInterface) {
        // Only tablets get a fixed width with full height. On phones the sheet keeps its default
        // layout.
        if (LibApp.isTablet()) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(BaseDialogSheet.dialogWidth(dialog), LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void sendKktDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        // Fails fast, before any analytics event or request, when the fragment is detached. The
        // spinner and the error dialog both need this context.
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        // Every send path logs the same trio of events for one document: papp_document_try_create
        // before the request, then papp_document_created or papp_document_error_created, all keyed
        // by uuid and number.
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952720));
        // Not cancelable, so the spinner only closes from one of the callbacks. If neither
        // callback runs, it stays on screen.
        progress.setCancelable(false);
        progress.show();

        OfdApi.send(doc, new OfdApi.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                // Dismissing can throw when the window behind the dialog is already gone. The
                // failure is swallowed so the document is still finished.
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = result.optJSONObject("result_data");
                if (result_data != null) {
                    String link = result_data.optString("link", "");
                    JSONObject text = result_data.optJSONObject("text");
                    if (text != null) {
                        String box;
                        // Version 58 reads the "30" text variant. Every other version reads "42".
                        if (AppSettings.getPrintWidth() == 58) {
                            //text58
                            box = text.optString("30", "");
                        } else {
                            //text80
                            box = text.optString("42", "");
                        }
                        // String.split drops trailing empty strings. An empty box still yields one
                        // empty line, so printLines is called with a single blank entry.
                        String[] linesTxt = box.split("\n");
                        ArrayList<String> lines = new ArrayList<>();
                        for (String line : linesTxt) {
                            lines.add(line);
                        }
                        printLines(TextUtils.isEmpty(doc.getFiscalSign()), lines, link, true);
                        // qr_link is only put when the text block exists. It can hold "" when the
                        // response has no link.
                        params.put("qr_link", link);
                    }
                    // The link is stored whenever result_data exists, even without a text block. A
                    // missing link is stored as "".
                    doc.setUrl(link);
                }
                // The document is marked finished on every success callback, even when result_data
                // is missing. This happens before either save path runs.
                doc.setFiscalized(true);
                // Documents with UDS go through saveDocumentWithProgress when the integration is
                // configured. All others go straight to finalizeDocument with the same arguments.
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                // errorType + "" turns a null error type into the text "null" so the analytics
                // call always gets a string.
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                // Both the dismiss and the error dialog are inside the try, because show() can
                // throw once the captured context's window is gone.
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleUdsResponse(final ProgressDialog progress, final Document doc, final boolean autoPrint,
                                   final boolean fromCheckout, final Integer incomingId, final boolean checkKkt, final boolean checkServer,
                                   final TreeMap<String, String> params,
                                   final UdsClient.PurchaseResult udsResponse) {
        try {
            if (progress.isShowing())
                progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        org.json.JSONObject result = udsResponse.getData();
        String errorTitle;

        // With no data, the error is reported and the method returns. The spinner is already gone
        // and the document is neither finalized nor shown in a dialog.
        if (result == null) {
            ErrorReporter.report(LibApp.getInstance().getString(2131953090));
            return;
        }
        errorTitle = LibApp.getInstance().getString(2131953078);

        // Any response that has an "errorCode" key counts as a failure, whatever its value. Only a
        // response without that key finalizes the document.
        if (!result.has("errorCode")) {
            Analytics.logEvent("papp_uds_success",
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber()
            );
            // add remote id
            String remoteId = result.optString("id", "");
            // An empty or missing "id" keeps the document's existing remote id instead of clearing
            // it.
            if (!TextUtils.isEmpty(remoteId)) {
                doc.setId(remoteId);
            }
            finalizeDocument(doc, autoPrint, fromCheckout, incomingId, checkKkt, checkServer, params);
        } else {
            Analytics.logEvent("papp_uds_error",
                    "error", result.optString("errorCode", "ErrorCode is empty"),
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber()
            );
            try {
                Context context = getContext();
                // Without a context, the failure is recorded only in analytics and no dialog
                // appears.
                if (context != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(errorTitle);
                    StringBuilder txt = new StringBuilder();
                    txt.append(result.optString("errorCode", "ErrorCode is empty"));
                    txt.append("\n");
                    txt.append(result.optString("message", "Message is empty"));
                    JSONArray errors = result.optJSONArray("errors");
                    if (errors != null) {
                        txt.append("\n\n");
                        txt.append("Errors is >>");
                        txt.append("\n");
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.optJSONObject(i);
                            if (error != null) {
                                txt.append("errorCode[" + i + "] >> ");
                                txt.append(error.optString("errorCode", "is empty"));
                                txt.append("\n");
                                txt.append("message[" + i + "] >> ");
                                txt.append(error.optString("message", "is empty"));
                                txt.append("\n");
                                txt.append("field[" + i + "] >> ");
                                txt.append(error.optString("field", "is empty"));
                                txt.append("\n");
                                txt.append("value[" + i + "] >> ");
                                txt.append(error.optString("value", "is empty"));
                                txt.append("\n\n");
                            }
                        }
                    } else {
                        txt.append("\n");
                        txt.append("Errors[] is empty");
                    }
                    builder.setMessage(txt.toString());
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendKktDocumentWithOperator(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952720));
        progress.setCancelable(false);
        progress.show();

        OfdApiAlt.sendWithOperator(doc, new OfdApiAlt.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = result.optJSONObject("result_data");
                if (result_data != null) {
                    if (result_data.optJSONObject("data") != null) {
                        JSONObject data = result_data.optJSONObject("data");
                        String link = data.optString("link", "");
                        String txtCheck = data.optString("txt", "");

                        // Lines are printed and qr_link is recorded only when the response carries
                        // receipt text. The link is still stored on the document below.
                        if (!TextUtils.isEmpty(txtCheck)) {
                            String box = txtCheck;
                            String[] linesTxt = box.split("\n");
                            ArrayList<String> lines = new ArrayList<>();
                            for (String lineTxt : linesTxt) {
                                lines.add(lineTxt);
                            }
                            printLines(TextUtils.isEmpty(doc.getFiscalSign()), lines, link, true);
                            params.put("qr_link", link);
                        }
                        doc.setUrl(link);
                        if (data.optJSONObject("operatorResponse") != null) {
                            JSONObject operatorResponse = data.optJSONObject("operatorResponse");
                            // Any earlier fiscal id is overwritten, with "" when "1040" is absent.
                            doc.setFiscalSign(operatorResponse.optString("1040", ""));
                        }
                    }
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openObjectScreen(final Client object, final DialogInterface dialogInterface, final int i) {
        final Bundle args = new Bundle();

        // prepareForSave runs before serialization so the bundle carries the prepared state of the
        // client.
        object.prepareForSave();
        args.putSerializable("arg_object", object);

        showDialog(2131362282, args);

    }

    private void startYarosKkmIntent(final Document doc, final String cashlessNumber) {
        if (getContext() == null) {
            throw new NullPointerException("context == null");
        }

        Intent intent = new Intent("YAROS_KKM_ACTION");
        // setPackage limits the action to that single package. If it is not installed,
        // resolveActivity returns null and the toast path runs.
        intent.setPackage("kg.yaros.kkm");

        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put("id", doc.getUuid());
            dataJson.put("operation", "INCOME");
            // TextUtils.isEmpty treats null as empty, so a null cashless number sends cashless =
            // false.
            dataJson.put("cashless", !TextUtils.isEmpty(cashlessNumber));

            JSONArray products = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                JSONObject product = new JSONObject();
                product.put("id", item.getProduct().getId());
                product.put("name", item.getProduct().getName());
                // Unit price is derived from the rounded line total, not taken from the product.
                // Quantity is rounded to 3 places and total to 2, then price = total / quantity
                // rounded to 2. For example, quantity 1.5 and total 10.00 give price 6.67. abs()
                // makes return lines, which have negative values, send positive numbers.
                double quantity = NumberUtils.round(Math.abs(item.getQuantity()), 3);
                double price = NumberUtils.round(Math.abs(item.getTotal()), 2);
                price = NumberUtils.round(Math.abs(price / quantity), 2);
                product.put("price", price);
                product.put("quantity", quantity);
                products.put(product);
            }

            dataJson.put("products", products);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("data", dataJson.toString());

        Log.d("AAA", "data >> " + dataJson.toString());

        // The copy and the cashless number are stored before the external app is launched, because
        // its result only arrives later through onActivityResult. They are set even when no app
        // resolves and only the toast is shown.
        this.document = new Document(doc);
        this.pendingCashless = cashlessNumber;

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            Analytics.logEvent("papp_document_try_create", "KKT",
                    "YaKassa",
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber());
            startActivityForResult(intent, REQ_YAROS_PAYMENT);
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953103, Toast.LENGTH_LONG);
            }
        }
    }

    private void onClientOptionSelected(final DialogInterface dialog, final int which) {
        // selectedClient must be set before this option is chosen, since its balance is read
        // directly.
        updateItemPrice(null, -1, selectedClient.getBalance(), "client");
    }

    private void sendFiscalReceipt(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        FiscalClient.sendReceipt(doc, new FiscalClient.ReceiptCallback() {
            @Override
            public void onSuccess() {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    // These fiscal-receipt and pay paths get no response body. They use
                    // saveDocumentSimple and finishDocument, which take no params map.
                    saveDocumentSimple(doc, autoPrint, fromCheckout, incomingId, false, true);
                } else {
                    finishDocument(doc, autoPrint, fromCheckout, incomingId, false, true);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(LibApp.getInstance().getString(2131953095) + ": " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateCustomerDisplay(final HashMap<String, String> params, List pcs) {
        try {
            LibApp.getPresentationManager().update(new PresentationHelper.Update.Request(cart.getItems()));
        } catch (Exception e) {
            Log.e("FrgMain", "updatePresentation: ", e);
            // The caller's map is changed: "error" and "fun" are added before it is sent to
            // analytics.
            params.put("error", e.getLocalizedMessage());
            params.put("fun", "presentationNoContextUpdater");
            Analytics.logEventWithParams("papp_client_display_error", params, null);
        }
    }

    private void startSaleActivity(final Document doc) {
        Intent intent = DocumentIntents.createSale(requireContext(), doc, DocumentType.SALE);
        // The copy is stored even when no intent is created and nothing is launched.
        this.document2 = new Document(doc);
        if (intent != null) {
            startActivityForResult(intent, 505);
        }
    }

    private void sendSaleDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952700));
        progress.setCancelable(false);
        progress.show();

        SaleApi.send(doc, null, null, new SaleApi.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                // Only a non-empty document_id replaces the fiscal id. params is always empty on
                // this path.
                JSONObject result_data = result.optJSONObject("data");
                if (result_data != null) {
                    String documentId = result_data.optString("document_id", "");
                    if (!TextUtils.isEmpty(documentId)) {
                        doc.setFiscalSign(documentId);
                    }
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendPayDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        PayApi.pay(doc, new PayApi.Callback() {

            @Override
            public void onSuccess() {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentSimple(doc, autoPrint, fromCheckout, incomingId, false, true);
                } else {
                    finishDocument(doc, autoPrint, fromCheckout, incomingId, false, true);
                }
            }

            @Override
            public void onError(final int errorType, final String errorMessage) {
                // Here the error type is an int, and + "" converts it to text for analytics.
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(LibApp.getInstance().getString(2131953095) + ": " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendQrDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        QrApi.requestQr(doc, new QrApi.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.current(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = object.optJSONObject("info");

                if (result_data != null) {
                    String link = result_data.optString("qr", "");

                    // An empty "qr" keeps the document's existing link.
                    if (!TextUtils.isEmpty(link)) {
                        doc.setUrl(link);
                    }

                    // The whole response object is passed on, not just the "info" block.
                    onImageReceived(TextUtils.isEmpty(doc.getFiscalSign()), object, true);
                }
                doc.setFiscalized(true);
                // params stays empty here because nothing from the QR response is put into it.
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.current(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static MainFragment newInstance(final Bundle args) {
        final MainFragment fragment = new MainFragment();

        // With null args the fragment keeps no arguments bundle at all, rather than an empty one.
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

}
