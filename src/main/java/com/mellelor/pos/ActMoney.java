/*
 * Collects the amount, description, accounts, counterparty and document type for one cash
 * operation (a debit, credit, move between accounts or a balance correction), fills a Payment with
 * them and hands it to one of several submission routes chosen by DeviceMode.getMode(). onCreate
 * reads the Payment, action, register and account from saved state or intent extras, fills the
 * spinner lists according to the Payment's entry type, and finishes early when a required piece is
 * missing. The save menu item runs save, which validates the form, writes the fields into the
 * shared operation, and either calls an external client or opens the process dialog directly.
 * Every successful route ends in openDialog(R.id.dialog_process), and a positive answer there
 * comes back through onDialogResult, which logs analytics, reports the Payment and closes the
 * activity.
 */
package com.mellelor.pos;

import analytics.Analytics;
import app.atol.AtolUtils;
import posaz.PosAzClient;
import app.dialog.MessageDialog;
import app.dialog.ProcessDialog;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentSource;
import types.EntryType;
import types.PaymentType;
import types.PaymentTypeInfo;
import types.TypeCode;
import fiscal.client.FiscalClient;
import app.ui.base.DialogHandler;
import checkbox.KktApiClient;
import k0.Logger2;
import tracking.AnalyticsClient;
import app.model.Account;
import app.model.CashAccount;
import app.model.Checkbox;
import app.model.Client;
import app.model.Client2;
import app.model.OrderItem;
import app.model.Payment;
import app.model.Staff;
import app.model.Supplier;
import ofd.OfdApi;
import ofd.Ofd24Api;
import cashbox.CashboxClient;
import vchasno.VchasnoApi;
import aman.ReportClient;
import app.resources.BaseDialogActivity;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the help button and DialogHandler, so results from
 * ProcessDialog and MessageDialog arrive in onDialogResult. The activity's state lives in the
 * fields below and is rebuilt from a Bundle in onCreate.
 */
public class ActMoney extends BaseDialogActivity implements View.OnClickListener, DialogHandler {

    private EditText amountInput;
    private EditText descriptionInput;

    /**
     * Adapters over the lists built in onCreate; each spinner's current selection is what save
     * reads when it fills the Payment.
     */
    private AccountAdapter accountAdapter;
    private AccountAdapter targetAdapter;
    private CounterpartyAdapter counterpartyAdapter;
    private OperationTypeAdapter typeAdapter;
    private Spinner counterpartySpinner;
    /**
     * Mirrors directSubmit. The switch and its container are visible only in DeviceMode 6 and 13.
     */
    private SwitchCompat flagSwitch;
    private Spinner accountSpinner;
    private View switchContainer;
    /**
     * Created only when DeviceMode is 6 and null otherwise, which holds because submitProperty is
     * reached only in that mode.
     */
    private Spinner propertySpinner;
    private Spinner targetSpinner;
    private Spinner typeSpinner;
    private ImageButton helpButton;

    private TextInputLayout amountLayout;
    private TextInputLayout descriptionLayout;
    
    private PropertyAdapter propertyAdapter;

    /**
     * The Payment being edited. onCreate builds it from arg_object, save overwrites its fields
     * from the form, and every submission route and the process dialog receive this same object.
     */
    private Payment operation;
    /**
     * Register whose money is the base for a correction: save subtracts getMoney() from the
     * entered amount, and onCreate may replace that money with arg_money_start.
     */
    private OrderItem register;
    /**
     * Id of the register account, taken from arg_account_id or, when that is empty, from
     * register.getAccountId().
     */
    private String accountId;
    /**
     * DocumentSource choices for typeSpinner, filled per entry type in onCreate; it is a raw list,
     * so items are cast back where they are used.
     */
    private ArrayList types;
    /**
     * Register account used as the target of every handled operation. It is saved in state and
     * passed as arg_account to the process dialog, whose result handler reads its balance for
     * corrections.
     */
    private Account account;
    /**
     * Checkbox items for propertySpinner with default ones placed first; built only in DeviceMode
     * 6.
     */
    private ArrayList properties;
    /**
     * Staff, suppliers and clients offered as counterparty, in that order, so the default
     * selection comes from the first group that is not empty.
     */
    private ArrayList counterparties;
    /**
     * Source accounts for accountSpinner; which accounts appear depends on the Payment's entry
     * type.
     */
    private ArrayList accounts;
    /**
     * Request id from arg_action. In save, R.id.action_correct forces the correction path whatever
     * the Payment's entry type; onCreate builds the correction form only when that type is NONE.
     */
    private int action;
    /**
     * Register id written into the Payment; it falls back to LibHelper.getRegisterId() when absent
     * or empty.
     */
    private String registerId;
    /**
     * Target accounts for targetSpinner; wherever onCreate fills it, it holds only the register
     * account.
     */
    private ArrayList targetAccounts;
    
    /**
     * When true, DeviceMode 6 and 13 submit through KktApiClient or VchasnoApi before the process
     * dialog; when false those modes go straight to the dialog. onCreate resets it to true and it
     * is not kept in saved state, so it is true again after recreation.
     */
    public boolean directSubmit = true;
    
