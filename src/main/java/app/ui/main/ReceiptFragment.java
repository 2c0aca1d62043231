/*
 * Shows one document as a receipt, with header, parties, totals, bonus and item lines, and offers
 * share, print and return actions from a popup menu. The document comes from saved state or
 * arguments and is bound into the views by bindDocument. When actions are wanted,
 * FetchDocumentTask fetches the document again from the server and then sets the shared volatile
 * loaded flag. A return waits for that flag on a background thread, polling each second, then goes
 * on through DismissRunnable on the main looper. Printing either registers the check with the
 * server, loads the print format, or sends the document for local printing, and API errors end in
 * an error dialog.
 */
package app.ui.main;

import app.model.Document;
import app.model.Store;
import app.model.CashAccount;
import app.model.ApiResult;
import app.model.DocumentItem;
import app.model.Product;

import types.DocumentType;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.resources.ActionPopup;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActReturnBySale;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w0.AppSettings;
import w0.CacheManager;
import w0.ErrorReporter;
import w0.NumberUtils;

import k0.Logger2;

public class ReceiptFragment extends BaseFragment {
   /**
    * Passed as the first argument of every ApiClient and VolleyApiClient call made here.
    */
   private static final String TAG = "r";

   private DateFormat dateFormat;
   private ActionPopup actionMenu;
   private ItemAdapter itemAdapter;
   private TextView numberLabel, statusLabel, totalLabel, bonusLabel;
   /**
    * Set false by bindDocument before each fetch and true by the fetch callbacks on success or
    * failure; startReturnFlow reads it on the main thread and the wait thread polls it, hence
    * volatile.
    */
   private volatile Boolean loaded = false;

   /**
    * Null until onCreateView runs; bindDocument uses it as the sign that the views exist and
    * returns early without it.
    */
   private ViewGroup contentView;

   private TextView title, taxMode;
   private TextView subtotal, discount, bonus, total, employee, dateText, shift;
   private TextView firstParty, secondParty;

   private ListView itemList;

   /**
    * The document shown; bindDocument and a successful fetch replace it, and onSaveInstanceState
    * stores it under arg_object.
    */
   private Document document;

   /**
    * Builds the rows of the totals dialog: a cash row and a noncash row only when their sums are
    * above zero, then a bold total row that is always present. For cash 0, card 500 and total 500
    * the result is two rows, noncash 500 and bold total 500.
    */
   private List buildSummaryRows(Document doc) {
      List rows = new ArrayList();
      double cash = doc.getCashSum();
      double noncash = doc.getCardSum();
      double total = doc.getTotal();
      if (cash > 0) rows.add(new SummaryRow(R.string.cash, cash));
      if (noncash > 0) rows.add(new SummaryRow(R.string.noncash, noncash));
      rows.add(new SummaryRow(R.string.total_payments, total, true));
      return rows;
   }

