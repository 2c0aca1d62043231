/*
 * Runs the point-of-sale main screen. It hosts one screen fragment in R.id.fragment_container and
 * a menu drawer in R.id.menu_drawer. It routes clicks, drawer actions, dialog results and activity
 * results by integer id. openFragment swaps the screen and sets the action bar colour and title.
 * openDialog maps a dialog id to a DialogFragment tagged with that id, and onDialogResult receives
 * the answer under the same id, usually acting on the current MainFragment. Sale and return
 * documents set aside are kept in the openDocs queue, which survives recreation through the saved
 * state, while a bound ServiceSync runs data sync whose answer returns as activity result 0 and
 * flows through handleActivationResult and handleSyncResult.
 */
package com.mellelor.pos;

import app.resources.BaseDialogActivity;
import app.resources.ImageTextAdapter;
import checkout.CheckoutApp;
import credentials.CredentialStore;
import analytics.Analytics;
import w0.AppState;
import w0.CacheManager;
import w0.NumberUtils;
import app.dialog.AnnounceDialog;
import app.dialog.CashRegisterInfoDialog;
import app.dialog.CashboxListDialog;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmDocumentDialog;
import app.dialog.ConnectionDialog;
import app.dialog.CurrentShiftDialog;
import app.dialog.CustomerFormDialog;
import app.dialog.DiagnosticsDialog;
import app.dialog.BaseDialogSheet;
import app.dialog.DiscountDialog;
import app.dialog.DiscountDialog2;
import app.dialog.MessageDialog;
import app.dialog.OpenDocsDialog;
import app.dialog.OpenShiftDialog;
import app.dialog.PasswordDialog;
import app.dialog.PaymentOptionsFragment;
import app.dialog.PrinterSelectDialog;
import app.dialog.ReceiptListDialog;
import app.dialog.LoyaltyDiscountDialog;
import app.dialog.ProcessDialog;
import app.dialog.RegisterListDialog;
import app.dialog.ScaleInputDialog;
import app.dialog.ShiftInfoDialog;
import app.dialog.SingleInputDialog;
import app.dialog.StaffPickerDialog;
import app.dialog.StoreSelectionDialog;
import app.dialog.SyncProgressDialog;
import app.dialog.TerminalsSettingsDialog;
import app.dialog.TextInputDialog;
import app.dialog.ThreeChoiceDialog;
import app.dialog.TwoChoiceDialog;
import app.dialog.UdsCodeDialog;
import app.dialog.WebkassaSetupDialog;
import app.clientdisplay.PresentationHandler;
import app.ui.main.BaseFragment;
import app.ui.main.ClientSearchFragment;
import app.ui.main.MainFragment;
import app.ui.main.MoneyFragment;
import app.ui.main.ReceiptFragment;
import fragment.ReturnSaleFragment;
import app.ui.main.ShiftFragment;
import app.ui.base.ActivityEvents;
import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;
import app.ui.base.MenuHandler;
import app.ui.base.DocumentHost;
import k0.Logger2;
import app.marking.MarkingResult;
import app.marking.MarkingResultListener;
import marking.MarkingDialog;
import app.model.Account;
import app.model.Document;
import app.model.Client;
import app.model.Document;
import app.model.Payment;
import app.model.PaymentChoice;
import app.model.Shift;
import app.model.OrderItem;
import app.model.Store;
import app.model.TaxAmount;
import online.OnlineState;
import printer.PrinterState;
import init.AppInitializer;
import sync.SyncState;
import types.CheckResult;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import types.TypeCode;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mellelor.pos.frg.FrgMenuDrawer;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.settings.ActSettings;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActMain extends BaseDialogActivity
    implements View.OnClickListener, MenuHandler, FragmentNavigator, DialogHandler, ActivityEvents, DocumentHost, SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * First item of the options menu, set in onCreateOptionsMenu. Its title shows the last sync
   * time. openDialog disables it when the sync progress dialog opens, and handleSyncResult enables
   * it again. It stays null until the menu is created, so each use checks it first.
   */
  private android.view.MenuItem  titleMenuItem;
  /**
   * Queue of set-aside documents keyed by document id, in insertion order. It is a raw map, so
   * reads cast the value to Document. It is saved in onSaveInstanceState and restored in onCreate,
   * and the code calls refreshDrawer after changing it so the drawer is redrawn.
   */
  private LinkedHashMap openDocs;
  /**
   * Id given to the last openFragment call that replaced the screen, or -1 before any.
   * openFragment skips the swap when asked for this id again, and reloadCurrentFragment sets it to
   * 0 to force one. Several handlers compare it with 2131362382 before addressing items on the
   * sale screen.
   */
  private int currentFragmentId = -1;

  /**
   * True from onServiceConnected until onServiceDisconnected or onStop. syncService is used only
   * while this holds, as in startSyncService and the sync dialog's cancel.
   */
  private boolean serviceBound;
  private ServiceSync syncService;

  /**
   * Coordinator view found in onCreate. Every Snackbar this activity shows is anchored to it.
   */
  private View               anchorView;
  private MarkingResultListener eventListener;

  /**
   * App preferences fetched when the field is initialised, used only to register and unregister
   * this activity as a change listener. Other methods fetch LibApp.getPreferences() afresh.
   */
  SharedPreferences prefs = LibApp.getPreferences();
  /**
   * Wrapper used after sync, the password dialog and permission results. clearFlagAndRefresh
   * writes false under LibHelper.getPaymeOkKey() and then redraws the drawer. Each call site
   * builds a new instance, which reads the preferences again.
   */
  private class PrefsHelper {
    private final SharedPreferences prefs;
    PrefsHelper(){
      prefs = LibApp.getPreferences();
    }
    public void clearFlagAndRefresh(){
      prefs.edit().putBoolean(LibHelper.getPaymeOkKey(), false).apply();
      refreshDrawer();
    }
  }

  /**
   * Logs the queue event with the formatted total, then stores the document under its id and
   * redraws the drawer. A second put with the same id replaces the value but keeps its original
   * place in the LinkedHashMap. It does no participant check of its own, so createSaleDocument and
   * createReturnDocument check LibHelper.isDocumentParticipant before calling it.
   */
  private void addOpenDocument(Document document) {
    Analytics.logEvent("papp_document_queue_add", "sum", NumberUtils.formatAmount(document.getTotal()));
    openDocs.put(document.getId(), document);
    refreshDrawer();
  }
  /**
   * Parks the document in the queue, unless LibHelper.isDocumentParticipant holds for the default
   * store. In that case the document is dropped from the queue instead, and a cancellation is
   * logged only if it had been queued. The document and CacheManager.getDefaultStore() must be
   * non-null.
   */
  private void handleDocument(Document document) {
    boolean isLocked = LibHelper.isDocumentParticipant(
            document,
            CacheManager.getDefaultStore().getId()
    );
    if (!isLocked) {
      addOpenDocument(document);
    } else {
      if (openDocs.containsKey(document.getId())) {
        Analytics.logEvent("doc_canceled",
                "sum",         document.getTotal(),
                "currency",    LibHelper.getCurrency(),
                "doc_type",    document.getParams().getTypeName()
        );
      }
      removeOpenDocument(document.getId());
    }
  }
  /**
   * Acts only on the removal result 2131362190 from the OpenDocsDialog id 2131362224, which
   * onDialogResult also forwards here. The removed document is logged as cancelled and dropped
   * from openDocs. If it is the document currently loaded in MainFragment, that screen starts a
   * new document so the cancelled one does not stay on screen. Any other id or result, or a
   * missing arg_doc, is ignored.
   */
  @Override public void onFragmentResult(int id, int resultCode, Bundle args) {
    if (id == 2131362224 && resultCode == 2131362190) {
      Document document = (Document) args.getSerializable("arg_doc");
      if (document != null) {
        Analytics.logEvent("doc_canceled",
                "sum",         document.getTotal(),
                "currency",    LibHelper.getCurrency(),
                "doc_type",    document.getParams().getTypeName()
        );
        openDocs.remove(document.getId());
        refreshDrawer();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof MainFragment) {
          MainFragment mainFragment = (MainFragment) currentFragment;
          Document currentDocument = mainFragment.getCurrentDocument();
          // TextUtils.equals treats two null ids as equal and a null against a value as different,
          // so a document without an id can still match a current document without one.
          if (currentDocument != null && TextUtils.equals(document.getId(), currentDocument.getId())) {
            mainFragment.newDocument();
          }
        }
      }
    }
  }

  /**
   * Public so that screens can drop a document from the queue. Removing an id that is not queued
   * changes nothing, but the drawer is still redrawn.
   */
  public void removeOpenDocument(String documentId) {
    openDocs.remove(documentId);
    refreshDrawer();
  }

  /**
   * Returns null for an id that is not queued. The cast is needed because openDocs is a raw map.
   */
  public Document getOpenDocument(String documentId) {
    return (Document) openDocs.get(documentId);
  }

  /**
   * A document sent from the main screen leaves the queue.
   */
  @Override public void onDocumentSent(String documentId) {
    removeOpenDocument(documentId);
  }

  public int getOpenDocumentCount() {
    return openDocs.size();
  }

  /**
   * Builds the DialogFragment for dialogId and shows it with String.valueOf(dialogId) as its tag.
   * A null args becomes an empty bundle, and args always gains arg_dialog_id, so the dialog
   * receives its own id. Several ids share a class, such as ConfirmDialog, ProcessDialog,
   * CustomerFormDialog and CashboxListDialog, so their behaviour differs only by id and args.
   * Unknown ids are logged and nothing is shown.
   */
  @Override public void openDialog(int dialogId, Bundle args) {
    if (args == null) args = new Bundle();
    args.putInt("arg_dialog_id", dialogId);
    DialogFragment dialog;
    String tag;
    switch (dialogId) {
      case 2131362188:
        dialog = ConfirmDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362192:
        dialog = CustomerFormDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362193:
        dialog = MessageDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362194:
      case 2131362227:
      case 2131362240:
      case 2131362245:
        dialog = ConfirmDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362196:
        dialog = PasswordDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362197:
        dialog = DiscountDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362212:
        dialog = PrinterSelectDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362213:
        dialog = RegisterListDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362216:
        dialog = AnnounceDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362217:
        dialog = TextInputDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362218:
        dialog = ThreeChoiceDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362219:
        dialog = TwoChoiceDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362221:
        dialog = ShiftInfoDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362222:
        dialog = DiagnosticsDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362223:
        dialog = DiscountDialog2.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362224:
        dialog = OpenDocsDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362233:
        // For 2131362233 and 2131362234 the title and message come from resources here, replacing
        // any the caller put into args.
        args.putString("arg_dialog_title", getString(2131952576));
        args.putString("arg_dialog_msg", getString(2131952575));
        dialog = SingleInputDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362234:
        args.putString("arg_dialog_title", getString(2131952580));
        args.putString("arg_dialog_msg", getString(2131952579));
        dialog = MessageDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362235:
        dialog = StaffPickerDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      // All of these ids open the same ProcessDialog and differ only in dialogId and args.
      // onDialogResult handles each id in its own case.
      case 2131362237:
      case 2131362238:
      case 2131362253:
      case 2131362254:
      case 2131362257:
      case 2131362258:
      case 2131362259:
      case 2131362261:
      case 2131362265:
      case 2131362271:
      case 2131362281:
      case 2131362282:
        dialog = ProcessDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362241: {
        // MarkingDialog is built directly rather than through newInstance, so that the listener
        // can be attached before it is shown. Its results reach onMarkingCodeEvent.
        MarkingDialog scanFragment = new MarkingDialog();
        scanFragment.setListener(eventListener);
        scanFragment.setArguments(args);
        tag = String.valueOf(dialogId);
        dialog = scanFragment;
        break;
      }
      case 2131362242:
        dialog = ConfirmDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362243:
        dialog = OpenShiftDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362244:
        dialog = CurrentShiftDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362246:
      case 2131362255:
        dialog = ScaleInputDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362247:
        dialog = ConnectionDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362251:
        dialog = AnnounceDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362252:
        dialog = CashboxListDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362256:
        dialog = CashRegisterInfoDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362260:
        dialog = WebkassaSetupDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362262:
        dialog = ConfirmDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362263:
        dialog = ConfirmDocumentDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362264:
        dialog = StoreSelectionDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362266:
        // The sync menu item stays disabled while the progress dialog is up. handleSyncResult
        // enables it again once a result arrives.
        dialog = SyncProgressDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        if (titleMenuItem != null) {
          titleMenuItem.setEnabled(false);
        }
        break;
      case 2131362267:
        dialog = ReceiptListDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362268:
        dialog = PaymentOptionsFragment.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362269:
        dialog = TerminalsSettingsDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362278:
      // R.id.dlg_bonus_mkassa shares UdsCodeDialog with 2131362278, and onDialogResult handles
      // both ids in one case.
      case R.id.dlg_bonus_mkassa:
        dialog = UdsCodeDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362279:
        dialog = LoyaltyDiscountDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362280:
        dialog = CustomerFormDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      case 2131362283:
        dialog = CashboxListDialog.newInstance(args);
        tag = String.valueOf(dialogId);
        break;
      default:
        Logger2.logError("default: " + dialogId);
        dialog = null;
        tag = null;
        break;
    }
    if (dialog != null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      // The tag check stops a second copy of a dialog that is already added, so a double tap opens
      // it once; the new instance is then discarded. An exception from show is printed and
      // swallowed.
      if (fragmentManager != null && fragmentManager.findFragmentByTag(tag) == null) {
        try {
          dialog.show(fragmentManager, tag);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Replaces the screen only when id differs from currentFragmentId. A repeated id, or one with no
   * case, only refreshes the title. A null args becomes an empty bundle, which then gains
   * arg_fragment_id. Each case also sets the action bar colour before the swap. The old fragment
   * is removed in one transaction and the new one put in by replace in a second, both committed
   * with commit().
   */
  @Override public void openFragment(int id, Bundle args) {
    if (currentFragmentId != id) {
      if (args == null) args = new Bundle();
      args.putInt("arg_fragment_id", id);
      BaseFragment fragment;
      switch (id) {
        case 2131362376:
          fragment = MoneyFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        case 2131362380:
          fragment = ReturnSaleFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        case 2131362381:
          fragment = ClientSearchFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        case 2131362382: {
          MainFragment mainFragment = MainFragment.newInstance(args);
          // On the sale screen, arg_return_mode selects a different action bar colour; every other
          // case uses caro_blue.
          if (args.getBoolean("arg_return_mode")) {
            setActionBarColor(ContextCompat.getColor(this, 2131099698));
          } else {
            setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          }
          fragment = mainFragment;
          break;
        }
        case 2131362384:
          fragment = MoneyFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        case 2131362386:
          fragment = ShiftFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        case R.id.fragment_receipt:
          fragment = ReceiptFragment.newInstance(args);
          setActionBarColor(ContextCompat.getColor(this, R.color.caro_blue));
          break;
        default:
          Logger2.logWarn("default: " + id);
          fragment = null;
          break;
      }
      if (fragment != null) {
        // When the sale screen is left for any other screen, its current document goes through
        // handleDocument. It is therefore queued, or dropped if LibHelper.isDocumentParticipant
        // holds, before the fragment is removed. Switching from one sale screen to another skips
        // this step.
        if (id != 2131362382) {
          Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (currentFragment instanceof MainFragment) {
            handleDocument(((MainFragment) currentFragment).getCurrentDocument());
            refreshDrawer();
          }
        }
        // currentFragmentId changes only once a fragment was built and the FragmentManager exists.
        // An unknown id therefore leaves the previous screen and its id in place.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
          Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
          if (currentFragment != null) {
            fragmentManager.beginTransaction().remove(currentFragment).commit();
          }
          fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
          currentFragmentId = id;
        }
      }
    }
    updateActionBarTitle();
  }

  // --- Helpers ---

  private void clearSessionAndExit() {
    // Signs out. It removes the login, profile, shift, register, account and store keys and the
    // api_server_setting in one apply. It then clears the cached restrictions and permissions,
    // resets LibApp's session and DeviceMode, finishes this activity and starts ActStart. Keys not
    // listed here, such as pref_app_language, are kept. When the preferences are null, only the
    // cache and session resets and the restart run.
    SharedPreferences prefs = LibApp.getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("pref_login");
      editor.remove("pref_pass");
      editor.remove("pref_user");
      editor.remove("pref_name");
      editor.remove("pref_email");
      editor.remove("pref_phone");
      editor.remove("pref_inn");
      editor.remove("pref_role");
      editor.remove("pref_stoped");
      editor.remove("pref_pic");
      editor.remove("pref_blocked");
      editor.remove("pref_login_timestamp");
      editor.remove("pref_company_name");

      editor.remove("pref_shift_id");
      editor.remove("pref_shift_number");
      editor.remove("pref_register_id");
      editor.remove("pref_account_id");
      editor.remove("pref_store_id");
      editor.remove("pref_store_name");
      editor.remove("pref_store_json");
      editor.remove("api_server_setting");
      editor.apply();
    }
    CacheManager.clearCache("cache_restrictions");
    CacheManager.clearCache("cache_permissions");
    LibApp.resetSession();
    DeviceMode.reset(getApplicationContext());
    finish();
    ContextCompat.startActivity(
            this,
            new Intent(this, ActStart.class),
            new Bundle()
    );
  }

  /**
   * Builds a client from the customer form's result args. Missing keys take defaults: empty
   * strings, loyalty program "discount", discount 0, saving discount false and birthday 0. Phone
   * and email lists are set only when their strings are non-empty. An empty form therefore leaves
   * those lists as Client sets them by default.
   */
  private Client createClient(Bundle args) {
    String name = args.getString("arg_name", "");
    String phone = args.getString("arg_phone", "");
    String email = args.getString("arg_email", "");
    String sex = args.getString("arg_sex", "");
    String discountCard = args.getString("arg_discount_card", "");
    String loyaltyProgram = args.getString("arg_loyalty_program", "discount");
    boolean savingDiscount = args.getBoolean("arg_saving_discount", false);
    int discount = args.getInt("arg_discount", 0);
    long birthday = args.getLong("arg_birthday", 0L);
    // The id is "prefix_temp_id" followed by a random UUID. The 2131362257 case in onDialogResult
    // looks for this prefix to keep a temporary id out of the client_id it logs.
    String tempId = "prefix_temp_id" + UUID.randomUUID().toString();
    Client client = new Client(tempId, name);
    client.setType(new ContragentInfo(ContragentKind.CLIENT));
    client.setDiscount(discount);
    client.setSavingDiscount(savingDiscount);
    client.setGender(sex);
    client.setBirthDate(birthday);
    client.setCode(discountCard);
    if (!phone.isEmpty()) {
      ArrayList phones = new ArrayList<>();
      phones.add(phone);
      client.setPhones(phones);
    }
    if (!email.isEmpty()) {
      ArrayList emails = new ArrayList<>();
      emails.add(email);
      client.setEmails(emails);
    }
    client.setLoyaltyProgram(loyaltyProgram);
    return client;
  }

  /**
   * Asks the drawer fragment to rebuild its menu. Nothing happens when the drawer is missing or is
   * not a FrgMenuDrawer. Queue changes, feature toggles and many dialog results call it so the
   * drawer shows the new state.
   */
  private void refreshDrawer() {
    Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_drawer);
    if (menuFragment instanceof FrgMenuDrawer) {
      ((FrgMenuDrawer) menuFragment).refreshMenu();
    }
  }

  /**
   * Closes the drawer; it does not rebuild the menu. Used after a queued document is loaded or a
   * new one started, so the sale screen is in view.
   */
  private void refreshMenuDrawer() {
    Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_drawer);
    if (menuFragment instanceof FrgMenuDrawer) {
      ((FrgMenuDrawer) menuFragment).closeDrawer();
    }
  }

  /**
   * Title becomes the last_sync_at label, ": " and CacheManager's timestamp text. It is skipped
   * until the options menu exists.
   */
  private void updateMenuTitle() {
    if (titleMenuItem != null) {
      titleMenuItem.setTitle(getString(R.string.last_sync_at) + ": " + CacheManager.getSyncTimestampText());
    }
  }

  /**
   * Sets a flat ColorDrawable as the action bar background. A missing action bar is ignored.
   */
  private void setActionBarColor(int actionBarColor) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(
          new ColorDrawable(actionBarColor)
      );
    }
  }

  /**
   * Starts sync with empty args, so the progress dialog opened in startSyncService gets no
   * arg_action.
   */
  private void startSync() {
    startSyncService(new Bundle());
  }

  /**
   * Receives ServiceSync's answer, which arrives as request code 0. Codes 0 and 18 and the four
   * codes 2131363259 to 2131363262 go through handleSyncResult first and then update the progress
   * dialog. Any other code is only passed to the dialog, if one is shown. For example, 2131363262
   * shows the finished snackbar, refreshes the screens and then tells the dialog, while any code
   * outside that list touches nothing but the dialog. The dialog is looked up before
   * handleSyncResult, which may log out.
   */
  private void handleActivationResult(int resultCode) {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(2131362266));
    SyncProgressDialog dialog = fragment instanceof SyncProgressDialog ? ((SyncProgressDialog) fragment) : null;
    if (resultCode != 0 && resultCode != 18) {
      switch (resultCode) {
        case 2131363259:
        case 2131363260:
        case 2131363261:
        case 2131363262:
          break;
        default:
          if (dialog != null) {
            dialog.onSyncStateChanged(resultCode);
          }
          return;
      }
    }
    handleSyncResult(resultCode);
    if (dialog != null) {
      dialog.onSyncStateChanged(resultCode);
    }
  }

  /**
   * Builds the action bar title from a screen name picked by currentFragmentId and the saved store
   * name, which defaults to the wallet_market_with_card string. The store name is kept on the sale
   * screen 2131362382, and on 2131362380 while the container does not yet hold a
   * ReturnSaleFragment. Every other case blanks it. The method returns early when there is no
   * action bar or no preferences.
   */
  @Override public void updateActionBarTitle() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      SharedPreferences prefs = LibApp.getPreferences();
      if (prefs == null) return;
      Resources resources = LibApp.getAppResources();

      String storeName = prefs.getString("pref_store_name", resources.getString(R.string.wallet_market_with_card));
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      String screenName = "";

      switch (currentFragmentId) {
        case 2131362376:
          screenName = resources.getString(2131952627);
          storeName = "";
          break;
        case 2131362386:
          screenName = resources.getString(2131952651);
          storeName = "";
          break;
        case 2131362380:
          if (fragment instanceof ReturnSaleFragment) {
            ReturnSaleFragment returnSaleFragment = (ReturnSaleFragment) fragment;
            if (returnSaleFragment.isReturnMode()) {
              screenName = resources.getString(R.string.return_from_client);
            } else {
              screenName = resources.getString(R.string.screen_virtual_return_from_client);
            }
            storeName = "";
          }
          break;
        case 2131362381:
          screenName = resources.getString(R.string.title_additional_info);
          storeName = "";
          break;
        case 2131362382:
          if (fragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fragment;
            switch (mainFragment.getSaleType()) {
              case SALE:
                screenName = resources.getString(R.string.screen_virtual_cashregister_tax);
                break;
              case RETURN_SALE:
                screenName = resources.getString(R.string.return_from_client);
                break;
              default:
                break;
            }
          }
          // Checked after the MainFragment switch, so a ReturnSaleFragment in return mode in the
          // container also gets the return title under this id.
          if (fragment instanceof ReturnSaleFragment && ((ReturnSaleFragment) fragment).isReturnMode()) {
            screenName = resources.getString(R.string.return_from_client);
          }
          break;
        default:
          storeName = "";
          break;
      }

      // Tablets get app_name, then ": screen" and " (store)", and phones get "screen (store)";
      // each part is dropped when empty. With screen S and store T, a tablet shows app_name + ": S
      // (T)" and a phone "S (T)". With T empty, they show app_name + ": S" and "S ".
      if (LibHelper.isTablet()) {
        String screenPart = !TextUtils.isEmpty(screenName) ? ": " + screenName : screenName;
        String storePart = !TextUtils.isEmpty(storeName) ? " (" + storeName + ")" : storeName;
        actionBar.setTitle(resources.getString(R.string.app_name) + screenPart + storePart);
      } else {
        actionBar.setTitle(
            (!TextUtils.isEmpty(screenName) ? screenName + " " : screenName)
                + (!TextUtils.isEmpty(storeName) ? "(" + storeName + ")" : storeName)
        );
      }
    }
  }


  /**
   * Starts a return document. On the sale screen outside return mode, a current SALE document is
   * set aside through handleDocument and replaced in place by a new RETURN_SALE document; a
   * current return is left as it is. In return mode with the return screen shown, that screen is
   * switched into return mode. Otherwise a new return is opened on the return screen when in
   * return mode, with arg_return_mode set, or on the sale screen when not. Each new document gets
   * "prefix_temp_id" plus a random UUID as its id.
   */
  private void addNewDocumentInMode() {
    DocumentParams params = new DocumentParams(DocumentType.RETURN_SALE);
    getResources();

    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

    if (currentFragment instanceof MainFragment && !LibApp.isReturnMode()) {
      MainFragment mainFragment = (MainFragment) currentFragment;
      Document currentDocument = mainFragment.getCurrentDocument();
      if (currentDocument.getParams().getType() == DocumentType.SALE) {  //сейчас продажа, создаём новый документ возврата
        handleDocument(currentDocument);
        mainFragment.loadDocument(new Document(
                "prefix_temp_id" + UUID.randomUUID().toString(),
                params
        ));
        mainFragment.updateOrderSummary();
        // A return started here always gets setOfflineMode(true). A sale started in
        // startSaleDocument takes the value from pref_empty_qty, which defaults to true.
        mainFragment.setOfflineMode(true);
        Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
      }
    } else if (currentFragment instanceof ReturnSaleFragment && LibApp.isReturnMode()) {
      ((ReturnSaleFragment) currentFragment).setReturnMode(true);
    } else {
      Bundle args = new Bundle();
      args.putSerializable("arg_doc", new Document(
              "prefix_temp_id" + UUID.randomUUID().toString(),
              params
      ));
      if (LibApp.isReturnMode()) {
        args.putBoolean("arg_return_mode", true);
        openFragment(
                2131362380,
                args
        );
      } else {
        openFragment(
                2131362382,
                args
        );
      }
      Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
    }
  }

  /**
   * Starts a sale document, mirroring addNewDocumentInMode. On the sale screen, a current
   * RETURN_SALE document is set aside through handleDocument and replaced in place by a new SALE
   * document; a current sale is left untouched. From any other screen, the sale screen opens with
   * a new SALE document carrying a temp id.
   */
  private void startSaleDocument() {
    DocumentParams params = new DocumentParams(DocumentType.SALE);

    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

    if (currentFragment instanceof MainFragment) {
      MainFragment mainFragment = (MainFragment) currentFragment;
      Document currentDocument = mainFragment.getCurrentDocument();
      if (currentDocument.getParams().getType() == DocumentType.RETURN_SALE) {  //сейчас возврат, создаём документ продажи
        handleDocument(currentDocument);
        mainFragment.loadDocument(new Document(
                "prefix_temp_id" + UUID.randomUUID().toString(),
                params
        ));
        mainFragment.updateOrderSummary();
        // getPreferences() is used without a null check here, unlike most other reads in this
        // activity.
        mainFragment.setOfflineMode(LibApp.getPreferences().getBoolean("pref_empty_qty", true));
        Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
      }
    } else {
      Bundle args = new Bundle();
      args.putSerializable("arg_doc", new Document(
              "prefix_temp_id" + UUID.randomUUID().toString(),
              params
      ));
      openFragment(
              2131362382,
              args
      );
      Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
    }
  }

  private void toggleReturnMode() {
    // Leaves return mode if the return screen is shown, otherwise opens it
    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (currentFragment instanceof ReturnSaleFragment) {
      ReturnSaleFragment returnSaleFragment = (ReturnSaleFragment) currentFragment;
      // A return screen that is already out of return mode is left as it is; this branch only
      // turns the mode off.
      if (returnSaleFragment.isReturnMode()) {
        returnSaleFragment.setReturnMode(false);
      }
    } else {
      Bundle args = new Bundle();
      openFragment(2131362380, args);
    }
  }



  /**
   * When CredentialStore is not activated, it asks the external checkout app to activate, using
   * request code 31, which onActivityResult handles. If no app resolves the intent, it offers to
   * install one unless the activity is finishing. When already activated, it deactivates at once,
   * blanks the licence key and workplace guid, redraws the drawer and shows the feature_disabled
   * toast.
   */
  private void toggleCheckoutMode() {
    boolean isEnabled = CredentialStore.isActivated();
    boolean updatedState = !isEnabled;
    if (!isEnabled) {
      Intent intent = new Intent(CheckoutApp.Package.activationAction());
      // resolveActivity returns null when no installed app handles the action, so
      // startActivityForResult is only called when it can be delivered.
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(intent, 31);
      } else if (!isFinishing()) {
        showNoAppDialog();
      }
    } else {
      CredentialStore.setActivated(updatedState);
      CredentialStore.setLicenseKey("");
      CredentialStore.setWorkplaceGuid("");
      refreshDrawer();
      LibHelper.showToast(this, !isEnabled ? R.string.feature_enabled : R.string.feature_disabled, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Alert with only a positive button, which opens the store page for the checkout package through
   * LibHelper.openMarket and then dismisses the alert. Back closes it without action.
   */
  private void showNoAppDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MaterialAlertDialogTheme2);
    builder.setTitle(R.string.message_invalid_parameters);
    builder.setMessage(R.string.message_mellelor_not_installed);
    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
      openCheckoutApp(dialog, which);
    });
    builder.show();
  }

  private void openCheckoutApp(DialogInterface dialog, int which) {
    LibHelper.openMarket(this, "ru.lifepay.checkout");
    dialog.dismiss();
  }

  /**
   * Flips PrinterState's flag, redraws the drawer and shows a toast for the new state:
   * feature_enabled when the flag was off before, feature_disabled otherwise.
   */
  private void togglePrinterState() {
    boolean isEnabled = PrinterState.isEnabled();
    PrinterState.setEnabled(!isEnabled);
    refreshDrawer();
    LibHelper.showToast(this, !isEnabled ? R.string.feature_enabled : R.string.feature_disabled, Toast.LENGTH_SHORT);
  }

  /**
   * Same flip, redraw and toast sequence as togglePrinterState, applied to SyncState;
   * toggleOnlineState does the same for OnlineState.
   */
  private void toggleSyncState() {
    boolean isEnabled = SyncState.isEnabled();
    SyncState.setEnabled(!isEnabled);
    refreshDrawer();
    LibHelper.showToast(this, !isEnabled ? R.string.feature_enabled : R.string.feature_disabled, Toast.LENGTH_SHORT);
  }

  private void toggleOnlineState() {
    boolean isEnabled = OnlineState.isEnabled();
    OnlineState.setEnabled(!isEnabled);
    refreshDrawer();
    LibHelper.showToast(this, !isEnabled ? R.string.feature_enabled : R.string.feature_disabled, Toast.LENGTH_SHORT);
  }


  /**
   * Called from the logout button, the password dialog's cancel, the OK of dialog 2131362240, and
   * handleSyncResult when a stop time is set. Each of these ends in clearSessionAndExit, which
   * finishes this activity.
   */
  private void logout() {
    clearSessionAndExit();
  }

  /**
   * When pref_blocked is set, opens PasswordDialog 2131362196 titled with string 2131953042,
   * unless one is already shown. It runs on every onStart, so the prompt comes back each time the
   * activity starts while the flag holds. In onDialogResult, its OK starts a sync and its cancel
   * logs out.
   */
  private void showBlockedDialog() {
    SharedPreferences preferences = LibApp.getPreferences();
    if (preferences == null) return;
    if (preferences.getBoolean("pref_blocked", false)
            && getSupportFragmentManager().findFragmentByTag(String.valueOf(2131362196)) == null) {
      Bundle args = new Bundle();
      args.putString("arg_dialog_title", getString(2131953042));
      openDialog(2131362196, args);
    }
  }

  /**
   * Rebuilds the current screen with empty args. Setting currentFragmentId to 0 first defeats
   * openFragment's same-id check. Args the screen was first opened with are lost. If no screen was
   * opened yet, openFragment gets -1, logs it as unknown and only updates the title, leaving
   * currentFragmentId at 0.
   */
  private void reloadCurrentFragment() {
    int fragmentId = currentFragmentId;
    currentFragmentId = 0;
    openFragment(fragmentId, new Bundle());
  }

  /**
   * Enables the sync menu item again and shows a snackbar for the outcome; failures while showing
   * it are printed and skipped. For any result except 2131363261, it also refreshes the screen,
   * title, menu title and drawer, clears the PrefsHelper flag and opens the open shift's dialog.
   * Last, a stop time from LibHelper logs the user out.
   */
  private void handleSyncResult(int event) {
    if (titleMenuItem != null) {
      titleMenuItem.setEnabled(true);
    }
    try {
      switch (event) {
        case 2131363262:
          Snackbar.make(anchorView, R.string.inf_data_sync_finished, Snackbar.LENGTH_LONG).show();
          break;
        case 2131363259:
          Snackbar.make(anchorView, R.string.alert_data_sync_failed, Snackbar.LENGTH_LONG).show();
          break;
        case 2131363260:
          // When LibApp has warning text, the snackbar gets a "more" action that shows the full
          // text in a bottom sheet. Without text, the plain warning snackbar is shown.
          String message = LibApp.getWarningText();
          if (!TextUtils.isEmpty(message)) {
            Snackbar snackbar = Snackbar.make(anchorView, R.string.alert_data_sync_failed_with_warning, Snackbar.LENGTH_LONG);
            snackbar.setAction(
                R.string.more,
                new View.OnClickListener() {
                  private static void applySheetWidth(BottomSheetDialog bottomSheetDialog, DialogInterface dialog) {
                    if (LibApp.isWideScreen()) {
                      Window window = bottomSheetDialog.getWindow();
                      if (window != null) {
                        // On wide screens the width comes from DialogUtils, and the height fills the window.
                        window.setLayout(BaseDialogSheet.dialogWidth(bottomSheetDialog), ViewGroup.LayoutParams.MATCH_PARENT);
                      }
                    }
                  }

                  @Override
                  public void onClick(View view) {

                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(anchorView.getContext());
                    final int dialogHeight = getResources().getDisplayMetrics().heightPixels;
                    final View sheetView = ActMain.this.getLayoutInflater().inflate(R.layout.dialog_sheet_text_layout, null, false);
                    ((TextView) sheetView.findViewById(R.id.sheet_message_text_view)).setText(message);

                    bottomSheetDialog.setContentView(sheetView);
                    // The sheet skips its collapsed state and peeks at the full display height, so
                    // it opens expanded. The design_bottom_sheet container is made transparent so
                    // that the inflated layout's own background is what shows.
                    BottomSheetBehavior.from((View) sheetView.getParent()).setSkipCollapsed(true);
                    BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(dialogHeight);
                    bottomSheetDialog.setOnShowListener(dialog -> applySheetWidth(bottomSheetDialog, dialog));
                    bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                    bottomSheetDialog.show();
                  }
                }
            );
            snackbar.show();
          } else {
            Snackbar.make(anchorView, R.string.alert_data_sync_failed_with_warning, Snackbar.LENGTH_LONG).show();
          }
          break;
        case 2131363261:
          Snackbar.make(anchorView, R.string.inf_connection_error, Snackbar.LENGTH_LONG).show();
          break;
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // startSyncService also sends 2131363261 when no network is available. In that case no sync
    // ran, and the screens, flag and shift dialog are left as they were.
    if (event != 2131363261) {
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (fragment instanceof MainFragment) {
        MainFragment fragment2 = (MainFragment) fragment;
        fragment2.refreshAll();
      } else {
        reloadCurrentFragment();
      }
      updateActionBarTitle();
      updateMenuTitle();
      refreshDrawer();
      new PrefsHelper().clearFlagAndRefresh();
      // With a shift id set, ShiftInfoDialog 2131362221 shows that shift. In onDialogResult its
      // result refreshes MainFragment and, from its list, can open a receipt screen.
      String shiftId = LibHelper.getShiftId();
      if (!TextUtils.isEmpty(shiftId)) {
        Bundle args = new Bundle();
        args.putString("arg_shift_id", shiftId);
        openDialog(2131362221, args);
      }
    }
    // Checked after every result, the connection error included, so a stopped account is signed
    // out even when sync could not run.
    if (LibHelper.getStoppedTime() != null) {
      logout();
    }
  }

  /**
   * Starts a sync and returns true when CacheManager reports the cached data as stale. Otherwise
   * it only refreshes the sync time in the menu and returns false, and callers then clear the flag
   * through PrefsHelper.
   */
  private boolean startSyncIfPossible() {
    if (CacheManager.isSyncStale()) {
      startSync();
      return true;
    } else {
      updateMenuTitle();
      return false;
    }
  }

  /**
   * Loads the cached restrictions and permissions JSON into AppState. It succeeds when at least
   * one of them is non-empty and parses, for example restrictions "{}" with empty permissions. A
   * parse error in the restrictions skips the permissions as well, because both sit in one try.
   * When neither loads, the user sees password_changed and is signed out through
   * clearSessionAndExit.
   */
  private boolean restoreSessionData() {
    boolean isReady = false;
    String userRestrictions = CacheManager.getRestrictions();
    String userPermissions = CacheManager.getPermissions();
    try {
      if (!TextUtils.isEmpty(userRestrictions)) {
        JSONObject restrictions = new JSONObject(userRestrictions);
        AppState.setRestrictions(restrictions);
        isReady = true;
      }
      if (!TextUtils.isEmpty(userPermissions)) {
        JSONObject permissions = new JSONObject(userPermissions);
        AppState.setPermissions(permissions);
        isReady = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (!isReady) {
      try {
        LibHelper.showToast(
                this,
                R.string.password_changed,
                Toast.LENGTH_SHORT
        );
      } catch (Exception e) {
        e.printStackTrace();
      }
      clearSessionAndExit();
    }
    return isReady;
  }

  private void onMarkingCodeEvent(MarkingResult event) {
    // Marking results apply only when the container holds a MainFragment and currentFragmentId is
    // the sale screen 2131362382. A received code that is already among the document's product
    // group keys is rejected: the item's amount is set to 0 and an error message opens. A
    // cancelled scan also sets the item's amount to 0. The product id defaults to empty and the
    // position to -1 when args lack them.
    Log.d("ActMain", "onMarkingCodeEvent: ");
    Bundle args = event.getArgs();
    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (!(currentFragment instanceof MainFragment)) return;

    String markingCode = args.getString("arg_marking_code", "");
    String itemId = args.getString("arg_product_id", "");
    int itemOrder = args.getInt("arg_product_position", -1);

    if (event instanceof MarkingResult.MarkingReceived && currentFragmentId == 2131362382) {
      MainFragment mainFragment = (MainFragment) currentFragment;
      if (mainFragment.collectProductGroupKeys().contains(markingCode)) {
        mainFragment.updateItemAmount(itemId, itemOrder, 0.0);
        Bundle args2 = new Bundle();
        args2.putString("arg_dialog_title", getString(R.string.title_payment_error));
        args2.putString("arg_dialog_msg", getString(R.string.product_with_barcode_already_add));
        openDialog(2131362193, args2);
        return;
      }
      // With LibHelper.getTrueSingToken() set and device mode 0 or 2, the code goes to dialog
      // 2131362271, whose result in onDialogResult stores it. Otherwise it is stored at once with
      // an empty check request.
      if (!TextUtils.isEmpty(LibHelper.getTrueSingToken()) && (DeviceMode.getMode() == 0 || DeviceMode.getMode() == 2)) {
        openDialog(2131362271, args);
      } else {
        mainFragment.updateItemNote(itemId, itemOrder, markingCode, "");
      }
    }
    if (event instanceof MarkingResult.MarkingCancelled && currentFragmentId == 2131362382) {
      MainFragment mainFragment = (MainFragment) currentFragment;
      mainFragment.updateItemAmount(itemId, itemOrder, 0.0);
    }
  }

  /**
   * Without network it reports 2131363261 straight to handleSyncResult. With network, it acts only
   * while the service is bound. It calls stopSelf on the service, gives up if pref_blocked is set,
   * then starts ServiceSync again with a PendingIntent from createPendingResult(0, ...), so the
   * answer arrives in onActivityResult with request code 0. Last, the progress dialog opens with
   * args, whose arg_action lets its result run follow-ups.
   */
  private void startSyncService(Bundle args) {
    if (LibHelper.isNetworkAvailable()) {
      if (serviceBound) {
        syncService.stopSelf();
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
          if (prefs.getBoolean("pref_blocked", false)) {
            return;
          }
        }
        Intent intent = new Intent(this, ServiceSync.class);
        intent.putExtra("arg_pending_intent", createPendingResult(0, new Intent(), LibHelper.getPendingIntentFlags()));
        startService(intent);
        openDialog(2131362266, args);
      }
    } else {
      handleSyncResult(2131363261);
    }
  }


  /**
   * On connect, it keeps the service from the binder and marks it bound. When the service's batch
   * index is 0 and the user is not blocked, it syncs if the data is stale and otherwise clears the
   * flag through PrefsHelper. Any other batch index starts nothing. Because onStart binds each
   * time, this check runs on every start.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceSync.SyncBinder binder = (ServiceSync.SyncBinder) service;
      syncService = binder.getService();
      serviceBound = true;
      int batchIndex = syncService.getBatchIndex();
      if (batchIndex == 0) {
        SharedPreferences prefs = LibApp.getPreferences();
        if ((prefs == null || !prefs.getBoolean("pref_blocked", false)) && !startSyncIfPossible()) {
          new PrefsHelper().clearFlagAndRefresh();
        }
      }
    }

    @Override public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };


  // --- Lifecycle Overrides ---

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Registered on the field's preferences object; onDestroy unregisters the same object.
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // After recreation, the screen id and the queue are read back under the keys
    // onSaveInstanceState uses. The queue is copied into a new LinkedHashMap. It falls back to an
    // empty one when the saved value is missing or not a Map.
    if (savedInstanceState != null) {
      currentFragmentId = savedInstanceState.getInt("arg_fragment_id", -1);
      Serializable object = savedInstanceState.getSerializable("arg_open_docs_list");
      if (object instanceof Map) openDocs = new LinkedHashMap<>((Map) object);
    }
    if (openDocs == null) {
      openDocs = new LinkedHashMap<>();
    }
    CacheManager.init(
            this,
            LibHelper.getClient()
    );
    anchorView = findViewById(R.id.coordinator_container);
    // Created once per activity. MarkingDialog gets it when opened, and again in onResume
    // after recreation.
    eventListener = new MarkingResultListener() {
      @Override
      public void onResult(MarkingResult event) {
        ActMain.this.onMarkingCodeEvent(event);
      }
    };
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // The first item of R.menu.main becomes titleMenuItem, so its title is set to the sync time
    // straight away.
    titleMenuItem = menu.getItem(0);
    updateMenuTitle();
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Dispatches by request code. 0 is ServiceSync's answer. 1 reloads cached products into the
    // sale screen. 5, 17 and 28 redraw the drawer on RESULT_OK. 30 and 31 are the checkout app's
    // answers. Unlisted codes go to MainFragment or ShiftFragment.
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("AAA", "ACT requestCode >> " + requestCode);
    Log.d("AAA", "ACT resultCode >> " + resultCode);
    switch (requestCode) {
      case 0:
        handleActivationResult(resultCode);
        break;
      case 1: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof MainFragment) {
          MainFragment fragment2 = (MainFragment) fragment;
          fragment2.applyNomenclatureList(CacheManager.getProducts());
        }
        break;
      }
      case 5:
      case 17:
      case 28: {
        if (resultCode == RESULT_OK) {
          refreshDrawer();
        }
        break;
      }
      case 23: {
        break;
      }
      case 30: {
        // Answer to the activation code sent from dialog 2131362233. Code 0 sets the activated
        // flag, redraws the drawer and opens confirmation dialog 2131362234. Any other code shows
        // an error built from the fixed prefix and the code and message; for code 7 with message
        // m, the text ends in "code: 7," then m on a new line. A cancelled result or missing data
        // does nothing.
        if (resultCode == RESULT_OK && data != null) {
          int code = data.getIntExtra("code", -1);
          if (code == 0) {
            CredentialStore.setActivated(true);
            refreshDrawer();
            openDialog(2131362234, null);
          } else {
            String msg = data.getStringExtra("message");
            Bundle args = new Bundle();
            args.putString("arg_dialog_title", getString(R.string.title_payment_error));
            args.putString("arg_dialog_msg", "LIFE POS Checkout, code: " + code + ",\n" + msg);
            openDialog(2131362193, args);
          }
        }
        break;
      }
      case 31: {
        // Same as request 30, except that code 0 also needs status "authorized". Any other status
        // opens 2131362233 to enter an activation code, which onDialogResult then sends with
        // request 30.
        if (resultCode == RESULT_OK && data != null) {
          int code = data.getIntExtra("code", -1);
          if (code == 0) {
            String status = data.getStringExtra("status");
            if (!TextUtils.isEmpty(status) && status.equals("authorized")) {
              data.getStringExtra("workplace_guid");
              CredentialStore.setActivated(true);
              refreshDrawer();
              openDialog(2131362234, null);
            } else {
              openDialog(2131362233, null);
            }
          } else {
            String msg = data.getStringExtra("message");
            Bundle args = new Bundle();
            args.putString("arg_dialog_title", getString(R.string.title_payment_error));
            args.putString("arg_dialog_msg", "LIFE POS Checkout, code: " + code + ",\n" + msg);
            openDialog(2131362193, args);
          }
        }
        break;
      }
      default: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // MainFragment (the PSP payment app's answers, sent from this activity) and ShiftFragment get unknown request codes.
        if (!(fragment instanceof MainFragment)) {
          if (fragment instanceof ShiftFragment) {
            ShiftFragment fragment2 = (ShiftFragment) fragment;
            fragment2.onActivityResult(requestCode, resultCode, data);
          }
        } else {
          fragment.onActivityResult(requestCode, resultCode, data);
        }
        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer and otherwise finishes the activity. super is not called, so
    // fragment back stack handling is skipped. When no drawer fragment is found, back does
    // nothing.
    FrgMenuDrawer drawer = (FrgMenuDrawer) getSupportFragmentManager().findFragmentById(R.id.menu_drawer);
    if (drawer != null) {
      if (!drawer.isDrawerOpen()) {
        finish();
      } else {
        drawer.closeDrawer();
      }
    }
  }

  @Override
  public void onCloseRequested() {
    // Uses the same drawer-or-finish rule as the back button.
    onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The sync item logs and starts a sync. 2131361862 opens the same password dialog as
    // showBlockedDialog, whose OK syncs and whose cancel logs out. Other items go to super.
    switch (item.getItemId()) {
      case 2131363258:
        Analytics.logEvent("sync_started");
        startSync();
        break;
      case 2131361862:
        Analytics.logEvent("papp_click_block");
        Bundle args = new Bundle();
        args.putString("arg_dialog_title", getString(2131953042));
        openDialog(2131362196, args);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request 102 with its first permission granted (0 is PackageManager.PERMISSION_GRANTED)
    // starts the camera scan on the sale screen. Requests 104 and 105 clear the PrefsHelper flag
    // whether granted or not. Dialog 2131362245 requests permissions with the code it carries in
    // arg_request_code.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != 102) {
      if (requestCode == 104 || requestCode == 105) {
        new PrefsHelper().clearFlagAndRefresh();
      }
    } else if (grantResults.length > 0 && grantResults[0] == 0) {
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
      if (fragment instanceof MainFragment) {
        ((MainFragment) fragment).startCameraScan();
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Binds ServiceSync on every start, and onStop unbinds it. The connection callback may start a
    // sync. The title, restrictions and permissions, blocked prompt, DeviceMode and AppInitializer
    // then follow in this order. restoreSessionData may finish the activity, but the calls after
    // it still run.
    bindService(new Intent(this, ServiceSync.class), serviceConnection, Context.BIND_AUTO_CREATE);
    updateActionBarTitle();
    restoreSessionData();
    showBlockedDialog();
    DeviceMode.init(getApplicationContext());
    AppInitializer.initialize();
  }

  @Override protected void onStop() {
    super.onStop();
    // Cancels volley requests tagged "ActMain", then unbinds. serviceBound is cleared here by hand
    // because unbindService does not call onServiceDisconnected.
    VolleyApiClient.cancelRequests("ActMain");
    unbindService(serviceConnection);
    serviceBound = false;
  }

  @Override protected void onDestroy() {
    // Unregisters the listener added in onCreate, on the same preferences object, before
    // super.onDestroy.
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    Log.d("ActMain", "onDestroy: ");
    super.onDestroy();
  }

  /**
   * Reattaches the listener to a restored scan dialog before super.onResume. The cast holds
   * because openDialog uses that tag only for MarkingDialog.
   */
  @Override protected void onResume() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager != null) {
      Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(2131362241));
      if (fragment != null) {
        ((MarkingDialog) fragment).setListener(this.eventListener);
      }
    }
    super.onResume();
  }
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The screen id lets openFragment's same-id check keep working after recreation. The queue
    // goes in as a Serializable map, which onCreate copies back.
    outState.putInt("arg_fragment_id", currentFragmentId);
    outState.putSerializable("arg_open_docs_list", (Serializable) openDocs);
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    // Drops CacheManager's caches when the system reports low memory.
    CacheManager.resetCaches();
  }

  @Override
  public void onClick(final View v) {
    // A null view maps to id 0, which no case matches, so it reaches the logged default.
    int id;
    if (v != null) {
      id = v.getId();
    } else {
      id = 0;
    }
    switch (id) {
      case 2131361933:
        handleDocumentAction(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        break;
      case 2131361937: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String staffId;
        // The sender is the current document's staff on the sale screen, otherwise the signed-in
        // user. The list offers sender, queue and cancel in that order, and onDocumentMenuChoice
        // receives the tapped index, 0 to 2.
        if (fragment instanceof MainFragment) {
          staffId = ((MainFragment) fragment).getCurrentDocument().getStaffId();
        } else {
          staffId = LibHelper.getUsername();
        }
        String staffName = CacheManager.getStaffName(staffId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.doc_options);
        builder.setAdapter(
                new ImageTextAdapter(
                        this,
                        new String[] {
                            LibApp.getAppResources().getString(R.string.sender, staffName),
                            LibApp.getAppResources().getString(R.string.queue),
                            LibApp.getAppResources().getString(R.string.cancel)
                        },
                        new int[] {
                            R.drawable.cab64_ic_action_person_light,
                            R.drawable.cab64_ic_action_save_light,
                            R.drawable.cab64_ic_action_cancel_light
                        }
                ),
                (dialog, which) -> onDocumentMenuChoice(
                        staffId,
                        dialog,
                        which
                )
        );
        builder.setNegativeButton(R.string.stay_selected, null);
        builder.show();
        break;
      }
      case 2131361994:
        logout();
        break;
      case 2131361998:
        createReturnDocument(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        break;
      case 2131361999:
        createSaleDocument(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        break;
      case 2131362000: {
        Document document2 = null;
        Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment2 instanceof MainFragment) {
          MainFragment fragment3 = (MainFragment) fragment2;
          document2 = fragment3.getCurrentDocument();
        }
        Bundle bundle = new Bundle();
        // The queue goes to the dialog as an ArrayList copy of openDocs' values, in insertion
        // order, together with the document shown on the sale screen when there is one.
        bundle.putSerializable("arg_open_docs_list", new ArrayList<>(openDocs.values()));
        if (document2 != null) {
          bundle.putSerializable("arg_doc", document2);
        }
        openDialog(2131362224, bundle);
        break;
      }
      case 2131362037:
        if (LibHelper.isNetworkAvailable()) {
          Analytics.logEvent("sync_started");
          // The button is disabled before the sync starts, so further taps on it do not start
          // another one. Without network, only a toast appears.
          v.setEnabled(false);
          startSync();
        } else {
          LibHelper.showToast(this,
                  2131953156,
                  Toast.LENGTH_LONG);
        }
        break;
      case 2131362746: {
        Document document3 = null;
        Fragment fragment4 = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment4 instanceof MainFragment) {
          MainFragment fragment5 = (MainFragment) fragment4;
          document3 = fragment5.getCurrentDocument();
        }
        Resources resources = LibApp.getAppResources();
        Bundle bundle3 = new Bundle();
        bundle3.putString("arg_dialog_title", resources.getString(R.string.comment_to_document));
        bundle3.putString("arg_dialog_msg", document3 != null ? document3.getMessage() : "");
        openDialog(
                2131362217,
                bundle3
        );
        break;
      }
      case 2131362753: {
        Document currentDocument = null;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof MainFragment) {
          MainFragment mainFragment = (MainFragment) currentFragment;
          currentDocument = mainFragment.getCurrentDocument();
        }
        // Opens the taxes list only when the sale screen's document has tax lines, logging each
        // line at verbose level first. The list is copied into an ArrayList to go into the bundle.
        if (currentDocument != null && !currentDocument.getTaxes().isEmpty()) {
          Iterator iterator = currentDocument.getTaxes().iterator();
          while (iterator.hasNext()) {
            Log.v("TAFADD", "tax >> " + ((TaxAmount) iterator.next()).toString());
          }
          Resources resources2 = LibApp.getAppResources();
          Bundle bundle3 = new Bundle();
          bundle3.putString("arg_dialog_title", resources2.getString(R.string.title_taxes));
          bundle3.putSerializable("arg_dialog_args", new ArrayList<>(currentDocument.getTaxes()));
          openDialog(
                  2131362267,
                  bundle3
          );
        }
        break;
      }
      case 2131362863: {
        Log.d("ActMain", "onClick: terminal pay me" );
        Bundle bundle = new Bundle();
        // Cashiers get an access-denied message. Everyone else opens terminal settings with the
        // extra key set to "pay-me".
        if (LibHelper.isCashier()) {
          Resources resources = LibApp.getAppResources();
          bundle.putString("arg_dialog_title", resources.getString(R.string.error_default));
          bundle.putString("arg_dialog_msg", resources.getString(R.string.message_access_denied_cashier));
          openDialog(2131362193, bundle);
        } else {
          bundle.putString("com.mellelor.pos.dlg.DlgTerminalsSettings.KEY_SHOW_TERMINAL_SETTINGS", "pay-me");
          openDialog(2131362269, bundle);
        }
        break;
      }
      default:
        Logger2.logWarn("default: " + id);
        break;
    }
  }
  @Override public void onActionSelected(int itemId) {
    // Handles drawer actions by item id. Some are gated by role: 2131362893 needs an owner or
    // manager, 2131362907 and 2131362908 refuse cashiers, and 2131362900 needs an owner or
    // return_sales=>create access. Unknown ids are logged.
    switch (itemId) {
      case 2131362884:
        openFragment(2131362376, new Bundle());
        break;
      case 2131362885:
        openDialog(2131362222, new Bundle());
        break;
      case 2131362889:
        try {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(VolleyApiClient.SITE_URL)));
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 2131362891:
        // In return mode this item toggles the return screen; otherwise it just opens that screen.
        if (LibApp.isReturnMode()) {
          toggleReturnMode();
        } else {
          openFragment(2131362380, new Bundle());
        }
        break;
      case 2131362892:
        toggleCheckoutMode();
        break;
      case 2131362893: {
        Bundle resBundle = new Bundle();
        if (!LibHelper.isOwner() && !LibHelper.isManager()) {
          Resources resources2 = LibApp.getAppResources();
          resBundle.putString("arg_dialog_title", resources2.getString(R.string.error_default));
          resBundle.putString("arg_dialog_msg",
                  resources2.getString(R.string.message_access_denied_cashier1));
          openDialog(2131362193, resBundle);
        } else {
          openFragment(2131362381, resBundle);
        }
        break;
      }
      case 2131362894:
        // The money screen 2131362384 needs the shift, register, account and store ids all to be
        // set; otherwise the open-shift dialog 2131362243 appears. The same check guards the
        // results of dialogs 2131362188 and 2131362243.
        if (!TextUtils.isEmpty(LibHelper.getShiftId())
          && !TextUtils.isEmpty(LibHelper.getRegisterId())
          && !TextUtils.isEmpty(LibHelper.getAccountId())
          && !TextUtils.isEmpty(LibHelper.getStoreId())) {
          openFragment(2131362384, new Bundle());
        } else {
          openDialog(2131362243, new Bundle());
        }
        break;
      case 2131362895:
        toggleSyncState();
        break;
      case 2131362896:
        toggleOnlineState();
        break;
      case 2131362897:
        startActivityForResult(new Intent(this, ActQrConnectionODengi.class), 17);
        break;
      case 2131362898: {
        // The open shift's store, register and opening cash, as MainFragment's own openers pass them.
        Bundle shiftArgs = new Bundle();
        Shift shift = CacheManager.getShift(LibHelper.getShiftId());
        if (shift != null) {
          shiftArgs.putString("arg_store", shift.getStoreName());
          shiftArgs.putString("arg_register", CacheManager.getRegisterName(shift.getRegisterId()));
          shiftArgs.putDouble("arg_money_start", shift.getMoneyStart() != null ? shift.getMoneyStart() : 0.0);
        }
        openDialog(2131362256, shiftArgs);
        break;
      }
      case 2131362900: {
        // Device modes 9 and 12 get message_return_tax_is_impossible with DeviceMode's KKM name.
        // Other modes go on to the access check.
        if (DeviceMode.getMode() != 9 && DeviceMode.getMode() != 12) {
          if (LibHelper.isOwner() || AppState.checkAccess("return_sales=>create") == CheckResult.SUCCESS) {
            addNewDocumentInMode();
          } else {
            Resources resources2 = LibApp.getAppResources();
            Bundle args2 = new Bundle();
            args2.putString("arg_dialog_title", resources2.getString(R.string.error_default));
            args2.putString("arg_dialog_msg", resources2.getString(R.string.message_access_denied_cashier2));
            openDialog(2131362193, args2);
          }
        } else {
          Resources resources2 = LibApp.getAppResources();
          Bundle args2 = new Bundle();
          args2.putString("arg_dialog_title", resources2.getString(R.string.title_return_tax));
          args2.putString("arg_dialog_msg", resources2.getString(R.string.message_return_tax_is_impossible, DeviceMode.getKkmName()));
          openDialog(2131362193, args2);
        }
        break;
      }
      case 2131362901:
        startSaleDocument();
        break;
      case 2131362904:
        Intent intent = new Intent(this, ActSettings.class);
        startActivity(intent);
        break;
      case 2131362905:
        openFragment(2131362386, new Bundle());
        break;
      case 2131362906: {
        Bundle args2 = new Bundle();
        // The cached stores go to the picker as an ArrayList. Confirming in onDialogResult saves
        // the chosen store.
        args2.putSerializable("arg_list", new ArrayList<>(CacheManager.getStores()));
        openDialog(2131362264, args2);
        break;
      }
      case 2131362907:
      case 2131362908: {
        Bundle printArgs = new Bundle();
        if (LibHelper.isCashier()) {
          Resources resources2 = LibApp.getAppResources();
          printArgs.putString("arg_dialog_title", resources2.getString(R.string.error_default));
          printArgs.putString("arg_dialog_msg", resources2.getString(R.string.message_access_denied_cashier));
          openDialog(2131362193, printArgs);
        } else {
          openDialog(2131362269, printArgs);
        }
        break;
      }
      case 2131362909:
        openDialog(2131362260, new Bundle());
        break;
      case 2131362910:
        togglePrinterState();
        break;
      default:
        Logger2.logWarn("default: " + itemId);
        break;
    }
  }

  @Override public void onDialogResult(int id, int result, Bundle args) {
    // Receives dialog answers under the id they were opened with. result is the pressed button's
    // id or an outcome code. fragment is the container's fragment when the answer arrives. Most
    // branches act only when it is a MainFragment and, when an item is addressed, only when
    // currentFragmentId is the sale screen. clientId is filled only in the client-created branch.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    String clientId = "";
    switch (id) {
      case 2131362188:
        if (result == R.id.dialogOkBtn) {
          if (!TextUtils.isEmpty(LibHelper.getShiftId())
                  && !TextUtils.isEmpty(LibHelper.getRegisterId())
                  && !TextUtils.isEmpty(LibHelper.getAccountId())
                  && !TextUtils.isEmpty(LibHelper.getStoreId())) {
            openFragment(2131362384, new Bundle());
            break;
          }
          openDialog(2131362243, new Bundle());
        }
        break;
      case 2131362192:
        if (result == R.id.ok) {
          Bundle clientArgs = new Bundle();
          clientArgs.putSerializable("arg_object", createClient(args));
          openDialog(2131362257, clientArgs);
        }
        break;
      case 2131362196:
        if (result == R.id.ok) {
          if (!startSyncIfPossible()) {
            new PrefsHelper().clearFlagAndRefresh();
          }
          break;
        }
        // Cancel logs out.
        if (result == R.id.cancel) {
          logout();
        }
        break;
      case 2131362197: {
        // Only the confirm button continues.
        if (result == 2131362204 || result != R.id.action_confirm) {
          break;
        }
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fg instanceof MainFragment) {
          MainFragment mainFragment = (MainFragment) fg;
          // With an edited document in args it is applied before checkout. Without one, checkout
          // runs on the current document unchanged.
          Document document = (Document) args.getSerializable("arg_doc");
          if (document != null) {
            mainFragment.applyDocument(document, false);
            mainFragment.updateOrderSummary();
          }
          mainFragment.checkout();
        }
        break;
      }
      case 2131362212:
        // Result 2131363540 from the printer picker opens the connection dialog. Any other result
        // only redraws the drawer.
        if (result == 2131363540) {
          openDialog(2131362247, new Bundle());
          break;
        }
        refreshDrawer();
        break;
      case 2131362213:
        // An order opens only on the sale screen and only when args hold a non-null register item.
        if (result == R.id.btn_continue && currentFragmentId == 2131362382) {
          OrderItem register = (OrderItem) args.getSerializable("arg_register");
          if (register != null && fragment instanceof MainFragment) {
            ((MainFragment) fragment).openOrder(register);
          }
        }
        break;
      case 2131362217:
        // The edited text comes back under arg_dialog_msg, the same key the comment button filled
        // with the current message, and replaces the document's message before it is reloaded.
        if (result == -1) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fg;
            Document document = mainFragment.getCurrentDocument();
            if (document != null) {
              document.setMessage(args.getString("arg_dialog_msg", ""));
              mainFragment.loadDocument(document);
              mainFragment.updateOrderSummary();
            }
          }
        }
        break;
      case 2131362218:
        if (result == R.id.btnPositive) {
          // Confirming also stops this prompt from appearing again. The second choice opens the
          // help center; a failure to start a viewer is printed.
          LibApp.getPreferences().edit().putBoolean("show_confirm_add_client", false).apply();
          openDialog(2131362192, new Bundle());
        }
        if (result == R.id.btnSecond) {
          try {
            Uri uri = Uri.parse(getString(R.string.help_center_url));
            startActivity(new Intent("android.intent.action.VIEW", uri));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      case 2131362219:
        if (result == R.id.btnPositive) {
          LibApp.getPreferences().edit().putBoolean("show_confirm_image_client", false).apply();
        }
        if (result == 2131362206) {
          try {
            Uri uri = Uri.parse(getString(R.string.help_center_url));
            startActivity(new Intent("android.intent.action.VIEW", uri));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        break;
      case 2131362221: {
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fg instanceof MainFragment) {
          ((MainFragment) fg).refreshAll();
        }
        // A receipt tapped in the shift's list opens on its own screen.
        if (result == R.id.list_view) {
          openFragment(R.id.fragment_receipt, args);
        }
        break;
      }
      case 2131362222:
        refreshDrawer();
        break;
      case 2131362223:
        if (result == R.id.button_positive) {
          if (currentFragmentId == 2131362382) {
            // The type defaults to 2131362231. 2131362230 applies arg_dialog_money through
            // updateItemDiscount, and 2131362231 applies arg_dialog_percent through
            // updateItemPrice. An empty product id marks a whole-document discount, with source
            // "document" and an analytics event; otherwise the source is "user". For example, an
            // empty product with type 2131362231 and percent 10 calls updateItemPrice("", -1,
            // 10.0, "document").
            int discountType = args.getInt("arg_dialog_discount_type", 2131362231);
            String productId = args.getString("arg_product_id", "");
            int position = args.getInt("arg_product_position", -1);
            double percent = args.getDouble("arg_dialog_percent", 0.0);
            double amount = args.getDouble("arg_dialog_money", 0.0);
            if (fragment instanceof MainFragment) {
              String discountSource;
              if (TextUtils.isEmpty(productId)) {
                Analytics.logEvent("discount_to_doc");
                discountSource = "document";
              } else {
                discountSource = "user";
              }
              switch (discountType) {
                case 2131362230:
                  ((MainFragment) fragment).updateItemDiscount(productId, position, amount, discountSource);
                  break;
                case 2131362231:
                  ((MainFragment) fragment).updateItemPrice(productId, position, percent, discountSource);
                  break;
                default:
                  break;
              }
            }
          }
          break;
        }
        // Result 2131362185 from this discount dialog shows the need_update_plans toast instead.
        if (result == 2131362185) {
          LibHelper.showToast(this, R.string.need_update_plans, Toast.LENGTH_SHORT);
        }
        break;
      case 2131362224:
        if (result == R.id.button_positive) {
          // The document on the sale screen is set aside through handleDocument and the picked one
          // is loaded in its place. From another screen, the sale screen opens with the picked
          // document. The drawer closes either way.
          Document document = (Document) args.getSerializable("arg_doc");
          if (document != null) {
            Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fg instanceof MainFragment) {
              MainFragment mainFragment = (MainFragment) fg;
              handleDocument(mainFragment.getCurrentDocument());
              mainFragment.loadDocument(document);
              mainFragment.updateOrderSummary();
            } else {
              Bundle documentArgs = new Bundle();
              documentArgs.putSerializable("arg_doc", document);
              openFragment(2131362382, documentArgs);
            }
          }
          refreshMenuDrawer();
        }
        if (result == R.id.document_queue_remove_action) {
          // The queue's remove action reuses onFragmentResult with the removal code 2131362190.
          onFragmentResult(id, 2131362190, args);
        }
        break;
      case 2131362194: // the shift close's "documents not sent" prompt syncs as 2131362227's does
      case 2131362227:
        if (result == R.id.dialogOkBtn) {
          // arg_action carries the prompting dialog's id. After a successful sync started from
          // 2131362227, the progress dialog's result can then finish MoneyFragment's operation.
          Bundle actionArgs = new Bundle();
          actionArgs.putInt("arg_action", id);
          startSyncService(actionArgs);
        }
        break;
      case 2131362233:
        if (result == R.id.dialogOkBtn) {
          // An empty activation code does nothing. Otherwise the checkout app's status action gets
          // it with request 30, or the install offer appears when no app resolves the intent and
          // the activity is not finishing.
          String activationCode = args.getString("arg_dialog_msg", "");
          if (TextUtils.isEmpty(activationCode)) {
            break;
          }
          Intent intent = new Intent(CheckoutApp.Package.statusAction());
          intent.putExtra("activation_code", activationCode);
          if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 30);
            break;
          }
          if (!isFinishing()) {
            showNoAppDialog();
          }
        }
        break;
      case 2131362235:
        if (result == R.id.action_confirm) {
          // The sender changes only when a staff id came back and the sale screen is current; a
          // snackbar names the new sender.
          String staffId = args.getString("arg_id", "");
          String staffName = args.getString("arg_name", "");
          if (!TextUtils.isEmpty(staffId) && currentFragmentId == 2131362382) {
            ((MainFragment) fragment).setDocumentIds(staffId, staffName);
            Snackbar.make(anchorView, getString(R.string.inf_sender_changed, staffName), Snackbar.LENGTH_LONG).show();
          }
        }
        break;
      case 2131362237:
        // Process 2131362237 refreshes whichever of the sale, shift or client-search screens is
        // shown. Other screens are left as they are.
        if (fragment != null) {
          if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshAll();
            break;
          }
          if (fragment instanceof ShiftFragment) {
            ((ShiftFragment) fragment).refreshShifts();
            break;
          }
          if (fragment instanceof ClientSearchFragment) {
            ((ClientSearchFragment) fragment).refresh();
          }
        }
        break;
      case 2131362238:
        if (fragment instanceof MoneyFragment) {
          ((MoneyFragment) fragment).showBalance(
                  (Account) args.getSerializable("arg_account"),
                  (OrderItem) args.getSerializable("arg_register"));
        }
        break;
      case 2131362240:
        if (result == R.id.dialogOkBtn) {
          logout();
        }
        break;
      case 2131362242:
        if (result == R.id.dialogOkBtn) {
          // Money correction opens ActMoney only when there are no pending orders and no unsent
          // documents. Otherwise dialog 2131362227 warns, and its OK starts a sync first.
          if (!CacheManager.hasNoSendOrders() && !CacheManager.hasUnsentDocuments()) {
            Intent intent = new Intent(this, ActMoney.class);
            intent.putExtra("arg_object", new Payment(new TypeCode(EntryType.NONE)));
            intent.putExtra("arg_action", R.id.action_correct);
            intent.putExtra("arg_account", args.getSerializable("arg_account"));
            intent.putExtra("arg_register", args.getSerializable("arg_register"));
            startActivity(intent);
            break;
          }
          Resources resources5 = LibApp.getAppResources();
          Bundle args5 = new Bundle();
          args5.putString("arg_dialog_title", resources5.getString(R.string.unsent_pending_orders_title));
          args5.putString("arg_dialog_msg", resources5.getString(R.string.message_unsent_pending_orders_error));
          openDialog(2131362227, args5);
        }
        break;
      case 2131362243:
        if (result == R.id.button_open_shift) {
          if (!TextUtils.isEmpty(LibHelper.getShiftId())
                  && !TextUtils.isEmpty(LibHelper.getRegisterId())
                  && !TextUtils.isEmpty(LibHelper.getAccountId())
                  && !TextUtils.isEmpty(LibHelper.getStoreId())) {
            openFragment(2131362384, new Bundle());
            break;
          }
          openDialog(2131362243, new Bundle());
        }
        break;
      case 2131362244:
        if (result == 2131362207) {
          // Transaction fields default to empty strings and date 0 when absent. They are logged
          // and then shown only on the sale screen.
          String transactionId = args.getString("arg_transaction_id", "");
          String pan = args.getString("arg_transaction_pan", "");
          String amount = args.getString("arg_transaction_amount", "");
          long date = args.getLong("arg_transaction_date", 0L);
          Logger2.logInfo(transactionId + " " + amount + " " + date);
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            ((MainFragment) fg).showTransaction(
                    transactionId,
                    pan,
                    amount,
                    date
            );
          }
        } else if (result == R.id.shift_dialog_result) {
          // The shift was closed, or the close cancelled: the sale screen and drawer show it anew.
          if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshAll();
          }
          refreshDrawer();
        }
        break;
      case 2131362256:
        // The register's close button closes its shift.
        if (result == R.id.btnCashRegisterClose) {
          Bundle shiftArgs = new Bundle();
          shiftArgs.putString("arg_shift_id", LibHelper.getShiftId());
          openDialog(2131362244, shiftArgs);
        }
        break;
      case 2131362245:
        // args is checked for null here before the permission list is read. The request code
        // defaults to 0.
        if (result == R.id.dialogOkBtn && args != null && args.containsKey("arg_permissions")) {
          String[] permissions = args.getStringArray("arg_permissions");
          if (permissions != null) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                args.getInt("arg_request_code", 0)
            );
          }
        }
        break;
      case 2131362246:
        // ScaleInputDialog is opened under two ids. 2131362246 sets the item's quantity and
        // 2131362255 its amount, both taken from arg_dialog_ext, which defaults to 0.0.
        if (result == R.id.action_confirm && currentFragmentId == 2131362382) {
          String productId = args.getString("arg_product_id", "");
          int position = args.getInt("arg_product_position", -1);
          double ext = args.getDouble("arg_dialog_ext", 0.0);
          if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateItemQuantity(productId, position, ext);
          }
        }
        break;
      case 2131362247:
        // Continue opens the cashbox list; any other result refreshes the drawer.
        if (result == R.id.btn_continue) {
          openDialog(2131362252, new Bundle());
          break;
        }
        refreshDrawer();
        break;
      case 2131362252:
        refreshDrawer();
        break;
      case 2131362254:
        // Whatever process 2131362254 returns, the connection dialog reopens with the same args.
        openDialog(2131362247, args);
        break;
      case 2131362255:
        if (result == R.id.action_confirm && currentFragmentId == 2131362382) {
          String productId = args.getString("arg_product_id", "");
          int position = args.getInt("arg_product_position", -1);
          double ext = args.getDouble("arg_dialog_ext", 0.0);
          if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateItemAmount(productId, position, ext);
          }
        }
        break;
      case 2131362257:
        if (result == 2131362207) {
          Client client = (Client) args.getSerializable("arg_object");
          if (client != null) {
            // A temporary or empty id is logged as client_id ""; only a server id is logged as it
            // is. For example, "prefix_temp_id…" gives "", while "42" gives "42". The stored last
            // client id is the real id in either case.
            String newId = client.getId();
            if (TextUtils.isEmpty(newId) || !newId.contains("prefix_temp_id")) {
              clientId = newId;
            }
            Analytics.logEvent("client_created", "client_id", clientId, "client_discount", client.getDiscount(), "client_name",
                    client.getName());
            Analytics.logEvent("client_selected", "client_id", clientId, "client_discount", client.getDiscount(), "client_name",
                    client.getName());
            LibHelper.setLastClientId(client.getId());
            CacheManager.addOrUpdateClient(client);
            // The client is cached and copied onto the document, as target for a sale and source
            // for a return. Its discount applies unless bonuses are on and the client saves
            // discounts. For example, discount 5 with bonuses off sets document discount 5 and
            // source "client", then calls updateItemPrice(null, -1, 5, "client").
            if (fragment instanceof MainFragment) {
              MainFragment mainFragment = (MainFragment) fragment;
              mainFragment.updateClientList(CacheManager.getClients(), client);
              Document document = mainFragment.getCurrentDocument();
              switch (document.getParams().getType()) {
                case SALE:
                  document.setTarget(new Client(client));
                  break;
                case RETURN_SALE:
                  document.setSource(new Client(client));
                  break;
                default:
                  break;
              }
              if (!LibHelper.getBonusEnabled() || !client.isSavingDiscount()) {
                document.setDiscount(client.getDiscount());
                document.setDiscountSource("client");
                mainFragment.updateItemPrice(null, -1, client.getDiscount(), "client");
              }
              mainFragment.loadDocument(document);
              mainFragment.updateOrderSummary();
            }
          }
        }
        break;
      case 2131362258: {
        if (result == 2131362207) {
          // A sent document leaves the queue under arg_doc_id and goes to onDocSenderFinished,
          // with arg_cashbox defaulting to true and arg_split to false. When arg_object is
          // missing, the method returns at once.
          Document document = (Document) args.getSerializable("arg_object");
          if (document == null) {
            return;
          }
          openDocs.remove(args.getString("arg_doc_id", ""));
          refreshDrawer();
          if (fragment != null && fragment instanceof MainFragment) {
            ((MainFragment) fragment).onDocSenderFinished(document, args.getBoolean("arg_cashbox", true),
                    args.getBoolean("arg_split", false));
          }
          break;
        }
        // On failure, only errors 508 or 409 still take the saved path through onDocumentSaved,
        // which also removes the document from the queue. Any other failure shows the doc_not_sent
        // toast and keeps the queue as it was.
        if (!args.getBoolean("arg_error_508", false) && !args.getBoolean("arg_error_409", false)) {
          try {
            LibHelper.showToast(this, R.string.doc_not_sent, Toast.LENGTH_LONG);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        }
        Document document = (Document) args.getSerializable("arg_object");
        if (document == null) {
          return;
        }
        openDocs.remove(args.getString("arg_doc_id", ""));
        refreshDrawer();
        if (fragment != null && fragment instanceof MainFragment) {
          ((MainFragment) fragment).onDocumentSaved(document, args.getBoolean("arg_cashbox", true));
        }
        break;
      }
      case 2131362260:
        // Confirming setup dialog 2131362260 opens the cashbox list 2131362283. The drawer is
        // redrawn whatever the result.
        if (result == R.id.btnConfirm) {
          openDialog(2131362283, new Bundle());
        }
        refreshDrawer();
        break;
      case 2131362261:
      case 2131362267:
        break;
      case 2131362262:
        if (result == R.id.dialogOkBtn) {
          if (!CacheManager.hasNoSendOrders() && !CacheManager.hasUnsentDocuments()) {
            Intent intent = new Intent(this, ActMoney.class);
            intent.putExtra("arg_object", new Payment(new TypeCode(EntryType.NONE)));
            intent.putExtra("arg_action", R.id.action_correct);
            intent.putExtra("arg_money_start", args.getDouble("arg_money_start", 0.0));
            startActivity(intent);
            break;
          }
          Resources resources6 = LibApp.getAppResources();
          Bundle args6 = new Bundle();
          args6.putString("arg_dialog_title", resources6.getString(R.string.unsent_pending_orders_title));
          args6.putString("arg_dialog_msg", resources6.getString(R.string.message_unsent_pending_orders_error));
          openDialog(2131362227, args6);
        }
        break;
      case 2131362263:
        if (result == 2131362207) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            ((MainFragment) fg).updateSelectedClientLabel();
          }
        }
        break;
      case 2131362264:
        // The store picked in the drawer is saved where the app reads it back (LibHelper.getStore,
        // the title, the sale screen and its cart), then the screen, title and drawer are refreshed
        // as after the sync.
        if (result == R.id.btnConfirm) {
          Store store = (Store) args.getSerializable("arg_object");
          LibApp.getPreferences().edit()
                  .putString("pref_store_id", store.getId())
                  .putString("pref_store_name", store.getName())
                  .putString("pref_store_json", store.toJson().toString())
                  .putString("pref_current_store_address", store.getAddress())
                  .apply();
          if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshAll();
          } else {
            reloadCurrentFragment();
          }
          updateActionBarTitle();
          refreshDrawer();
        }
        break;
      case 2131362266:
        // Cancel stops the running sync when the service is bound.
        if (result == R.id.btnCancel) {
          if (serviceBound) {
            syncService.cancelSync();
          }
          break;
        }
        // Only a successful sync, 2131363262, started by dialog 2131362227 tells a shown
        // MoneyFragment that its operation finished.
        if (result == 2131363262 && args.getInt("arg_action", 0) == 2131362227 && fragment instanceof MoneyFragment) {
          ((MoneyFragment) fragment).onOperationFinished();
        }
        break;
      case 2131362268:
        // The chosen payment option goes to the sale screen only on the positive button.
        if (result == R.id.btnPositive && fragment instanceof MainFragment) {
          ((MainFragment) fragment).onPaymentResult((PaymentChoice) args.getSerializable("arg_object"));
        }
        break;
      case 2131362269: {
        refreshDrawer();
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fg instanceof MainFragment) {
          ((MainFragment) fg).refreshAll();
        }
        break;
      }
      case 2131362271:
        // Answer from dialog 2131362271, opened by onMarkingCodeEvent. 2131362207 stores the
        // marking code and the check request on the item. 2131362204 sets the item's amount to 0
        // and then shows the dialog's args as a message. Both item updates need the sale screen.
        if (result == 2131362207) {
          if (currentFragmentId == 2131362382) {
            String productId = args.getString("arg_product_id", "");
            int productPosition = args.getInt("arg_product_position", -1);
            String markingCode = args.getString("arg_marking_code", "");
            String checkRequest = args.getString("arg_true_sign_code_check_req", "");
            if (fragment instanceof MainFragment) {
              ((MainFragment) fragment).updateItemNote(productId, productPosition, markingCode, checkRequest);
            }
          }
          break;
        }
        if (result == 2131362204) {
          if (currentFragmentId == 2131362382) {
            String productId = args.getString("arg_product_id", "");
            int productPosition = args.getInt("arg_product_position", -1);
            if (fragment instanceof MainFragment) {
              ((MainFragment) fragment).updateItemAmount(productId, productPosition, 0.0);
            }
          }
          openDialog(2131362193, args);
        }
        break;
      case 2131362278:
      case R.id.dlg_bonus_mkassa:
        // The code dialog's 2131362207 continues to process 2131362281, whose result opens loyalty
        // dialog 2131362279. 2131362204 checks out straight away.
        if (result == 2131362207) {
          openDialog(2131362281, args);
          break;
        }
        if (result == 2131362204) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            ((MainFragment) fg).checkout();
          }
        }
        break;
      case 2131362279:
        if (result == 2131362204) {
          // A phone lookup that failed with "notFound" opens customer form 2131362280 with the
          // same args. Any other error shows the message dialog.
          boolean isPhone = args.getBoolean("arg_uds_customer_is_phone", false);
          String errorCode = args.getString("arg_error_code", "");
          if (isPhone && "notFound".equals(errorCode)) {
            openDialog(2131362280, args);
            break;
          }
          openDialog(2131362193, args);
          break;
        }
        if (result == 2131362207) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fg;
            Document document = (Document) args.getSerializable("arg_doc");
            if (document != null) {
              mainFragment.applyDocument(document, false);
              mainFragment.updateOrderSummary();
            }
            mainFragment.checkout();
          }
        }
        break;
      case 2131362280:
        if (result == R.id.ok) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fg;
            Document document = (Document) args.getSerializable("arg_doc");
            if (document != null) {
              mainFragment.applyDocument(document, false);
              mainFragment.updateOrderSummary();
            }
            mainFragment.checkout();
          }
          break;
        }
        // Both confirm and cancel end in checkout.
        if (result == R.id.cancel) {
          Fragment fg = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if (fg instanceof MainFragment) {
            ((MainFragment) fg).checkout();
          }
        }
        break;
      case 2131362281:
        openDialog(2131362279, args);
        break;
      case 2131362282:
        // Same as the client-created branch of 2131362257, but with no analytics and no update of
        // the last client id.
        if (result == 2131362207) {
          Client client = (Client) args.getSerializable("arg_object");
          if (client != null) {
            String newId = client.getId();
            if (!TextUtils.isEmpty(newId)) {
              newId.contains("prefix_temp_id");
            }
            CacheManager.addOrUpdateClient(client);
            if (fragment instanceof MainFragment) {
              MainFragment mainFragment = (MainFragment) fragment;
              mainFragment.updateClientList(CacheManager.getClients(), client);
              Document document = mainFragment.getCurrentDocument();
              switch (document.getParams().getType()) {
                case SALE:
                  document.setTarget(new Client(client));
                  break;
                case RETURN_SALE:
                  document.setSource(new Client(client));
                  break;
                default:
                  break;
              }
              if (!LibHelper.getBonusEnabled() || !client.isSavingDiscount()) {
                document.setDiscount(client.getDiscount());
                document.setDiscountSource("client");
                mainFragment.updateItemPrice(null, -1, client.getDiscount(), "client");
              }
              mainFragment.loadDocument(document);
              mainFragment.updateOrderSummary();
            }
          }
        }
        break;
      case 2131362283:
        refreshDrawer();
        break;
      default:
        Logger2.logError("default: " + id);
        break;
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // clear() reports a null key; there is nothing to rebuild for it.
    if (key == null) return;
    switch (key) {
      // A change to the KKT preference resets LibApp's KKT. A display-mode change updates the
      // second screen's presentation when one exists. A language change recreates the activity.
      case "com.mellelor.pos.lib.LibKkt.PREF_KKT":
        LibApp.resetKkt(null);
        break;
      case "pref_second_display_mode":
        if (LibApp.hasSecondScreen()) {
          LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.VisibilityState.INSTANCE);
        }
        break;
      case "pref_app_language":
        recreate();
        break;
      default:
        break;
    }
  }

  private void createReturnDocument(Fragment fragment) {
    // Gated by AppState.checkLimit("return_sales", 2, 0). SUCCESS goes ahead, while FAIL_USER,
    // FAIL_TARIF, FAIL_LIMIT and FAIL each show their own message dialog. Any other result does
    // nothing.
    DocumentParams params = new DocumentParams(DocumentType.RETURN_SALE);
    Resources res = getResources();
    switch (AppState.checkLimit("return_sales",2,0)) {
      case SUCCESS:
        if (fragment instanceof MainFragment) {
          MainFragment svm = (MainFragment) fragment;
          Document currentDocument = svm.getCurrentDocument();
          // A current return is queued directly unless LibHelper.isDocumentParticipant holds, in
          // which case toast 2131953085 appears and nothing changes. A current sale goes through
          // handleDocument instead. Either way, a new RETURN_SALE with a temp id is loaded, the
          // queue toast shows and the drawer closes.
          if (currentDocument.getParams().getType() == DocumentType.RETURN_SALE) {
            if (LibHelper.isDocumentParticipant(
                    currentDocument,
                    CacheManager.getDefaultStore().getId()
            )) {
              try {
                LibHelper.showToast(this, 2131953085, Toast.LENGTH_LONG);
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              addOpenDocument(currentDocument);
              svm.loadDocument(new Document(
                      "prefix_temp_id" + UUID.randomUUID().toString(),
                      params
              ));
              svm.updateOrderSummary();
              try {
                LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
              } catch (Exception e) {
                e.printStackTrace();
              }
              Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
              refreshMenuDrawer();
            }
          } else if (currentDocument.getParams().getType() == DocumentType.SALE) {
            handleDocument(currentDocument);
            svm.loadDocument(new Document(
                    "prefix_temp_id" + UUID.randomUUID().toString(),
                    params
            ));
            svm.updateOrderSummary();
            try {
              LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
            } catch (Exception e) {
              e.printStackTrace();
            }
            Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
            refreshMenuDrawer();
          } else {
            Logger2.logError("Тип документа: " + currentDocument.getParams().getType());
          }
        } else {
          // Off the sale screen, the sale screen opens with a new return document.
          Bundle args = new Bundle();
          args.putSerializable("arg_doc", new Document(
                  "prefix_temp_id" + UUID.randomUUID().toString(),
                  params
          ));
          openFragment(
                  2131362382,
                  args
          );
          try {
            LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
          } catch (Exception e) {
            e.printStackTrace();
          }
          Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
        }
        break;
      case FAIL_USER:
        Bundle args = new Bundle();
        args.putString("arg_dialog_title", res.getString(R.string.error_default));
        args.putString("arg_dialog_msg", res.getString(R.string.message_access_denied_cashier2));
        openDialog(
                2131362193,
                args
        );
        break;
      case FAIL_TARIF:
        Bundle args2 = new Bundle();
        args2.putString("arg_dialog_title", res.getString(2131953060));
        args2.putString("arg_dialog_msg", res.getString(2131951884));
        openDialog(
                2131362193,
                args2
        );
        break;
      case FAIL_LIMIT:
        Bundle args3 = new Bundle();
        args3.putString("arg_dialog_title", res.getString(2131953057));
        args3.putString("arg_dialog_msg", res.getString(2131951866));
        openDialog(
                2131362193,
                args3
        );
        break;
      case FAIL:
        Bundle args4 = new Bundle();
        args4.putString("arg_dialog_title", res.getString(2131953059));
        args4.putString("arg_dialog_msg", res.getString(2131951879));
        openDialog(
                2131362193,
                args4
        );
        break;
      default:
        break;
    }
  }
  private void createSaleDocument(Fragment fragment) {
    // Same flow as createReturnDocument with the roles of sale and return swapped, but without the
    // limit check. A current sale is queued directly, subject to the participant check, while a
    // current return goes through handleDocument.
    DocumentParams params = new DocumentParams(DocumentType.SALE);
    if (fragment instanceof MainFragment) {
      MainFragment svm = (MainFragment) fragment;
      Document currentDocument = svm.getCurrentDocument();
      if (currentDocument.getParams().getType() == DocumentType.SALE) {
        if (LibHelper.isDocumentParticipant(
                currentDocument,
                CacheManager.getDefaultStore().getId()
        )) {
          try {
            LibHelper.showToast(this, 2131953085, Toast.LENGTH_LONG);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          addOpenDocument(currentDocument);
          svm.loadDocument(new Document(
                  "prefix_temp_id" + UUID.randomUUID().toString(),
                  params
          ));
          svm.updateOrderSummary();
          try {
            LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
          } catch (Exception e) {
            e.printStackTrace();
          }
          Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
          refreshMenuDrawer();
        }
      } else if (currentDocument.getParams().getType() == DocumentType.RETURN_SALE) {
        handleDocument(currentDocument);
        svm.loadDocument(new Document(
                "prefix_temp_id" + UUID.randomUUID().toString(),
                params
        ));
        svm.updateOrderSummary();
        try {
          LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
        } catch (Exception e) {
          e.printStackTrace();
        }
        Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
        refreshMenuDrawer();
      } else {
        Logger2.logError("Тип документа: " + currentDocument.getParams().getType());
      }
    } else {
      Bundle args = new Bundle();
      args.putSerializable("arg_doc", new Document(
              "prefix_temp_id" + UUID.randomUUID().toString(),
              params
      ));
      openFragment(
              2131362382,
              args
      );
      try {
        LibHelper.showToast(this, R.string.document_added_to_queue, Toast.LENGTH_LONG);
      } catch (Exception e) {
        e.printStackTrace();
      }
      Analytics.logEvent("doc_created", "doc_type", params.getTypeName());
    }
  }
  private void handleDocumentAction(Fragment f) {
    // Queues the current document and starts a new one of the same type
    if (f instanceof MainFragment) {
      MainFragment svm = (MainFragment) f;
      Document currentDocument = svm.getCurrentDocument();
      // Only SALE and RETURN_SALE documents on the sale screen get a new document; other types and
      // other screens do nothing.
      switch (currentDocument.getParams().getType()) {
        case SALE:
          createSaleDocument(f);
          break;
        case RETURN_SALE:
          createReturnDocument(f);
          break;
        default:
          break;
      }
    }
  }

  private void onDocumentMenuChoice(String staffId, DialogInterface dialog, int which) {
    // Index 0 opens the staff picker limited to managers and cashiers, with the current sender's
    // id in arg_id. Index 1 queues the document the same way the queue button does. Index 2
    // cancels the current document on the sale screen. The list closes itself after a choice.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    switch (which) {
      case 0:
        Bundle args = new Bundle();
        args.putString("arg_id", staffId);
        args.putStringArray("arg_staff_type", new String[] { "manager", "cashier" });
        openDialog(2131362235, args);
        break;
      case 1:
        Analytics.logEvent("papp_click_document_queue");
        handleDocumentAction(fragment);
        break;
      case 2:
        Analytics.logEvent("papp_click_document_cancel");
        if (fragment instanceof MainFragment) {
          ((MainFragment) fragment).cancelDocument();
        }
        break;
      default:
        break;
    }
  }
}