    /**
     * Runs from the save menu item. It returns without effect when validateForm fails; otherwise
     * it fills operation from the form and dispatches by device mode. The source, target and
     * counterparty selections are read without null checks because validateForm has already
     * required all three.
     */
    private void save() {
        
        if (validateForm()) {
            
            // The same timestamp becomes the Payment date in each branch below that writes the
            // Payment.
            final long now = Clock.nowSeconds();
            // Parsing cannot fail here because validateForm has already parsed the same trimmed
            // text.
            final double amount = Double.parseDouble(amountInput.getText().toString().trim());
            final CashAccount counterparty = (CashAccount) counterpartySpinner.getSelectedItem();
            final Account target = (Account) targetSpinner.getSelectedItem();
            final Account sourceAccount = (Account) accountSpinner.getSelectedItem();
            final DocumentSource documentType = (DocumentSource) typeSpinner.getSelectedItem();
            final String description = descriptionInput.getText().toString().trim();
            
            // The target spinner's account is wrapped as an ACCOUNT-kind contragent and set as the
            // Payment account in each branch that writes the Payment.
            Client2 targetClient = new Client2(target.getId(), target.getName(), new ContragentInfo(ContragentKind.ACCOUNT));
            
            // A correction ignores the Payment's own entry type and takes the NONE branch. The
            // default label shares the DEBIT and CREDIT block, so any entry type other than MOVE
            // and NONE is saved as a counterparty operation.
            switch (action == R.id.action_correct ? EntryType.NONE : operation.getTypeCode().getEntryType()) {
                
                case MOVE:
                {
                    // For a move the source account becomes the contragent and the target account
                    // the Payment account, so the record reads from the chosen account to the
                    // register account.
                    Client2 sourceClient = new Client2(sourceAccount.getId(), sourceAccount.getName(), new ContragentInfo(ContragentKind.ACCOUNT));
                    operation.setContragent(sourceClient);
                    operation.setAccount(targetClient);
                    operation.setDocumentSource(documentType);
                    // The external id is set to an empty string in each branch that writes the
                    // Payment.
                    operation.setExternalId("");
                    operation.setDate(now);
                    operation.setConfirmed(true);
                    operation.setDescription(description);
                    operation.setAmount(amount);
                } break;
                
                case DEBIT:
                case CREDIT:
                default:
                {
                    // A counterparty that is already a Client2 is used as it is; any other
                    // CashAccount is wrapped as a STAFF-kind contragent carrying its id and name.
                    Client2 contragent = null;
                    if (counterparty instanceof Client2) {
                        contragent = (Client2) counterparty;
                    } else {
                        contragent = new Client2(counterparty.getId(), counterparty.getName(), new ContragentInfo(ContragentKind.STAFF));
                    }
                    operation.setContragent(contragent);
                    operation.setAccount(targetClient);
                    operation.setDocumentSource(documentType);
                    operation.setExternalId("");
                    operation.setDate(now);
                    operation.setConfirmed(true);
                    operation.setDescription(description);
                    operation.setAmount(amount);
                } break;
                
                case NONE:
                {
                    // With a NONE entry type and any other action, onCreate leaves the account
                    // lists empty, so validateForm stops save before this branch is reached.
                    if (action == R.id.action_correct) {
                        // A correction is stored as the difference from the register's current
                        // money. Example: with register money 500, entering 420 gives -80, saved
                        // as a CREDIT of 80; entering 600 gives a DEBIT of 100; entering exactly
                        // 500 gives a difference of 0, saved as a DEBIT of 0.
                        double moneyDiff = amount - this.register.getMoney();
                        TypeCode tc = moneyDiff < 0 ? new TypeCode(EntryType.CREDIT) : new TypeCode(EntryType.DEBIT);
                        operation.setTypeCode(tc);
                        // A correction has no counterparty, so an empty Client2 is set as
                        // contragent.
                        Client2 contragent = new Client2();
                        operation.setContragent(contragent);
                        operation.setAccount(targetClient);
                        operation.setDocumentSource(documentType);
                        operation.setExternalId("");
                        operation.setDate(now);
                        operation.setConfirmed(true);
                        operation.setDescription(description);
                        operation.setAmount(Math.abs(moneyDiff));
                    }
                } break;
            }
            
            // AppSettings.update() is called on each save before the device mode is read below.
            AppSettings.update();
            
            // Modes 0, 1, 3, 4, 5, 7, 8 and 9 call an external client first, modes 6 and 13 do so
            // only when directSubmit is true, and any other mode opens the process dialog
            // directly. The clients answer through callbacks, which open that same dialog on
            // success and an alert on error.
            if (DeviceMode.getMode() == 0) {
                
                processCashOrder(operation);
                
            } else if (DeviceMode.getMode() == 1) {
                
                processMovement(operation);
                
            } else if (DeviceMode.getMode() == 3) {
                
                processFiscalReceipt(operation);
                
            } else if (DeviceMode.getMode() == 6) {
                
                if (directSubmit) {
                    submitProperty(operation);
                } else {
                    // With directSubmit off, the Payment goes to the process dialog without
                    // KktApiClient being contacted.
                    Bundle args = new Bundle();
                    args.putSerializable("arg_object", operation);
                    args.putInt("arg_action", action);
                    args.putSerializable("arg_account", account);
                    openDialog(R.id.dialog_process, args);
                }
                
            } else if (DeviceMode.getMode() == 13) {
    
                if (directSubmit) {
                    uploadImage(operation);
                } else {
                    Bundle args = new Bundle();
                    args.putSerializable("arg_object", operation);
                    args.putInt("arg_action", action);
                    args.putSerializable("arg_account", account);
                    openDialog(R.id.dialog_process, args);
                }
                
            } else if (DeviceMode.getMode() == 9) {
                
                processAccountOp(operation);
                
            } else if (DeviceMode.getMode() == 7) {
                
                submitDocument(operation);
                
            } else if (DeviceMode.getMode() == 8) {
                
                submitReport(operation);
                
            } else if (DeviceMode.getMode() == 4) {
                
                processPayment(operation);
                
            } else if (DeviceMode.getMode() == 5) {
                
                sendRequest(operation);
                
            } else {
                
                // Unlisted modes open the process dialog directly, with the same three arguments
                // the callbacks pass.
                Bundle args = new Bundle();
                args.putSerializable("arg_object", operation);
                args.putInt("arg_action", action);
                args.putSerializable("arg_account", account);
                openDialog(R.id.dialog_process, args);
                
            }
        }
    }
    