   /**
    * Fetches the ticket of the current document by its uuid behind a non-cancelable spinner; on
    * success the Lines array of Data is stored through AppSettings.saveLines.
    */
   private void loadPrintFormat() {
      final ProgressDialog progress = new ProgressDialog(getContext());
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progress.setMessage(getString(R.string.please_wait));
      progress.setCancelable(false);
      progress.show();

      ApiClient.getTicketById(TAG, document.getUuid(), new VolleyApiClient.ApiCallback() {
         public void handleResponse(JSONObject response) {
            try {
               // The dialog is closed first on every path, inside try, so a failed dismiss, for
               // example once the window is gone, cannot stop the response handling.
               if (progress.isShowing()) {
                  progress.dismiss();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (response != null) {
               // Only the first entry of a non-empty Errors array is shown; the return below also
               // ends handling when that entry is not an object, so no other message appears.
               JSONArray errors = response.optJSONArray("Errors");
               if (errors != null && errors.length() > 0) {
                  JSONObject errObj = errors.optJSONObject(0);
                  if (errObj != null) {
                     int code = errObj.optInt("Code", -1);
                     String text = errObj.optString("Text", "");

                     ApiResult result = new ApiResult(false, code, text, "");
                     showErrorDialog(result);
                  }
                  return;
               }

               JSONObject data = response.optJSONObject("Data");
               if (data != null) {
                  try {
                     // A missing Lines array is caught and only printed, and the early return
                     // skips the general error below.
                     AppSettings.saveLines(data.getJSONArray("Lines"), Boolean.FALSE);
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
                  return;
               }
            }
            // Reached when the response is null or has neither Errors entries nor a Data object.
            String message = "";
            ErrorReporter.showError(message);
         }

         @Override
         public void onResponse(JSONObject response) {
            handleResponse((JSONObject) response);
         }

         @Override
         public void onErrorResponse(VolleyError error) {
            try {
               if (progress.isShowing()) {
                  progress.dismiss();
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            // Network failures are only reported and logged; no dialog is shown here.
            ErrorReporter.report(error);
            Logger2.logException(error);
         }
      });
   }

   /**
    * Called on the main thread by DismissRunnable once loaded is true; closes the wait dialog and
    * runs startReturnFlow again, which now takes the loaded branch.
    */
   final void onWaitFinished(final ProgressDialog progress) {
      try {
         if (progress.isShowing()) {
            progress.dismiss();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      startReturnFlow();
   }

   /**
    * Runs on the thread from startWaitThread and sleeps one second at a time until loaded turns
    * true, so the flag is checked about once a second; an interrupt is only printed and the wait
    * goes on. The dialog is then handed to the main looper because views may only be touched
    * there.
    */
   private void waitUntilLoaded(final ProgressDialog progress) {
      while (!loaded) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      new Handler(Looper.getMainLooper()).post(new DismissRunnable(this, progress));
   }

   /**
    * OK button handler of the totals dialog; which is ignored.
    */
   private static void dismissDialog(final DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   /**
    * Retry handler of the code 19 error dialog: resolves a store name and resends the document
    * through AppSettings.sendDocumentRequest. A sale uses its source account and a return its
    * target; a Store gives its name directly, another account is looked up by id in the store
    * cache, and a failure or missing store leaves the name as -. Other document types are resent
    * with -.
    */
   private void onPrintRetry(final DialogInterface dialog, int which) {
      String accountName = "-";
      switch (document.getParams().getType()) {
         case SALE:
            try {
               CashAccount account = document.getSource();
               if (account != null) {
                  if (account instanceof Store) {
                     accountName = ((Store) account).getName();
                  } else {
                     Store store = CacheManager.getStoreById(account.getId());
                     if (store != null) {
                        accountName = store.getName();
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;

         case RETURN_SALE:
            try {
               CashAccount account = document.getTarget();
               if (account != null) {
                  if (account instanceof Store) {
                     accountName = ((Store) account).getName();
                  } else {
                     Store store = CacheManager.getStoreById(account.getId());
                     if (store != null) {
                        accountName = store.getName();
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
      }
      AppSettings.sendDocumentRequest(document, accountName, null, Boolean.FALSE);
   }

   /**
    * Handles a popup item id for share, print or return; any other id does nothing.
    */
   private void onActionSelected(int action) {
      switch (action) {
         case R.id.action_share:
            if (document != null) {
               // Sharing needs a fiscalized document with a server id, because the link is built
               // from that id; otherwise a toast is shown, and a failure of the toast is only
               // printed.
               if (document.isFiscalized() && !TextUtils.isEmpty(document.getId())) {
                  DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                  Resources res = LibApp.getAppResources();
                  // The timestamp is in seconds and is scaled to milliseconds for DateFormat, so
                  // 60 becomes 60000.
                  String date = res.getString(R.string.fiscal_date) + ": " + dateFormat.format(document.getTimestamp() * 1000L);
                  String text = document.getPrefix() + " " + document.getNumber() + " (" + date + ")";

                  // The shared text is a PDF link on the document server built from the id, while
                  // the subject carries prefix, number and fiscal date.
                  String path = VolleyApiClient.docServerUrl + "/print/check/" + document.getId() + ".pdf";
                  if (!TextUtils.isEmpty(path)) {
                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                     sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                     sendIntent.putExtra(Intent.EXTRA_TEXT, path);

                     startActivity(Intent.createChooser(sendIntent, res.getString(R.string.send_message)));
                  }
               } else {
                  try {
                     LibHelper.showToast(getActivity(), R.string.error_share_unregistered_check, Toast.LENGTH_SHORT);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
            break;

         case R.id.action_print:
            // Resolved the same way as in onPrintRetry and used only for the offline send below.
            String accountName = "-";
            boolean supported = true;
            switch (document.getParams().getType()) {
               case SALE:
                  try {
                     CashAccount account = document.getSource();
                     if (account != null) {
                        if (account instanceof Store) {
                           accountName = ((Store) account).getName();
                        } else {
                           Store store = CacheManager.getStoreById(account.getId());
                           if (store != null) {
                              accountName = store.getName();
                           }
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  break;

               case RETURN_SALE:
                  try {
                     CashAccount account = document.getTarget();
                     if (account != null) {
                        if (account instanceof Store) {
                           accountName = ((Store) account).getName();
                        } else {
                           Store store = CacheManager.getStoreById(account.getId());
                           if (store != null) {
                              accountName = store.getName();
                           }
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  break;

               // Types other than SALE and RETURN_SALE are logged and not printed.
               default:
                  supported = false;
                  Logger2.logMessage("default: " + document.getParams().getType());
                  break;
            }

            // With a connection, a fiscalized document that has no check from the register yet
            // (isRegistered) asks for confirmation and is then registered through registerCheck;
            // an unfiscalized one only shows a toast. A document with its check only loads the
            // print format. Without a connection the document is printed locally at once.
            if (supported) {
               if (ApiClient.isConnected()) {
                  if (document.isRegistered()) {
                     if (document.isFiscalized()) {
                        showOfflineConfirm();
                     } else {
                        LibHelper.showToast(getContext(), R.string.error_reprint_unregistered_check, Toast.LENGTH_SHORT);
                     }
                  } else {
                     loadPrintFormat();
                  }
               } else {
                  AppSettings.sendDocumentRequest(document, accountName, null, Boolean.FALSE);
               }
            }
            break;

         case R.id.action_return:
            startReturnFlow();
            break;
      }
   }

   /**
    * Starts a return of a sale; other types and a null document do nothing. The server copy must
    * be loaded first, because the paid amount check depends on it, so until then a wait thread is
    * started that comes back here through onWaitFinished. A total above the paid amount, such as
    * total 100 and paid 60, is refused with a dialog, while paid 100 opens the return screen.
    */
   private void startReturnFlow() {
      if (document != null) {
         if (document.getParams().getType() == DocumentType.SALE) {
            if (loaded) {
               if (document.getTotal() > document.getPaidAmount()) {
                  AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                  alertDialog.setTitle(R.string.return_unavailable);
                  alertDialog.setMessage(R.string.receipt_payment_pending);
                  alertDialog.setPositiveButton(R.string.close, null);
                  alertDialog.show();
               } else {
                  // The return screen gets a new Document built from the current one, under
                  // request code 172, which onActivityResult checks.
                  launchReturnActivity(new Document(document));
               }
            } else {
               /* wait thread start */
               startWaitThread();
            }
         }
      }
   }

   /**
    * Shows a non-cancelable spinner and starts a plain thread that waits for loaded; the dialog is
    * closed later by onWaitFinished, not here.
    */
   private void startWaitThread() {
      final ProgressDialog progress = new ProgressDialog(getContext());
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progress.setMessage(getString(R.string.please_wait_title));
      progress.setCancelable(false);
      progress.show();

      new Thread(new Runnable() {
         public void run() {
            waitUntilLoaded(progress);
         }
      }).start();
   }

   /**
    * Positive button of the confirmation dialog: closes it, then registers the check.
    */
   private void onRegisterConfirmed(DialogInterface dialog, int which) {
      dialog.dismiss();
      registerCheck();
   }

   /**
    * Asks for confirmation before registering; cancel only closes the dialog.
    */
   private void showOfflineConfirm() {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
      alertDialog.setTitle(R.string.receipt_offline_mode);
      alertDialog.setMessage(R.string.receipt_no_ofd_warning);
      alertDialog.setNegativeButton(R.string.cancel, null);
      alertDialog.setPositiveButton(R.string.continue_button, (dialog, which) -> onRegisterConfirmed(dialog, which));
      alertDialog.show();
   }

   /**
    * Sends the document with its payments as a check behind a spinner. On success the returned
    * fields fill a fiscal data JSON stored on the document and the print format is saved or
    * fetched. The document is then marked successful, cached, and its result is pushed back to the
    * server.
    */
   private void registerCheck() {
      final ProgressDialog progress = new ProgressDialog(getContext());
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progress.setMessage(getString(R.string.please_wait));
      progress.setCancelable(false);
      progress.show();

      ApiClient.sendCheck(TAG, document, document.getPayments(), "", new VolleyApiClient.ApiCallback() {
         public void handleResponse(JSONObject response) {
            try {
               if (progress.isShowing()) {
                  progress.dismiss();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (response != null) {
               JSONArray errors = response.optJSONArray("Errors");
               // As in loadPrintFormat, only the first error is shown and handling stops.
               if (errors != null && errors.length() > 0) {
                  JSONObject errObj = errors.optJSONObject(0);
                  if (errObj != null) {
                     int code = errObj.optInt("Code", -1);
                     String text = errObj.optString("Text", "");

                     ApiResult result = new ApiResult(false, code, text, "");
                     showErrorDialog(result);
                  }
                  return;
               }

               JSONObject data = response.optJSONObject("Data");
               if (data != null) {
                  // CheckNumber and CheckOrderNumber fall back to the document number when absent;
                  // the other text fields fall back to empty strings.
                  String checkNumber = data.optString("CheckNumber", document.getNumber());
                  String checkOrderNumber = data.optString("CheckOrderNumber", document.getNumber());
                  String ticketUrl = data.optString("TicketUrl", "");
                  String fiscalDate = data.optString("DateTime", "");
                  String shiftNumber = data.optString("ShiftNumber", "");
                  String empName = data.optString("EmployeeName");
                  boolean offline = data.optBoolean("OfflineMode", false);
                  JSONObject cashbox = data.optJSONObject("Cashbox");
                  String regNumber = "";
                  if (cashbox != null) {
                     String fiscalNumber = cashbox.optString("UniqueNumber", "");
                     regNumber = cashbox.optString("RegistrationNumber", "");
                     String taxId = cashbox.optString("IdentityNumber", "");
                     String taxAddress = cashbox.optString("Address", "");

                     JSONObject ofd = cashbox.optJSONObject("Ofd");
                     if (ofd != null) {
                        String ofdName = ofd.optString("Name", "");
                        String ofdHost = ofd.optString("Host", ApiClient.getOfdHost());
                     }
                  }

                  // Load print format
                  JSONArray printFormat;
                  try {
                     // A missing TicketPrintFormat counts as empty, which starts a separate fetch
                     // through loadPrintFormat; a non-empty one is saved directly.
                     printFormat = data.getJSONArray("TicketPrintFormat");
                  } catch (JSONException e) {
                     printFormat = new JSONArray();
                     e.printStackTrace();
                  }

                  if (printFormat.length() == 0) {
                     loadPrintFormat();
                  } else {
                     AppSettings.saveLines(printFormat, Boolean.FALSE);
                  }

                  try {
                     // Records CheckNumber, DateTime, RegistrationNumber (empty without a
                     // Cashbox), Total and IsOffline as the fiscal data string; a JSON error
                     // leaves the fiscal data unchanged.
                     JSONObject json = new JSONObject();
                     json.put("CheckNumber", checkNumber);
                     json.put("DateTime", fiscalDate);
                     json.put("RegistrationNumber", regNumber);
                     json.put("Total", document.getTotal());
                     json.put("IsOffline", offline);

                     document.setFiscalData(json.toString());
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }

                  // Status true with code 0 marks success; the same result is cached with the
                  // document and sent to updateDocument.
                  final ApiResult result = new ApiResult(true, 0, "", "");

                  document.setResult(result);
                  CacheManager.addOrUpdateDocumentAsync(document);

                  // Both callbacks of this update are empty, so its outcome does not change the
                  // screen.
                  VolleyApiClient.updateDocument(TAG, document.getId(), document.getParams().getType(), result.toJson(), new VolleyApiClient.ApiCallback() {
                     public void handleResponse(JSONObject response) {
                     }

                     @Override
                     public void onResponse(JSONObject response) {
                        handleResponse((JSONObject) response);
                     }

                     @Override
                     public void onErrorResponse(VolleyError error) {
                     }
                  });
                  return;
               }
            }
            // Reached when the response is null or has neither Errors entries nor a Data object.
            String message = "";
            ErrorReporter.showError(message);
         }

         @Override
         public void onResponse(JSONObject response) {
            handleResponse((JSONObject) response);
         }

         @Override
         public void onErrorResponse(VolleyError error) {
            try {
               if (progress.isShowing()) {
                  progress.dismiss();
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            ErrorReporter.report(error);
            Logger2.logException(error);
         }
      });
   }

   /**
    * Opens ActReturnBySale with the document under its KEY_DOCUMENT_SALE extra; the result arrives
    * in onActivityResult with code 172.
    */
   private void launchReturnActivity(Document doc) {
      Context context = getContext();
      Intent intent = new Intent(context, ActReturnBySale.class);
      intent.putExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE", doc);
      startActivityForResult(intent, 172);
   }

   /**
    * Builds the popup for the menu button: share only for non-cashiers, print always, and return
    * only for a sale without earlier returns. A null button leaves actionMenu unchanged, and item
    * clicks go to onActionSelected.
    */
   private void setupActionMenu(ImageButton menu) {
      if (menu == null) {
         return;
      }

      List items = new ArrayList();

      if (!LibHelper.isCashier()) {
         items.add(ActionPopup.itemFor(ActionPopup.PopupAction.SHARE));
      }

      items.add(ActionPopup.itemFor(ActionPopup.PopupAction.PRINT));

      // Verify if document is sale and doesn't have any return before
      if (document != null) {
         if (document.getParams().getType() == DocumentType.SALE && !document.hasReturns()) {
            items.add(ActionPopup.itemFor(ActionPopup.PopupAction.RETURN));
         }
      }

      actionMenu = new ActionPopup(getActivity(), items, menu);
      actionMenu.setListener(action -> onActionSelected(action));
   }

   /**
    * Only a result for request code 172 with RESULT_OK and a non-null returned document opens the
    * totals dialog; anything else is ignored after the superclass call.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if (172 != requestCode) {
         return;
      }

      if (resultCode == Activity.RESULT_OK) {
         if (data != null) {
            final Document doc = (Document) data.getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT");
            if (doc != null) {
               showTotalsDialog(doc);
            }
         }
      }
   }

   /**
    * Requests the document again from the server by its id. doInBackground only issues the
    * request, and the callbacks, not onPostExecute, replace the document and set loaded.
    */
   private class FetchDocumentTask extends AsyncTask<Void, Void, Void> {
      protected Void fetchDocument(Void... res) {
         VolleyApiClient.getDocument(TAG, document.getId(), new VolleyApiClient.ApiCallback() {
            public void handleResponse(JSONObject response) {
               Log.d("DOC", "Response >> " + response.toString());
               // A response without a true status flag is reported, and loaded is still set below
               // so a waiting return can go on.
               if (!response.optBoolean("status", false)) {
                  ErrorReporter.report(response);
               } else {
                  JSONArray array = response.optJSONArray("data");
                  // Only the first element of the "data" array is used; without the array loaded is
                  // still set below.
                  Document doc = null;
                  try {
                     doc = array == null ? null : Document.fromJson(array.optJSONObject(0));
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
                  if (doc != null) {
                     // The parsed document replaces the field and the cache entry and is then
                     // bound with hasActions false, so binding does not start another fetch.
                     document = new Document(doc);

                     CacheManager.addOrUpdateDocument(document);
                     // getContext is null once the fragment is detached, and then the views are
                     // left alone.
                     if (getContext() != null) {
                        bindDocument(document, false);
                     }
                  }
               }
               loaded = true;
            }

            @Override
            public void onResponse(JSONObject response) {
               handleResponse((JSONObject) response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
               // The URL is rebuilt from the client and the document id only for the log message.
               String url = String.format(Locale.US, VolleyApiClient.docByTypeUrl, LibHelper.getClient(), document.getId());
               Logger2.log("Error for [POST] \"" + url + "\" msg: " + error.getMessage());
               Logger2.logException(error);

               // Setting loaded on failure too ends the wait loop; startReturnFlow then uses the
               // document already bound.
               loaded = true;
            }
         });
         return null;
      }

      /**
       * Passes through to AsyncTask's own onPostExecute; nothing else follows the request.
       */
      protected void onFetchDone(Void res) {
         super.onPostExecute(res);
      }

      @Override
      protected Void doInBackground(Void... res) {
         return fetchDocument(res);
      }

      @Override
      protected void onPostExecute(Void res) {
         onFetchDone(res);
      }
   }

   /**
    * Shows the totals of the returned document in a dialog that reuses the pay mode layout with
    * its highlight hidden; requireContext throws if the fragment is detached.
    */
   private void showTotalsDialog(Document doc) {
      Context context = requireContext();

      AlertDialog.Builder alert = new AlertDialog.Builder(context);
      LayoutInflater inflater = LayoutInflater.from(context);
      View promptView = inflater.inflate(R.layout.fragment_pay_mode, null);

      promptView.findViewById(R.id.highlight).setVisibility(View.GONE);

      alert.setTitle(R.string.doc_totals);

      ListView payments = promptView.findViewById(R.id.payment_list);
      // The list gets full width and a height that wraps its rows.
      payments.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      payments.setAdapter(new TotalsAdapter(requireContext(), buildSummaryRows(doc)));

      alert.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
      alert.setView(promptView);

      AlertDialog alertDialog = alert.create();
      alertDialog.show();
   }

   /**
    * One row of the totals dialog: a string resource id for the label, an amount, and a bold flag
    * that only the three-argument constructor sets and that is false otherwise.
    */
   public class SummaryRow {
      private int labelRes;
      private double amount;
      private boolean bold = false;

      public SummaryRow(int labelRes, double value) {
         this.labelRes = labelRes;
         this.amount = value;
      }

      public int getLabelRes() {
         return labelRes;
      }

      public double getAmount() {
         return amount;
      }

      public SummaryRow(int labelRes, double value, boolean bold) {
         this.labelRes = labelRes;
         this.amount = value;
         this.bold = bold;
      }
   }

   /**
    * Shows SummaryRow items in list_row_totals rows, with amounts formatted to two decimals.
    */
   public class TotalsAdapter extends ArrayAdapter {

      public TotalsAdapter(Context context, List summaryRows) {
         super(context, 0, summaryRows);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Row views are recycled, so both branches below set color and typeface to undo the style
         // of an earlier row.
         if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_totals, parent, false);
         }

         TextView label = convertView.findViewById(R.id.name);
         label.setText(((SummaryRow) getItem(position)).getLabelRes());

         TextView amount = convertView.findViewById(R.id.amount);
         amount.setText(NumberUtils.format(((SummaryRow) getItem(position)).getAmount(), 2));

         if (((SummaryRow) getItem(position)).bold) {
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRedCurrencyLedger));
            label.setTypeface(null, Typeface.BOLD);

            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.colorRedCurrencyLedger));
            amount.setTypeface(null, Typeface.BOLD);
         } else {
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMutedInventoryLedger));
            label.setTypeface(null, Typeface.NORMAL);

            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMutedInventoryLedger));
            amount.setTypeface(null, Typeface.NORMAL);
         }

         return convertView;
      }
   }

   // Shows the API error; for code 19 it also offers to print the document again.
   private void showErrorDialog(ApiResult result) {
      // Nothing is shown when the fragment is detached or the result reports success. The title
      // carries the code, and the message joins the result and parameter descriptions; errors
      // while building or showing the dialog are only printed.
      Context context = getContext();
      Resources resources = context != null ? context.getResources() : null;
      if (context != null && !result.getStatus()) {
         try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(resources.getString(R.string.receipt_error_code, String.valueOf(result.getResultCode())));

            if (result.getResultCode() != 19) {
               String message = resources.getString(R.string.response_failed, result.getResultDesc() + "\n" + result.getParamDesc());
               alertDialog.setMessage(message);
            } else {
               String message = resources.getString(R.string.response_failed, result.getResultDesc() + "\n" + result.getParamDesc())
                       + "\n\n" + resources.getString(R.string.try_send_again);
               alertDialog.setMessage(message);

               alertDialog.setNeutralButton(R.string.retry, (dialog, which) -> onPrintRetry(dialog, which));
            }
            alertDialog.setPositiveButton(R.string.close, null);
            alertDialog.show();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Arguments carry the document under arg_object; null args leave the fragment without
    * arguments, so onCreate finds no document.
    */
   public static ReceiptFragment newInstance(Bundle args) {
      ReceiptFragment fragment = new ReceiptFragment();
      if (args != null) {
         fragment.setArguments(args);
      }
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      // A document already set is kept; otherwise saved state wins over the arguments, since both
      // use the key arg_object.
      if (document == null) {
         if (savedInstanceState != null) {
            document = (Document) savedInstanceState.getSerializable("arg_object");
         } else if (args != null) {
            document = (Document) args.getSerializable("arg_object");
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_receipt, container, false);

      // The cast needs content_view to be a RelativeLayout in fragment_receipt.
      contentView = (RelativeLayout) v.findViewById(R.id.content_view);

      title = v.findViewById(R.id.title);
      taxMode = v.findViewById(R.id.price_mode);

      subtotal = v.findViewById(R.id.receipt_subtotal_sum);
      discount = v.findViewById(R.id.receipt_discount_sum);
      bonus = v.findViewById(R.id.receipt_bonus_sum);
      bonusLabel = v.findViewById(R.id.bonus_sum_label);
      total = v.findViewById(R.id.receipt_total_sum);

      // Header and footer are inflated without attaching, and the footer's root is used directly
      // as the employee TextView.
      View header = inflater.inflate(R.layout.header_receipt_detail, itemList, false);
      employee = (TextView) inflater.inflate(R.layout.footer_receipt_detail, itemList, false);

      dateText = header.findViewById(R.id.receipt_date);
      shift = header.findViewById(R.id.receipt_shift);
      firstParty = header.findViewById(R.id.receipt_party1);
      secondParty = header.findViewById(R.id.receipt_party2);

      dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

      // The adapter starts empty with a blank document, and bindDocument fills it.
      itemAdapter = new ItemAdapter(getActivity(), new Document(), new ArrayList<DocumentItem>());

      itemList = v.findViewById(R.id.items_list);
      // Header and footer are not selectable and carry no data object.
      itemList.addHeaderView(header, null, false);
      itemList.addFooterView(employee, null, false);
      itemList.setAdapter(itemAdapter);

      numberLabel = v.findViewById(R.id.document_number_label);
      statusLabel = v.findViewById(R.id.document_status_label);
      totalLabel = v.findViewById(R.id.total_label);

      numberLabel.setText(getString(R.string.n_header) + ":");
      statusLabel.setText(getString(R.string.doc_status) + ":");
      totalLabel.setText(getString(R.string.total_payments) + ":");

      ImageButton menuButton = v.findViewById(R.id.btn_action_menu);
      // Built here with the document from onCreate; bindDocument builds the popup again later.
      setupActionMenu(menuButton);

      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Binding with actions here also sets loaded false and starts the server fetch.
      if (document != null) {
         showDocument(document);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Stored under the key that onCreate reads first, so a recreated fragment shows the same
      // document.
      if (document != null) {
         outState.putSerializable("arg_object", document);
      }
      super.onSaveInstanceState(outState);
   }

   public void showDocument(Document doc) {
      bindDocument(doc, true);
   }

   /**
    * Stores a new Document built from doc, then fills every view from doc; before onCreateView it
    * only stores the document. With hasActions true it refreshes the menu items and starts a
    * server fetch, and the fetch callback calls back here with false.
    */
   public void bindDocument(Document doc, boolean hasActions) {
      document = new Document(doc);

      if (contentView == null) {
         return;
      }

      if (hasActions) {

         List items = new ArrayList();

         if (!LibHelper.isCashier()) {
            items.add(ActionPopup.itemFor(ActionPopup.PopupAction.SHARE));
         }
         items.add(ActionPopup.itemFor(ActionPopup.PopupAction.PRINT));

         if (document.getParams().getType() == DocumentType.SALE) {
            items.add(ActionPopup.itemFor(ActionPopup.PopupAction.RETURN));
         }

         // actionMenu comes from onCreateView, so this path needs the views created. Unlike
         // setupActionMenu, this list adds return for any sale, and setupActionMenu at the end
         // builds a new popup anyway.
         actionMenu.setItems(items);
      }

      numberLabel.setText(getString(R.string.n_header) + ":");
      statusLabel.setText(getString(R.string.doc_status) + ":");
      totalLabel.setText(getString(R.string.total_payments) + ":");
      bonusLabel.setText(getString(R.string.total_accrued) + ":");

      contentView.setVisibility(View.VISIBLE);

      title.setText(doc.getPrefix() + " " + doc.getNumber());
      taxMode.setText(getString(R.string.prices) + " " + (doc.isTaxIncluded() ? getString(R.string.prices_with_vat) :
              getString(R.string.prices_without_vat)));

      subtotal.setText(NumberUtils.format(doc.getSubtotal(), 2));
      discount.setText(NumberUtils.format(doc.getDiscount(), 2));
      total.setText(NumberUtils.format(doc.getTotal(), 2));

      // The bonus row appears only when a bonus was applied or accrued and a percent exists; a
      // null percent hides it as well.
      if (!doc.isBonusApplied() && !doc.isBonusAccrued()) {
         bonusLabel.setVisibility(View.GONE);
         bonus.setVisibility(View.GONE);
      } else {
         Double amount = doc.getBonusPercent();
         if (amount != null) {
            bonusLabel.setVisibility(View.VISIBLE);
            bonus.setVisibility(View.VISIBLE);
            bonus.setText(NumberUtils.formatWithSuffix(amount, 2, "%"));
         } else {
            bonusLabel.setVisibility(View.GONE);
            bonus.setVisibility(View.GONE);
         }
      }

      employee.setText(getString(R.string.employee) + ": " + doc.getStaffName());
      shift.setText(getString(R.string.shift) + ": " + doc.getShiftNumber());
      // Seconds are scaled to milliseconds before formatting.
      dateText.setText(getString(R.string.fiscal_date) + ": " + dateFormat.format(doc.getTimestamp() * 1000L));

      // Both parties must be non-null here; CHANGE documents then hide the second one.
      firstParty.setText(doc.getSource().getKind().getLabel() + ": " + doc.getSource().getName());
      secondParty.setText(doc.getTarget().getKind().getLabel() + ": " + doc.getTarget().getName());

      if (doc.getParams().getType() == DocumentType.CHANGE) {
         secondParty.setVisibility(View.GONE);
      } else {
         secondParty.setVisibility(View.VISIBLE);
      }

      switch (doc.getParams().getType()) {
         case CHANGE:
            // Inventory CHANGE documents replace the figures set above with sums over the lines,
            // each term rounded to two decimals before adding.
            if (TextUtils.equals(doc.getSourceType(), "inventory")) {
               numberLabel.setText(getString(R.string.s_header) + ":");
               statusLabel.setText(getString(R.string.status_header) + ":");
               totalLabel.setText(getString(R.string.total_payments) + ":");

               double total = 0.0, cost = 0.0;

               // Each line's product is replaced with the cached one by id before prices are read.
               for (DocumentItem item : doc.getItems()) {
                  Product product = CacheManager.getProductById(item.getProduct().getId());
                  item.setProduct(product);
               }

               // With tax included, each line adds totalQuantity times price to total, costPrice
               // times price to cost, and quantity times price to discounts. For totalQuantity 3,
               // quantity 1, costPrice 2 and price 2.5 this shows subtotal 5.00, discount 2.50 and
               // total 7.50.
               if (doc.isTaxIncluded()) {
                  double discounts = 0.0;

                  for (DocumentItem item : doc.getItems()) {
                     double itemCost = item.getCostPrice();
                     double itemTotal = item.getTotalQuantity() * item.getPrice();
                     double tojta = item.getQuantity() * item.getPrice();

                     total += NumberUtils.round(itemTotal, 2);
                     cost += NumberUtils.round(itemCost * item.getPrice(), 2);
                     discounts += NumberUtils.round(tojta, 2);
                  }

                  subtotal.setText(NumberUtils.format(cost, 2));
                  discount.setText(NumberUtils.format(discounts, 2));

                  this.total.setText(NumberUtils.format(total, 2));
               } else {
                  // Otherwise itemCost is the product price for the source account id, and total
                  // adds quantity plus itemCost, times price. For quantity 1, itemCost 4 and price
                  // 2.5 this gives total 12.50, subtotal 10.00 and discount 2.50.
                  double discounts = 0.0;
                  String declinerId = doc.getSource().getId();

                  for (DocumentItem item : doc.getItems()) {
                     double itemCost = item.getProduct().getPrice(declinerId);
                     double itemTotal = (item.getQuantity() + itemCost) * item.getPrice();
                     double tojta = item.getQuantity() * item.getPrice();

                     total += NumberUtils.round(itemTotal, 2);
                     cost += NumberUtils.round(itemCost * item.getPrice(), 2);
                     discounts += NumberUtils.round(tojta, 2);
                  }

                  subtotal.setText(NumberUtils.format(cost, 2));
                  discount.setText(NumberUtils.format(discounts, 2));

                  this.total.setText(NumberUtils.format(total, 2));
               }
            }
            break;
      }

      // The adapter takes the document too, because its rows depend on type and tax mode.
      itemAdapter.clear();
      itemAdapter.setDocument(doc);
      itemAdapter.addAll(doc.getItems());

      // Load extra document data from API
      if (hasActions) {
         // Reset before the fetch so that a return started meanwhile waits for fresh data.
         loaded = false;
         loadDocumentAsync();
      }

      // getView is null before the view is attached, and setupActionMenu then keeps the current
      // popup.
      View root = getView();
      ImageButton menuButton = root != null ? root.findViewById(R.id.btn_action_menu) : null;
      setupActionMenu(menuButton);
   }

   /**
    * Each call starts a new AsyncTask, which must be started from the main thread.
    */
   private void loadDocumentAsync() {
      new FetchDocumentTask().execute();
   }

   /**
    * Renders DocumentItem rows; the document it keeps decides how quantity, price and total are
    * shown.
    */
   private static class ItemAdapter extends ArrayAdapter {
      private LayoutInflater inflater;
      private Document document;

      ItemAdapter(Context ctx, Document doc, List<DocumentItem> list) {
         super(ctx, R.layout.widget_document_item, list);
         this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         this.document = new Document(doc);
      }

      public void setDocument(Document doc) {
         this.document = new Document(doc);
      }

      @Override
      public View getView(int position, View cv, ViewGroup parent) {
         DocumentItem item = (DocumentItem) getItem(position);
         if (cv == null) {
            cv = inflater.inflate(R.layout.widget_document_item, parent, false);
         }

         if (item != null) {
            TextView title = cv.findViewById(R.id.title);
            TextView desc = cv.findViewById(R.id.desc);
            TextView bonusRow = cv.findViewById(R.id.receipt_discount_sum);
            TextView total = cv.findViewById(R.id.receipt_total_sum);

            Product product = item.getProduct();

            title.setText(product.getName());

            switch (document.getParams().getType()) {
               case CHANGE:
                  if (TextUtils.equals(document.getSourceType(), "inventory")) {
                     // Same rules as bindDocument for inventory CHANGE: totalQuantity times price
                     // with tax included, else the product price for the source id plus quantity,
                     // times price. For quantity 1, product price 4 and price 2.5 the quantity
                     // shown is 5 and the total 12.50.
                     if (document.isTaxIncluded()) {
                        desc.setText(NumberUtils.formatWithUnit(item.getTotalQuantity(), 3,
                                product.getDecimals()) + " * " + NumberUtils.format(item.getPrice(), 2));
                        total.setText(NumberUtils.format(item.getTotalQuantity() * item.getPrice(), 2));
                     } else {
                        String declinerId = document.getSource().getId();
                        double qty = product.getPrice(declinerId);
                        desc.setText(NumberUtils.formatWithUnit(qty + item.getQuantity(), 3,
                                product.getDecimals()) + " * " + NumberUtils.format(item.getPrice(), 2));
                        total.setText(NumberUtils.format((qty + item.getQuantity()) * item.getPrice(), 2));
                     }
                  } else {
                     // Other CHANGE lines show only quantity and price here; their total is set
                     // from the item below.
                     desc.setText(NumberUtils.formatWithUnit(item.getQuantity(), 3,
                             product.getDecimals()) + " * " + NumberUtils.format(item.getPrice(), 2));
                  }
                  break;

               default: {
                  // Other types show quantity times price and, when the line's discount is above
                  // zero, a red discount text after a space.
                  SpannableStringBuilder details = new SpannableStringBuilder();
                  String prefix = NumberUtils.formatWithUnit(item.getQuantity(), 3, product.getDecimals())
                          + " * " + NumberUtils.format(item.getPrice(), 2);
                  details.append(prefix);
                  double discount = item.getDiscountAmount();
                  if (discount > 0.0) {
                     String text = cv.getContext().getString(R.string.discountRatio,
                             NumberUtils.formatWithUnit(discount, 3, product.getDecimals()));
                     SpannableString discountText = new SpannableString(text);
                     int color = ContextCompat.getColor(cv.getContext(), R.color.colorRedCurrencyInternet);
                     discountText.setSpan(new ForegroundColorSpan(color), 0, discountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                     details.append(" ");
                     details.append(discountText);
                  }
                  desc.setText(details);
                  break;
               }
            }

            double bonusAmount = item.getBonusAmount();
            // Only an exact zero hides the bonus line; any other amount shows it with its percent.
            if (bonusAmount == 0.0) {
               bonusRow.setVisibility(View.GONE);
            } else {
               bonusRow.setVisibility(View.VISIBLE);
               Resources resources = LibApp.getAppResources();
               String bonusPercent = NumberUtils.formatWithSuffix(item.getBonusPercent(), 2, "%");
               bonusRow.setText(resources.getString(R.string.total_accrued) + ": "
                       + NumberUtils.format(bonusAmount, 2) + " (" + bonusPercent + ")");
            }

            // Inventory CHANGE lines keep the total set above.
            if (document.getParams().getType() != DocumentType.CHANGE || !TextUtils.equals(document.getSourceType(), "inventory"))
               total.setText(NumberUtils.format(item.getTotal(), 2));
         }
         return cv;
      }
   }

}