    /**
     * Checks the form in a fixed order and stops at the first problem, marking a field or showing
     * a toast and returning false. The order is: amount present, description present, amount
     * parses and is positive, source account selected and not of type PaymentType.NONE, target
     * selected, counterparty selected.
     */
    private boolean validateForm() {
        
        // Old errors are cleared first so a field corrected since the last attempt no longer shows
        // its message.
        amountLayout.setError(null);
        descriptionLayout.setError(null);
        final String amountStr = amountInput.getText().toString().trim();
        final String descrStr = descriptionInput.getText().toString().trim();
        
        // Both text checks use trimmed text, so input made only of spaces counts as empty.
        if (amountStr.isEmpty()) {
            amountLayout.setError(getString(2131951855));
            amountInput.requestFocus();
            return false;
        }
        
        if (descrStr.isEmpty()) {
            descriptionLayout.setError(getString(2131951855));
            descriptionInput.requestFocus();
            return false;
        }
        
        try {
            double amount = Double.parseDouble(amountStr);
            // Zero and negative amounts are rejected; for example "0" or "-5" fail here while
            // "0.01" passes.
            if (amount <= 0) {
                amountLayout.setError(getString(2131951871));
                amountInput.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            amountInput.setError(getString(2131951855));
            amountInput.requestFocus();
            return false;
        }
        
        // An account whose type is PaymentType.NONE is treated the same as no selection.
        if (accountSpinner.getSelectedItem() == null
                || ((Account) accountSpinner.getSelectedItem()).getTypeInfo().getType()
                == PaymentType.NONE) {
            try {
                // The toast is wrapped so an exception while showing it is only printed and the
                // method still returns false.
                LibHelper.showToast(this, 2131953090, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        if (targetSpinner.getSelectedItem() == null) {
            try {
                LibHelper.showToast(this, 2131953090, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        // This check applies even when onCreate hides client_block, so the counterparty list needs
        // at least one entry for any save to pass.
        if (counterpartySpinner.getSelectedItem() == null) {
            try {
                LibHelper.showToast(this, 2131953090, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Called from the help button. Without network it shows a MessageDialog with a title and text
     * string; otherwise it opens dialog_action_info, and a result carrying arg_register is used by
     * onDialogResult to prefill the amount.
     */
    private void showInfo() {
        
        if (!LibHelper.isNetworkAvailable()) {
            Resources res = LibApp.getAppResources();
            Bundle args = new Bundle();
            args.putString("arg_dialog_title", res.getString(2131953077));
            args.putString("arg_dialog_msg", res.getString(2131952707));
            openDialog(R.id.dialog_no_internet, args);
        } else {
            openDialog(R.id.dialog_action_info, new Bundle());
        }
    }
    
    /**
     * Used for DeviceMode 4. CREDIT and MOVE go through ReportClient.credit and DEBIT through
     * ReportClient.debit, passing only the amount; any other entry type matches no case, so
     * nothing is sent and no dialog appears.
     */
    private void processPayment(Payment payment) {
        
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
            {
                // The progress dialog cannot be cancelled, so it stays until one of the callbacks
                // dismisses it.
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952693));
                pdialog.setCancelable(false);
                pdialog.show();
                
                ReportClient.credit(payment.getAmount(), new ReportClient.ReportCallback() {
                    @Override
                    public void onError(String title, String message) {
                        try {
                            // Dismissing and showing the alert sit inside try, so an exception
                            // from either is only printed and the screen is left as it is.
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            // On error the activity stays open with the entered values, so save
                            // can be run again.
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            ab.setTitle(LibApp.getAppResources().getString(2131953090)
                                + ": " + title);
                            ab.setMessage(message);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // On success the same Payment, action and account go to the process
                        // dialog; its positive result in onDialogResult finishes the activity.
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                });
            } break;
    
            // DEBIT follows the same steps through ReportClient.debit.
            case DEBIT:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952693));
                pdialog.setCancelable(false);
                pdialog.show();
                
                ReportClient.debit(payment.getAmount(), new ReportClient.ReportCallback() {
                    @Override
                    public void onError(String title, String message) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            ab.setTitle(LibApp.getAppResources().getString(2131953090)
                                + ": " + title);
                            ab.setMessage(message);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                });
            } break;
        }
    }
    
    /**
     * Used for DeviceMode 0. CREDIT and MOVE call AtolUtils.cashOutcome and DEBIT calls
     * AtolUtils.cashIncome, each with the application context and the amount; other entry types do
     * nothing and show nothing.
     */
    private void processCashOrder(Payment payment) {
        
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
                
                // Only the amount is sent; the counterparty, description and document type stay in
                // the Payment for the process dialog.
                AtolUtils.cashOutcome(getApplicationContext(), payment.getAmount(),
                    new AtolUtils.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle args = new Bundle();
                            args.putSerializable("arg_object", payment);
                            args.putInt("arg_action", action);
                            args.putSerializable("arg_account", account);
                            openDialog(R.id.dialog_process, args);
                        }
        
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                                AlertDialog.Builder ab =
                                    new AlertDialog.Builder(ActMoney.this);
                                // The alert title is a string resource followed by ": " and the
                                // numeric errorCode reported by AtolUtils.
                                ab.setTitle(LibApp.getAppResources().getString(2131953095)
                                    + ": " + errorCode);
                                ab.setMessage(errorMessage);
                                ab.setCancelable(false);
                                ab.setPositiveButton(2131952351, null);
                                ab.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            }   break;
            
            // DEBIT mirrors the branch above through AtolUtils.cashIncome.
            case DEBIT:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
                
                AtolUtils.cashIncome(getApplicationContext(), payment.getAmount(),
                    new AtolUtils.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle args = new Bundle();
                            args.putSerializable("arg_object", payment);
                            args.putInt("arg_action", action);
                            args.putSerializable("arg_account", account);
                            openDialog(R.id.dialog_process, args);
                        }
        
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                                AlertDialog.Builder ab =
                                    new AlertDialog.Builder(ActMoney.this);
                                ab.setTitle(LibApp.getAppResources().getString(2131953095)
                                    + ": " + errorCode);
                                ab.setMessage(errorMessage);
                                ab.setCancelable(false);
                                ab.setPositiveButton(2131952351, null);
                                ab.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            }   break;
        }
    }
    
    /**
     * Used for DeviceMode 6 when directSubmit is on. The whole Payment and a Checkbox go to
     * KktApiClient.submit; errors keep the form open and success opens the process dialog.
     */
    private void submitProperty(Payment payment) {
        
        // The starting Checkbox is the one KktApiClient returns for its default id.
        Checkbox checkbox = KktApiClient.getCheckbox(KktApiClient.getDefaultCheckboxId());
        
        // A selection in the property spinner replaces the default, so the user's choice wins over
        // the stored one.
        if (propertySpinner.getSelectedItem() != null) {
            checkbox = (Checkbox) propertySpinner.getSelectedItem();
        }
        
        // With neither a default nor a selection an alert is shown; no progress dialog has been
        // created yet, so there is nothing to dismiss on this path.
        if (checkbox == null) {
            AlertDialog.Builder ab =
                new AlertDialog.Builder(ActMoney.this);
            ab.setTitle(LibApp.getAppResources().getString(2131953095));
            ab.setMessage("Can't find Checkbox property.");
            ab.setCancelable(false);
            ab.setPositiveButton(2131952351, null);
            ab.show();
            return;
        }
        
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage(LibApp.getAppResources().getString(2131952697));
        pdialog.setCancelable(false);
        pdialog.show();
        
        // The entry type is not inspected here; the Payment is sent whatever its type.
        KktApiClient.submit(payment, checkbox,
            new KktApiClient.KktApiCallback() {
                @Override
                public void onError(String title, String message) {
                    try {
                        if (pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                        AlertDialog.Builder ab =
                            new AlertDialog.Builder(ActMoney.this);
                        ab.setTitle(LibApp.getAppResources().getString(2131953095)
                            + ": " + title);
                        ab.setMessage(message);
                        ab.setCancelable(false);
                        ab.setPositiveButton(2131952351, null);
                        ab.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
    
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        if (pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Bundle args = new Bundle();
                    args.putSerializable("arg_object", payment);
                    args.putInt("arg_action", action);
                    args.putSerializable("arg_account", account);
                    openDialog(R.id.dialog_process, args);
                }
            });
    }
    
    /**
     * Used for DeviceMode 7. The whole Payment goes to OfdApi.submit with no entry-type switch, so
     * every type is submitted; errors keep the form open, and success opens the process dialog.
     */
    private void submitDocument(Payment payment) {
        
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage(LibApp.getAppResources().getString(2131952720));
        pdialog.setCancelable(false);
        pdialog.show();
        
        OfdApi.submit(payment, new OfdApi.Callback() {
            @Override
            public void onError(String title, String message) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    AlertDialog.Builder ab =
                        new AlertDialog.Builder(ActMoney.this);
                    ab.setTitle(LibApp.getAppResources().getString(2131953095)
                        + ": " + title);
                    ab.setMessage(message);
                    ab.setCancelable(false);
                    ab.setPositiveButton(2131952351, null);
                    ab.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bundle args = new Bundle();
                args.putSerializable("arg_object", payment);
                args.putInt("arg_action", action);
                args.putSerializable("arg_account", account);
                openDialog(R.id.dialog_process, args);
            }
        });
    }
    
    /**
     * Same flow as submitDocument, through Ofd24Api.
     */
    private void submitReport(Payment payment) {
        
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage(LibApp.getAppResources().getString(2131952720));
        pdialog.setCancelable(false);
        pdialog.show();
        
        // The entry type is not checked; a Payment of any type is posted.
        Ofd24Api.submit(payment, new Ofd24Api.Callback() {
            @Override
            public void onError(String title, String message) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    AlertDialog.Builder ab =
                        new AlertDialog.Builder(ActMoney.this);
                    ab.setTitle(LibApp.getAppResources().getString(2131953095)
                        + ": " + title);
                    ab.setMessage(message);
                    ab.setCancelable(false);
                    ab.setPositiveButton(2131952351, null);
                    ab.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bundle args = new Bundle();
                args.putSerializable("arg_object", payment);
                args.putInt("arg_action", action);
                args.putSerializable("arg_account", account);
                openDialog(R.id.dialog_process, args);
            }
        });
    }
    
    /**
     * Used for DeviceMode 3. CREDIT and MOVE call FiscalClient.credit and DEBIT calls
     * FiscalClient.debit, each with the application context, the amount and LibHelper.getName();
     * other entry types send nothing. ReceiptCallback.onSuccess has no payload, so only the local
     * Payment goes on to the process dialog.
     */
    private void processFiscalReceipt(Payment payment) {
        
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
                
                FiscalClient.credit(getApplicationContext(), payment.getAmount(),
                    LibHelper.getName(), new FiscalClient.ReceiptCallback() {
                        @Override
                        public void onError(String title, String message) {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                                AlertDialog.Builder ab =
                                    new AlertDialog.Builder(ActMoney.this);
                                ab.setTitle(LibApp.getAppResources().getString(2131953095)
                                    + ": " + title);
                                ab.setMessage(message);
                                ab.setCancelable(false);
                                ab.setPositiveButton(2131952351, null);
                                ab.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
    
                        @Override
                        public void onSuccess() {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle args = new Bundle();
                            args.putSerializable("arg_object", payment);
                            args.putInt("arg_action", action);
                            args.putSerializable("arg_account", account);
                            openDialog(R.id.dialog_process, args);
                        }
                    });
            }   break;
            
            case DEBIT:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
    
                FiscalClient.debit(getApplicationContext(), payment.getAmount(),
                    LibHelper.getName(), new FiscalClient.ReceiptCallback() {
                        @Override
                        public void onError(String title, String message) {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                                AlertDialog.Builder ab =
                                        new AlertDialog.Builder(ActMoney.this);
                                ab.setTitle(LibApp.getAppResources().getString(2131953095)
                                        + ": " + title);
                                ab.setMessage(message);
                                ab.setCancelable(false);
                                ab.setPositiveButton(2131952351, null);
                                ab.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
        
                        @Override
                        public void onSuccess() {
                            try {
                                if (pdialog.isShowing()) {
                                    pdialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle args = new Bundle();
                            args.putSerializable("arg_object", payment);
                            args.putInt("arg_action", action);
                            args.putSerializable("arg_account", account);
                            openDialog(R.id.dialog_process, args);
                        }
                    });
            }   break;
        }
    }
    
    /**
     * Used for DeviceMode 9. PosAzClient.credit (for CREDIT and MOVE) or PosAzClient.debit (for
     * DEBIT) receive the whole Payment rather than just the amount; other entry types send
     * nothing.
     */
    private void processAccountOp(Payment payment) {
        
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952700));
                pdialog.setCancelable(false);
                pdialog.show();
                
                PosAzClient.credit(payment,
                        new PosAzClient.Callback() {
                    @Override
                    public void onError(String title, String message) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            // Here the string resource and the server title are joined with a
                            // space rather than ": ".
                            ab.setTitle(LibApp.getAppResources().getString(2131953090) + " " + title);
                            ab.setMessage(message);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                });
            }   break;
            
            case DEBIT:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952700));
                pdialog.setCancelable(false);
                pdialog.show();
                
                PosAzClient.debit(payment,
                        new PosAzClient.Callback() {
                    @Override
                    public void onError(String title, String message) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            ab.setTitle(LibApp.getAppResources().getString(2131953090) + " " + title);
                            ab.setMessage(message);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                });
            }   break;
        }
    }
    
    /**
     * Passes only the amount to CashboxClient. The direction comes from the credit or debit call.
     */
    private void processMovement(Payment payment) {
        
        // Used for DeviceMode 1. MOVE is sent as a credit, as in the other routes, and entry types
        // outside CREDIT, MOVE and DEBIT send nothing.
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
                
                CashboxClient.credit(payment.getAmount(), new CashboxClient.Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                    
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            // The title ends with ": " and the numeric errorCode from
                            // CashboxClient.
                            ab.setTitle(LibApp.getAppResources().getString(2131953095) + ": " + errorCode);
                            ab.setMessage(errorMessage);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }   break;
            
            case DEBIT:
            {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
                pdialog.setCancelable(false);
                pdialog.show();
                
                CashboxClient.debit(payment.getAmount(), new CashboxClient.Callback() {
                    @Override
                    public void onSuccess() {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                    
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            ab.setTitle(LibApp.getAppResources().getString(2131953095) + ": " + errorCode);
                            ab.setMessage(errorMessage);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }   break;
            
        }
    }
    
    /**
     * Used for DeviceMode 13 when directSubmit is on. VchasnoApi.submit receives the whole Payment
     * whatever its entry type; on success the reply's pf_image field is trimmed and passed to
     * AppSettings.sendImageRequest before the process dialog opens.
     */
    private void uploadImage(Payment payment) {
        
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage(LibApp.getAppResources().getString(2131952712));
        pdialog.setCancelable(false);
        pdialog.show();
        
        VchasnoApi.submit(payment, new VchasnoApi.Callback() {
            @Override
            public void onError(String title, String message) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    AlertDialog.Builder ab =
                        new AlertDialog.Builder(ActMoney.this);
                    ab.setTitle(LibApp.getAppResources().getString(2131953095)
                        + ": " + title);
                    ab.setMessage(message);
                    ab.setCancelable(false);
                    ab.setPositiveButton(2131952351, null);
                    ab.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A missing pf_image yields an empty string, which skips the trimming below but is
                // still passed to sendImageRequest.
                String image = data.optString("pf_image", "");
                // keep only the part after the data-URI prefix
                if (!TextUtils.isEmpty(image) && image.contains(",")) {
                    // split with limit -1 keeps trailing empty pieces, and index 1 is the text
                    // between the first and second comma: "data:image/png;base64,AAAA" gives
                    // "AAAA", and "x," gives an empty string rather than an exception.
                    image = image.split(",", -1)[1];
                }
                AppSettings.sendImageRequest(image, true);
                Bundle args = new Bundle();
                args.putSerializable("arg_object", payment);
                args.putInt("arg_action", action);
                args.putSerializable("arg_account", account);
                openDialog(R.id.dialog_process, args);
            }
        });
    }
    
    /**
     * Used for DeviceMode 5. It builds a Volley callback first, then sends the Payment's reference
     * and amount with ApiClient.sendOperation, passing 1 for CREDIT and MOVE and 0 for DEBIT.
     */
    private void sendRequest(Payment payment) {
        
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdialog.setMessage(LibApp.getAppResources().getString(2131952754));
        pdialog.setCancelable(false);
        pdialog.show();
        
        VolleyApiClient.ApiCallback callback = new VolleyApiClient.ApiCallback() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    AlertDialog.Builder ab = new AlertDialog.Builder(ActMoney.this);
                    ab.setTitle(2131953090);
                    // With a null error only the title is shown; a non-empty message is passed
                    // through ErrorReporter.getMessage, otherwise the error's toString() is used.
                    if (error != null) {
                        String msg = error.getMessage();
                        if (!TextUtils.isEmpty(msg)) {
                            ab.setMessage(ErrorReporter.getMessage(msg));
                        } else {
                            ab.setMessage(error.toString());
                        }
                    }
                    ab.setCancelable(false);
                    ab.setPositiveButton(2131952351, null);
                    ab.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onResponse(JSONObject response) {
                handleResponse((JSONObject) response);
            }
            
            // A reply counts as failed when it holds a non-empty Errors array, and only its first
            // entry is shown. Example: {"Errors":[{"Code":5,"Text":"x"}]} shows the title with ":
            // 5" and the message "x"; {"Errors":[]} or a reply without that key counts as success
            // and opens the process dialog.
            public void handleResponse(JSONObject response) {
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) {
    
                    JSONArray errors = response.optJSONArray("Errors");
                    if (errors != null && errors.length() > 0) {
                        JSONObject error = errors.optJSONObject(0);
                        int code = -1;
                        String text = "";
                        // A first element that is not a JSON object keeps code -1 and empty text,
                        // so the title ends in ": -1".
                        if (error != null) {
                            code = error.optInt("Code", -1);
                            text = error.optString("Text", "");
                        }
                        try {
                            if (pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            AlertDialog.Builder ab =
                                new AlertDialog.Builder(ActMoney.this);
                            ab.setTitle(LibApp.getAppResources().getString(2131953090) + ": " + code);
                            ab.setMessage(text);
                            ab.setCancelable(false);
                            ab.setPositiveButton(2131952351, null);
                            ab.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putSerializable("arg_object", payment);
                        args.putInt("arg_action", action);
                        args.putSerializable("arg_account", account);
                        openDialog(R.id.dialog_process, args);
                    }
                    
                } else {
                    // A null reply shows an alert whose title and message are the same string
                    // resource.
                    AlertDialog.Builder ab =
                        new AlertDialog.Builder(ActMoney.this);
                    ab.setTitle(2131953090);
                    ab.setMessage(2131953090);
                    ab.setCancelable(false);
                    ab.setPositiveButton(2131952351, null);
                    ab.show();
                }
            }
        };
    
        switch (payment.getTypeCode().getEntryType()) {
            
            case CREDIT:
            case MOVE:
                ApiClient.sendOperation("ActMoney", payment.getReference(), payment.getAmount(), 1L, callback);
                break;
            
            case DEBIT:
                ApiClient.sendOperation("ActMoney", payment.getReference(), payment.getAmount(), 0L, callback);
                break;
            
            // Any other entry type only dismisses the progress dialog; no request goes out, the
            // callback built above is never used, and no message appears.
            default:
                try {
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Показать диалог
     *
     * @param id   идентификатор
     * @param args аргументы
     */
    @Override
    public void openDialog(int id, Bundle args) {
        // Callers may pass null; a new Bundle is made so the id can still be stored.
        if (args == null) {
            args = new Bundle();
        }
        // The dialog id is stored in the arguments under arg_dialog_id; onDialogResult switches on
        // the same ids.
        args.putInt("arg_dialog_id", id);
        String tag;
        DialogFragment dialog = null;
        switch (id) {
            // dialog_action_info and dialog_process both use ProcessDialog; onDialogResult tells
            // them apart only by id.
            case R.id.dialog_action_info:
                dialog = ProcessDialog.newInstance(args);
                // The tag is the id as text, so each dialog kind has one fixed tag.
                tag = String.valueOf(id);
                break;
            case R.id.dialog_process:
                dialog = ProcessDialog.newInstance(args);
                tag = String.valueOf(id);
                break;
            case R.id.dialog_no_internet:
                dialog = MessageDialog.newInstance(args);
                tag = String.valueOf(id);
                break;
            // Any other id is only logged, and nothing is shown.
            default:
                dialog = null;
                tag = String.valueOf(id);
                Logger2.warn("default: " + id);
                break;
        }
        if (dialog != null) {
            FragmentManager manager = getSupportFragmentManager();
            // A fragment already attached under the same tag blocks a new one, so repeated
            // requests for one id while its dialog is open are ignored.
            if (manager.findFragmentByTag(tag) == null) {
                dialog.show(manager, tag);
            }
        }
    }

    /**
     * Обработка результата
     *
     * @param id   идентификатор диалога
     * @param code результат
     * @param data данные
     */
    @Override
    public void onDialogResult(int id, int code, Bundle data) {
        // Results come from dialogs opened through openDialog. data is read without a null check
        // in both handled cases, so those dialogs have to return a Bundle.
        switch (id) {
            case R.id.dialog_action_info:
                // A result without arg_register leaves the amount field as it is.
                OrderItem reg = (OrderItem) data.getSerializable("arg_register");
                if (reg != null) {
                    // Negative register money becomes 0 unless the operation is a DEBIT, which
                    // uses its absolute value. Example: money -150 fills 0 for a credit and 150
                    // for a debit; money 200 fills 200 either way.
                    double sum = Math.max(reg.getMoney(), 0);
                    if (operation != null
                            && operation.getTypeCode().getEntryType() == EntryType.DEBIT) {
                        sum = Math.abs(reg.getMoney());
                    }
                    amountInput.setText(
                            NumberUtils.format(sum, 2));
                    // Selecting all the text means typing replaces the filled-in value; focus is
                    // then cleared and requested again on the amount field.
                    amountInput.selectAll();
                    amountInput.clearFocus();
                    amountInput.requestFocus();
                    // The event records both the filled sum and the raw register money, so the two
                    // differ when a negative balance was clamped or made positive.
                    Analytics.logEvent("papp_click_cashbox_money",
                            "sum", NumberUtils.format(sum, 2),
                            "register_money", String.valueOf(reg.getMoney()));
                }
                break;
            case R.id.dialog_process:
                // Only the positive button counts; any other code leaves the activity open with
                // the form intact.
                if (code == R.id.dialogBtnPositive) {
                    // These locals shadow the fields of the same names; the values come from the
                    // dialog's Bundle, not from the activity's fields.
                    Payment operation = (Payment) data.getSerializable("arg_object");
                    if (operation != null) {
                        int action = data.getInt("arg_action", 0);
                        if (action == R.id.action_correct) {
                            Account acc = (Account) data.getSerializable("arg_account");
                            if (acc != null) {
                                // delta is signed by direction: a DEBIT correction adds and any
                                // other type subtracts. Example: balance 500 and a CREDIT of 80
                                // log order_sum 420 and order_delta -80.
                                double delta;
                                if (operation.getTypeCode().getEntryType() == EntryType.DEBIT) {
                                    delta = + operation.getAmount();
                                } else {
                                    delta = - operation.getAmount();
                                }
                                Analytics.logEvent("order_created",
                                        "order_type", "order_change",
                                        "order_sum", acc.getBalance() + delta,
                                        "order_delta", delta);
                            } else {
                                // Without arg_account the correction is only logged as an error,
                                // but the Payment is still reported and the activity still
                                // finishes.
                                Logger2.error("acc == null");
                            }
                        } else {
                            Analytics.logEvent("order_created",
                                    "order_type", operation.getTypeCode().getCode(),
                                    "order_contragent", operation.getContragent().getId(),
                                    "order_sum", operation.getAmount());
                        }
                        // Runs for corrections and for plain operations alike, after their
                        // analytics event.
                        AnalyticsClient p2 = AnalyticsClient.getInstance();
                        p2.report(operation, null);
                    }
                    // finish() runs for any positive result, even when the Bundle holds no
                    // Payment.
                    finish();
                }
                break;
            // Other ids, including dialog_no_internet, are only logged.
            default:
                Logger2.warn("default: " + id);
                break;
        }
    }

    /**
     * Обработка отмены
     *
     * @param id   идентификатор диалога
     * @param code результат
     * @param data данные
     */
    @Override
    public void onDialogCancel(int id, int code, Bundle data) {
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0, which matches no case.
        int id = view != null ? view.getId() : 0;
        switch (id) {
            // The help button is the only view in onCreate given this listener; the switch
            // container has its own.
            case R.id.btn_help:
                showInfo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558454);
        
        // CacheManager is set up before any of its getters below are called for the register,
        // accounts, staff, suppliers, clients and staff name.
        CacheManager.init(this, LibHelper.getClient());
        
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Bundle args = null;
        Double moneyStart = null;
        // Saved state wins over intent extras; onSaveInstanceState writes the same keys, so a
        // recreated activity keeps the edited Payment, register and account.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getIntent().getExtras();
        }
        
        if (args != null) {
            operation = new Payment((Payment) args.getSerializable("arg_object"));
            action = args.getInt("arg_action", 0);
            account = (Account) args.getSerializable("arg_account");
            accountId = args.getString("arg_account_id", "");
            registerId = args.getString("arg_register_id", LibHelper.getRegisterId());
            register = (OrderItem) args.getSerializable("arg_register");
            // arg_money_start is read only when the key is present, so moneyStart stays null
            // otherwise and the register keeps its own money.
            if (args.keySet().contains("arg_money_start")) {
                moneyStart = args.getDouble("arg_money_start", 0);
            }
        }
        
        // operation is still null only when neither bundle exists, and the activity then closes.
        if (operation == null) {
            finish();
            return;
        }
        
        // arg_register_id already defaults to LibHelper.getRegisterId(); this second lookup covers
        // a key that is present with an empty value.
        if (TextUtils.isEmpty(registerId)) {
            registerId = LibHelper.getRegisterId();
            if (TextUtils.isEmpty(registerId)) {
                finish();
                return;
            }
        }
        
        // Without a passed register the cached one for registerId is used, and an unknown id
        // closes the activity.
        if (register == null) {
            register = CacheManager.getRegister(registerId);
            if (register == null) {
                finish();
                return;
            }
            register = new OrderItem(register);
        }
        
        // The override is applied before the account is built, so the default account balance and
        // the correction base both use it. Example: arg_money_start 300 with register money 250
        // makes a correction to 320 a DEBIT of 20.
        if (moneyStart != null) {
            register.setMoney(moneyStart);
        }
        
        // The account id falls back to the register's own account id; with neither, the activity
        // closes.
        if (TextUtils.isEmpty(accountId)) {
            accountId = register.getAccountId();
            if (TextUtils.isEmpty(accountId)) {
                finish();
                return;
            }
        }
        
        // A missing account is built from the register with the same name, REGISTER type and the
        // register money as balance; onDialogResult later reads this balance for corrections.
        if (account == null) {
            account = new Account(accountId, register.getName(), new PaymentTypeInfo(PaymentType.REGISTER));
            account.setBalance(register.getMoney());
        }

        // Shift and register are set on each successful create, including after recreation, so
        // they follow the current LibHelper values.
        operation.setShiftId(LibHelper.getShiftId());
        operation.setRegisterId(registerId);
        // A staff id already in the Payment is kept; only an empty one is replaced by the current
        // username.
        if (TextUtils.isEmpty(operation.getStaffId())) {
            operation.setStaffId(LibHelper.getUsername());
        }
        operation.setStaffName(CacheManager.getStaffName(operation.getStaffId()));
        
        amountLayout = findViewById(R.id.input_layout_amount);
        amountInput = findViewById(R.id.entry_operation_amount);
        descriptionLayout = findViewById(R.id.input_layout_description);
        descriptionInput = findViewById(R.id.entry_description);
        helpButton = findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);

        // All three lists start empty and the switch below fills them per entry type; a type it
        // does not handle leaves them empty, so validateForm rejects any save.
        final List accList = CacheManager.getAccounts();
        types = new ArrayList();
        accounts = new ArrayList();
        targetAccounts = new ArrayList();
        
        switch (operation.getTypeCode().getEntryType()) {
            case NONE: {
                // A correction shows only amount and description: four blocks are hidden, one
                // document source is offered, and both account lists hold only the register
                // account.
                if (action == R.id.action_correct) {
                    setTitle(2131953030);
                    
                    findViewById(R.id.client_block).setVisibility(View.GONE);
                    findViewById(R.id.document_type_block).setVisibility(View.GONE);
                    findViewById(R.id.source_account_block).setVisibility(View.GONE);
                    findViewById(R.id.target_account_block).setVisibility(View.GONE);
                    
                    types.add(new DocumentSource(300));
                    
                    // The amount starts at the current register money, the same value save
                    // subtracts the entered amount from.
                    amountInput.setText(NumberUtils
                        .format(register != null ? register.getMoney() : 0, 2));
                    
                    accounts.add(account);
                    targetAccounts.add(account);
                }
            } break;
            case MOVE: {
                // A move hides the source block as well, so the source is whatever accountSpinner
                // selects by default: the store cashbox when found, otherwise the first bank
                // account or wallet.
                setTitle(2131953033);
                
                findViewById(R.id.document_type_block).setVisibility(View.GONE);
                findViewById(R.id.client_block).setVisibility(View.GONE);
                findViewById(R.id.source_account_block).setVisibility(View.GONE);
                
                types.add(new DocumentSource(301));
                
                final String storeId = LibHelper.getStoreId();
                Account cashbox = null;
                List<Account> list = new ArrayList<>();
                
                // bank accounts and wallets, with the store's cashbox first
                for (Object o : accList) {
                    // This loop variable shadows the field account; the field is used again after
                    // the loop.
                    Account account = (Account) o;
                    // Account types not named here are skipped, like REGISTER.
                    switch (account.getTypeInfo().getType()) {
                        case BANK_ACCOUNT:
                        case WALLET:
                            list.add(account);
                            break;
                        case REGISTER: // skip
                            break;
                        case CASHBOX:
                            // Only the first cashbox whose id equals the store id is kept; other
                            // cashboxes are not offered.
                            if (cashbox == null) {
                                if (TextUtils.equals(account.getId(), storeId)) {
                                    cashbox = account;
                                }
                            }
                            break;
                    }
                }
                
                if (cashbox != null) {
                    // Inserted at index 0 so it becomes the default, hidden, source selection.
                    list.add(0, cashbox);
                }
                accounts.addAll(list);
                targetAccounts.add(account);
            } break;
            case CREDIT: {
                // A credit shows the source account and document type but hides the counterparty
                // and target blocks; the target is fixed to the register account.
                setTitle(2131953031);
                
                findViewById(R.id.client_block).setVisibility(View.GONE);
                findViewById(R.id.target_account_block).setVisibility(View.GONE);
                
                types.add(new DocumentSource(200));
                types.add(new DocumentSource(201));
                types.add(new DocumentSource(206));
                types.add(new DocumentSource(207));
                types.add(new DocumentSource(208));
                types.add(new DocumentSource(209));
                types.add(new DocumentSource(210));
                types.add(new DocumentSource(300));
                types.add(new DocumentSource(303));
                types.add(new DocumentSource(304));
                // User categories from CacheManager sit between the fixed codes and 302, which
                // stays last.
                types.addAll(CacheManager.getUserOrderCategoriesHigh());
                types.add(new DocumentSource(302));
                
                accounts.addAll(accList);
                
                targetAccounts.add(account);
            } break;
            case DEBIT: {
                // A debit builds the same form as a credit, with its own fixed codes and
                // getUserOrderCategoriesLow in place of the high list.
                setTitle(2131953032);
                
                findViewById(R.id.client_block).setVisibility(View.GONE);
                findViewById(R.id.target_account_block).setVisibility(View.GONE);
                
                types.add(new DocumentSource(100));
                types.add(new DocumentSource(101));
                types.add(new DocumentSource(106));
                types.add(new DocumentSource(300));
                types.add(new DocumentSource(303));
                types.add(new DocumentSource(304));
                types.addAll(CacheManager.getUserOrderCategoriesLow());
                types.add(new DocumentSource(302));
                
                accounts.addAll(accList);
                
                targetAccounts.add(account);
            } break;
            default: {
                // Any other entry type is only logged, and the empty lists then block save.
                Logger2.debug("default: " + operation.getTypeCode().getEntryType().toString());
            } break;
        }
        typeAdapter = new OperationTypeAdapter(this, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = findViewById(R.id.document_type);
        typeSpinner.setAdapter(typeAdapter);
        
        // Order matters: staff first, then suppliers, then clients, and the first item is the
        // default selection.
        counterparties = new ArrayList();
        counterparties.addAll(CacheManager.getStaffWithoutRate());
        counterparties.addAll(CacheManager.getSuppliers());
        List<Client> clientList = new ArrayList<>();
        Iterator iterator = CacheManager.getClients().iterator();
        while (iterator.hasNext()) {
            Client c = (Client) iterator.next();
            // Null clients, clients with an empty id and clients whose id contains prefix_temp_id
            // are left out.
            if (c != null && !TextUtils.isEmpty(c.getId())
                    && !c.getId().contains("prefix_temp_id")) {
                clientList.add(c);
            }
        }
        counterparties.addAll(clientList);
        counterpartyAdapter = new CounterpartyAdapter(this, counterparties);
        counterpartyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
        counterpartySpinner = findViewById(R.id.client_spinner);
        counterpartySpinner.setAdapter(counterpartyAdapter);
        
        accountAdapter = new AccountAdapter(this, accounts);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner = findViewById(R.id.account_spinner);
        accountSpinner.setAdapter(accountAdapter);
    
        targetAdapter = new AccountAdapter(this, targetAccounts);
        targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner = findViewById(R.id.target_account_spinner);
        targetSpinner.setAdapter(targetAdapter);
        
        // switch
        directSubmit = true;
        switchContainer = findViewById(R.id.switch_container);
        switchContainer.setVisibility(DeviceMode.getMode() == 6
            || DeviceMode.getMode() == 13 ? View.VISIBLE : View.GONE);
        // Tapping the container flips the flag and updates the switch, whose change listener then
        // stores the same value again. flagSwitch is looked up after this listener is set, which
        // works because the listener reads it only when tapped.
        switchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directSubmit = !directSubmit;
                flagSwitch.setChecked(directSubmit);
            }
        });
        flagSwitch = findViewById(R.id.switch_flag);
        flagSwitch.setChecked(directSubmit);
        flagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                directSubmit = isChecked;
            }
        });
        // The property spinner is built only in mode 6, the only mode in which save calls
        // submitProperty.
        if (DeviceMode.getMode() == 6) {
            findViewById(R.id.property_container).setVisibility(View.VISIBLE);
            
            properties = new ArrayList();
            for (Checkbox ch : KktApiClient.getCheckboxes().values()) {
                // Each default Checkbox is put at index 0, so with several defaults the last one
                // iterated ends up first and is preselected.
                if (ch.isDefault()) {
                    properties.add(0, ch);
                } else {
                    properties.add(ch);
                }
            }
    
            propertyAdapter = new PropertyAdapter(ActMoney.this, properties);
            propertyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            propertySpinner = findViewById(R.id.property_spinner);
            propertySpinner.setAdapter(propertyAdapter);
            
        } else {
            findViewById(R.id.property_container).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689475, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // CacheManager.resetCaches is called in addition to the default low-memory handling.
        CacheManager.resetCaches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // Up navigation closes the form without saving or submitting anything.
            case android.R.id.home:
                finish();
                return true;
            // save validates and submits; the activity stays open until the process dialog returns
            // a positive result.
            case R.id.action_save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        
        // Keys match those read in onCreate. arg_money_start and directSubmit are not saved; the
        // saved register already holds the overridden money.
        savedInstanceState.putSerializable("arg_object", operation);
        savedInstanceState.putSerializable("arg_account", account);
        savedInstanceState.putSerializable("arg_register", register);
        savedInstanceState.putString("arg_register_id", registerId);
        savedInstanceState.putString("arg_account_id", accountId);
        savedInstanceState.putInt("arg_action", action);
        
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shows each Checkbox with its title and getEdrpou value in a two-line layout, for both the
     * closed spinner and the dropdown, and a placeholder string in both lines for a null item.
     * convertView is not reused; a new view is inflated for every position.
     */
    private static class PropertyAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        PropertyAdapter(Context c, List list) {
            super(c, 2131558513, list);
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558515, parent, false);
            Checkbox acc = (Checkbox) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getTitle());
                ((TextView) view.findViewById(R.id.staff_role)).setText(acc.getEdrpou());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
                ((TextView) view.findViewById(R.id.staff_role)).setText(2131952974);
            }
            
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558515, parent, false);
            Checkbox acc = (Checkbox) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getTitle());
                ((TextView) view.findViewById(R.id.staff_role)).setText(acc.getEdrpou());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
                ((TextView) view.findViewById(R.id.staff_role)).setText(2131952974);
            }
            
            return view;
        }
    }

    /**
     * Shows the account name in a one-line layout for both the spinner and its dropdown, with a
     * placeholder for a null item; a new view is inflated on each call.
     */
    private static class AccountAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        AccountAdapter(Context c, List list) {
            super(c, 2131558513, list);
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558513, parent, false);
            Account acc = (Account) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558513, parent, false);
            Account acc = (Account) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            
            return view;
        }
    }

    /**
     * The dropdown adds a second line with a role label chosen by runtime class: one string for
     * Staff, one for Supplier, and a third for everything else, including clients and null items.
     * The closed spinner shows only the name in the one-line layout.
     */
    private static class CounterpartyAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private Resources resources;

        CounterpartyAdapter(Context c, List list) {
            super(c, 2131558513, list);
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Resources are kept for the role labels set in getDropDownView.
            resources = c.getResources();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558515, parent, false);
            CashAccount acc = (CashAccount) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            // instanceof is false for null, so a null item gets the third label.
            if (acc instanceof Staff) {
                ((TextView) view.findViewById(R.id.staff_role))
                    .setText(resources.getString(2131952502));
            } else if (acc instanceof Supplier) {
                ((TextView) view.findViewById(R.id.staff_role))
                    .setText(resources.getString(2131952516));
            } else {
                ((TextView) view.findViewById(R.id.staff_role))
                    .setText(resources.getString(2131952227));
            }
            
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558513, parent, false);
            CashAccount acc = (CashAccount) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            
            return view;
        }
    }

    /**
     * Shows the DocumentSource name from getName for both the spinner and its dropdown, with a
     * placeholder for a null item.
     */
    private static class OperationTypeAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        OperationTypeAdapter(Context c, List list) {
            super(c, 2131558513, list);
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558513, parent, false);
            DocumentSource acc = (DocumentSource) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            View view = inflater.inflate(2131558513, parent, false);
            DocumentSource acc = (DocumentSource) getItem(position);
            if (acc != null) {
                ((TextView) view.findViewById(R.id.item_text)).setText(acc.getName());
            } else {
                ((TextView) view.findViewById(R.id.item_text)).setText(2131952974);
            }
            
            return view;
        }
    }
}
