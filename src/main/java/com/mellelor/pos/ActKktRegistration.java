/*
 * Shows an FN status (a numeric code mapped to a label, an FN number and a KKT serial) and drives
 * KKT registration operations through the AnalyticsClient singleton. Three panels open
 * confirmation dialogs that lead to startFnRegistration, reregisterKkt or resumeRegistration.
 * Every operation shows its own non-cancelable spinner, starts an asynchronous client call, and
 * routes each listener callback through runOnUiThread to a handler that dismisses the spinner and
 * then shows an error, offers a follow-up dialog or continues. The shared field pendingAction
 * records which of the three actions a successful registerKkt or checkKktRegistration repeats.
 * Data returned by ActKktRegistrationData is sent back to the client, after which the status is
 * reloaded; kktType and fnStatus survive through the saved-instance bundle.
 */
package com.mellelor.pos;

import app.model.FnStatus;
import app.model.KktRegistrationData;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import w0.Clock;

import kkt.AnalyticsClient;
import kkt.AnalyticsClient.FnStateListener;
import kkt.AnalyticsClient.FnStatusListener;
import kkt.AnalyticsClient.KktOperationListener;
import kkt.AnalyticsClient.KktRegistrationListener;

/**
 * The activity is its own click listener: onClick reacts only to the ids panelRegister,
 * panelCorrectKktRegData and panelRetry, and a click from any other view, or a null view, which
 * maps to id 0, does nothing.
 */
public class ActKktRegistration extends BaseDialogActivity implements OnClickListener
{
    /**
     * These keys are read in onCreate either from the saved bundle or, when there is none, from
     * the launching Intent's extras, so a caller can hand over the KKT type and a known status
     * under the same names.
     */
    private static final String KEY_KKT_TYPE = "com.mellelor.pos.ActKktRegistration.KEY_KKT_TYPE";
    /**
     * The presence of this key alone decides whether onCreate rebuilds fnStatus; the number and
     * serial keys are optional and fall back to the unknown label.
     */
    private static final String KEY_FN_STATUS = "com.mellelor.pos.ActKktRegistration.KEY_FN_STATUS";
    private static final String KEY_FN_NUMBER = "com.mellelor.pos.ActKktRegistration.KEY_FN_NUMBER";
    private static final String KEY_KKT_SERIAL = "com.mellelor.pos.ActKktRegistration.KEY_KKT_SERIAL";
    
	// Код запроса для редактирования  регистрационных данных ККТ
    private static final int REQUEST_CODE_REG_DATA = 6; // редактировать рег. данные

    // Код запроса для корректировки регистрационных данных ККТ
    private static final int REQUEST_CODE_CORRECT_REG_DATA = 9; // корректировать рег. данные...

    /**
     * Read from the bundle with -1 as the default, but stays 0 when onCreate gets no bundle at
     * all. Only the value 0 lets startFnRegistration, applyCorrection and applyUpdate do work and
     * makes loadFnStatus query the client; any other value gets a default FnStatus without a
     * query.
     */
    private int kktType;

    /**
     * Null until restored in onCreate or loaded; resumeRegistration requires its status to be 1,
     * reregisterKkt requires it to be non-null, and onSaveInstanceState stores it only when its
     * status is not -1.
     */
    private FnStatus fnStatus;

    /**
     * Bound in onCreate before any call to showFnStatus, which writes all three views and would
     * fail if they were still null.
     */
    private TextView statusView;
    private TextView fnNumberView;
    private TextView serialView;

    
    // Действие, которое повторяется после успешного registerKkt/checkKktRegistration:
    // 0 - resumeRegistration, 1 - reregisterKkt, 2 - startFnRegistration
    private int pendingAction;
    
    /*
     * Производит регистрацию ККТ
     */
    private void registerKkt()
    {
        // Not cancelable, so the user cannot close it with Back; only the listener's handlers
        // dismiss it, and each handler receives this same instance through the captured variable.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        // runOnUiThread runs a handler at once when the callback is already on the UI thread and
        // posts it otherwise, so every dialog and spinner change below happens on the UI thread.
        AnalyticsClient.getInstance().register(LibHelper.getName(), new KktOperationListener()
        {
            // An exception thrown by dismiss is only printed and does not stop the error dialog
            // from being shown with the client's long description.
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            // Repeats the action stored in pendingAction: 0 calls resumeRegistration, 1
            // reregisterKkt, 2 startFnRegistration, and any other value only dismisses the
            // spinner. For example, panelRegister sets 2 through startFnRegistration, a retry
            // request from checkFnState calls registerKkt, and this success calls
            // startFnRegistration, which runs checkFnState again.
            private void onSuccess(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                    
                    // Exceptions thrown by the repeated action are caught and only printed, after
                    // the spinner has already been dismissed.
                    if(pendingAction == 0)
                    {
                        resumeRegistration();
                    }
                    else if(pendingAction == 1)
                    {
                        reregisterKkt();
                    }
                    else if(pendingAction == 2)
                    {
                        startFnRegistration();
                    }
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                // Only the long description reaches the user; the numeric error code and the short
                // code and description are not used.
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete()
            {
                // Ждем, пока не останется отложенных операций, но не дольше 5 секунд
                waitForPending(5000);
                
                // Runs only after waitForPending has returned, so the repeated action starts once
                // the client reports no pending operations or the time limit has passed; the
                // spinner stays on screen during the wait.
                runOnUiThread(() -> onSuccess(progress));
            }
        });
    }
    
    
    /**
     * Stores its marker before anything else so that a later successful registerKkt or
     * checkKktRegistration comes back here; for any kktType other than 0 only the marker changes
     * and nothing is shown.
     */
    private void startFnRegistration()
    {
        pendingAction = 2;
        
        if(kktType == 0)
        {
            checkFnState();
        }
    }
    
    /**
     * Maps the five client outcomes to dialogs: an error shows the long text, not-found shows a
     * fixed message, an unknown status offers checkKktRegistration, a retry request offers
     * registerKkt, and completion reloads the status. The two offered calls return through
     * pendingAction, which startFnRegistration has set to 2.
     */
    private void checkFnState()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        AnalyticsClient.getInstance().checkFnState(new FnStateListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            // The dialog and button arguments are not used; registerKkt's success then repeats the
            // action in pendingAction.
            private void onRetry(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Начинаем регистрацию
                registerKkt();
            }
            
            private void showRetryOption(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRepeatKktRegistration);
                // The negative button has no listener, so it only closes the dialog and leaves
                // pendingAction as it is.
                dlg.setPositiveButton(R.string.labelReapeat, (dialog, whichButton) -> onRetry(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            
            private void onCheck(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Проверяем регистрацию ККТ
                checkKktRegistration();
            }
            
            private void showCheckPrompt(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRegistrationKktCheck);
                dlg.setPositiveButton(R.string.buttonYes, (dialog, whichButton) -> onCheck(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            private void showNotFound(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorNoFNForDevice);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            // After the spinner is gone, loadFnStatus shows a new spinner of its own for kktType
            // 0, or a default status otherwise.
            private void onLoaded(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                // Обновляем статус ФН
                loadFnStatus();
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete(final KktRegistrationData regData)
            {
                // The registration data passed to onComplete is not used; only a fresh status load
                // follows.
                runOnUiThread(() -> onLoaded(progress));
            }
            
            @Override
            public void onNotFound(final int statusRegistration)
            {
                runOnUiThread(() -> showNotFound(progress));
            }
            
            @Override
            public void onStatusUnknown(final int errorCode)
            {
                runOnUiThread(() -> showCheckPrompt(progress));
            }
            
            @Override
            public void onRetryRequired(final int errorCode)
            {
                runOnUiThread(() -> showRetryOption(progress));
            }
        });
    }
    
    
    /**
     * Opened by panelRegister; Proceed leads through onFnRetryConfirmed to startFnRegistration.
     * showCorrectionConfirm and showRetryDialog use the same title and message but start different
     * actions.
     */
    private void showConfirmDialog()
    {
        final Builder dlg = new Builder(this);
        dlg.setTitle(R.string.labelConfirm);
        dlg.setMessage(R.string.errorConfirmKktRegistration);
        dlg.setNegativeButton(R.string.buttonNo, null);
        dlg.setPositiveButton(R.string.buttonProceed, (dialog, whichButton) -> onFnRetryConfirmed(dialog, whichButton));
        dlg.show();
    }
    
    /**
     * Sets pendingAction to 1 before checking, so a later successful registerKkt or
     * checkKktRegistration returns here. Without a loaded status it shows an error, starts a
     * status load and returns, and the user must start the action again once the status is shown.
     */
    private void reregisterKkt()
    {
        pendingAction = 1;
        
        if(fnStatus == null)
        {
            final Builder dlg = new Builder(this);
            dlg.setTitle(R.string.error);
            dlg.setMessage(R.string.errorNoFnRegStatus);
            dlg.setPositiveButton(R.string.buttonOk, null);
            dlg.show();
            
            if(fnStatus == null)
            {
                loadFnStatus();
            }
            
            return;
        }
        
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        // Same five-outcome shape as checkFnState, but completion carries registration data that
        // is passed on to the data screen in correction mode.
        AnalyticsClient.getInstance().reregister(new KktRegistrationListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onRetry(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Начинаем регистрацию
                registerKkt();
            }
            
            private void showRetryOption(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRepeatKktRegistration);
                dlg.setPositiveButton(R.string.labelReapeat, (dialog, whichButton) -> onRetry(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            
            private void onCheck(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Проверяем регистрацию ККТ
                checkKktRegistration();
            }
            
            private void showCheckPrompt(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRegistrationKktCheck);
                dlg.setPositiveButton(R.string.buttonYes, (dialog, whichButton) -> onCheck(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            private void showNotFound(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorNoFnRegStatus);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            // The result of the started screen comes back to onActivityResult under
            // REQUEST_CODE_CORRECT_REG_DATA and is then sent through applyCorrection.
            private void onRegistered(final ProgressDialog progress,
                                      final KktRegistrationData regData
                                      )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Intent intent = new Intent(ActKktRegistration.this, ActKktRegistrationData.class);
                // The same literal key is read back in onActivityResult, so both spellings must
                // stay identical for the returned data to be found.
                intent.putExtra("com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_DATA", regData);
                intent.putExtra("com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_CORRECTION", true);
                startActivityForResult(intent, REQUEST_CODE_CORRECT_REG_DATA);
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete(final KktRegistrationData regData)
            {
                runOnUiThread(() -> onRegistered(progress, regData));
            }
            
            @Override
            public void onNotFound(final int statusRegistration)
            {
                runOnUiThread(() -> showNotFound(progress));
            }
            
            @Override
            public void onStatusUnknown(final int errorCode)
            {
                runOnUiThread(() -> showCheckPrompt(progress));
            }
            
            @Override
            public void onRetryRequired(final int errorCode)
            {
                runOnUiThread(() -> showRetryOption(progress));
            }
        });
    }
    
    /**
     * Only kktType 0 submits the corrected data; for any other type the returned data is dropped
     * without a message.
     */
    private void applyCorrection(final KktRegistrationData correctedRegData)
    {
        if(kktType == 0)
        {
            submitCorrection(correctedRegData);
        }
    }
    
    /**
     * Sends the corrected data together with LibHelper.getName(); success only reloads the status,
     * without waitForPending and without repeating pendingAction.
     */
    private void submitCorrection(final KktRegistrationData correctedRegData)
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        AnalyticsClient.getInstance().submitCorrection(LibHelper.getName(), correctedRegData, new KktOperationListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onSuccess(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                // Reloading after success makes the status label, number and serial reflect the
                // state after the correction.
                loadFnStatus();
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete()
            {
                runOnUiThread(() -> onSuccess(progress));
            }
        });
    }
    
    
    /**
     * Opened by panelCorrectKktRegData; Proceed leads through onReregisterConfirmed to
     * reregisterKkt.
     */
    private void showCorrectionConfirm()
    {
        final Builder dlg = new Builder(this);
        dlg.setTitle(R.string.labelConfirm);
        dlg.setMessage(R.string.errorConfirmKktRegistration);
        dlg.setNegativeButton(R.string.buttonNo, null);
        dlg.setPositiveButton(R.string.buttonProceed, (dialog, whichButton) -> onReregisterConfirmed(dialog, whichButton));
        dlg.show();
    }
    
    
    /**
     * For any kktType other than 0, including -1 when the bundle lacked the key, no client call is
     * made and a default FnStatus is shown; what that default holds depends on FnStatus's
     * no-argument constructor.
     */
    private void loadFnStatus()
    {
        if(kktType != 0)
        {
            fnStatus = new FnStatus();
            showFnStatus(fnStatus);
            return;
        }
        
        fetchFnStatus();
    }
    
    /**
     * Queries the client for the current status; success wraps the received value with FnStatus's
     * copy constructor, stores it in fnStatus and shows it, and an error leaves the previous
     * fnStatus in place.
     */
    private void fetchFnStatus()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        
        AnalyticsClient.getInstance().fetchFnStatus(new FnStatusListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onLoaded(final ProgressDialog progress,
                                  final FnStatus status
                                  )
            {
                try
                {
                    progress.dismiss();
                    // The spinner is dismissed first; an exception while building or showing the
                    // status is caught and printed, and in that case fnStatus may already be
                    // replaced while the views are not updated.
                    fnStatus = new FnStatus(status);
                    showFnStatus(fnStatus);
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete(final FnStatus status)
            {
                runOnUiThread(() -> onLoaded(progress, status));
            }
        });
    }
    
    
    @Override
    public void onClick(final View v)
    {
        // A null view yields id 0, which matches no case, so the switch falls through without
        // action.
        int id = v != null ? v.getId() : 0;
        switch(id)
        {
            case R.id.panelRegister:
                showConfirmDialog();
                break;
            
            case R.id.panelCorrectKktRegData:
                showCorrectionConfirm();
                break;
            
            case R.id.panelRetry:
                showRetryDialog();
                break;
        }
        
    }
    
    /**
     * Proceed button of showConfirmDialog; the dialog and button arguments are not used.
     */
    private void onFnRetryConfirmed(final DialogInterface dialog,
                                    final int whichButton)
    {
        // Начинаем регистрацию
        startFnRegistration();
    }
    
    /**
     * Proceed button of showCorrectionConfirm; the dialog and button arguments are not used.
     */
    private void onReregisterConfirmed(final DialogInterface dialog,
                                       final int whichButton)
    {
        // Начинаем повторную регистрацию
        reregisterKkt();
    }
    
    /**
     * Proceed button of showRetryDialog, which panelRetry opens; resumeRegistration then checks
     * that the loaded status is 1.
     */
    private void onCheckConfirmed(final DialogInterface dialog,
                                  final int whichButton)
    {
        // Возобновляем регистрацию
        resumeRegistration();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before setupToolbar and the findViewById calls below, which look
        // up views inside it.
        setContentView(R.layout.act_settings_kkt_registration);
        setupToolbar();
        
        statusView = findViewById(R.id.statusView);
        fnNumberView = findViewById(R.id.fnNumberView);
        serialView = findViewById(R.id.serialView);
        
        
        // A saved bundle wins over the Intent extras, so after a recreation the values written by
        // onSaveInstanceState are used rather than the ones the caller passed.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        
        // With neither a saved bundle nor extras, kktType keeps its field default of 0 and
        // fnStatus stays null, so a client status load follows.
        if(state != null)
        {
            // Тип установленной ККТ
            kktType = state.getInt(KEY_KKT_TYPE, -1);
            // The status key decides; a restored code of -1 still counts as unknown below and
            // triggers a load.
            if(state.containsKey(KEY_FN_STATUS) == true)
            {
                final int statusCode = state.getInt(KEY_FN_STATUS, -1);
                final String fnNumber = state.getString(KEY_FN_NUMBER, getString(R.string.unknownLabel));
                final String kktSerial = state.getString(KEY_KKT_SERIAL, getString(R.string.unknownLabel));
                fnStatus = new FnStatus(statusCode, fnNumber, kktSerial);
            }
        }
        
        
        // A missing status or the code -1 triggers a load; any other code is shown at once without
        // contacting the client, for example a restored 3 shows the complete label immediately.
        if(fnStatus == null || fnStatus.getStatus() == -1)
        {
            loadFnStatus();
        }
        else
        {
            showFnStatus(fnStatus);
        }
        
    }
    
    /**
     * Proceed leads through onCheckConfirmed to resumeRegistration, which stores 0 in
     * pendingAction.
     */
    private void showRetryDialog()
    {
        final Builder dlg = new Builder(this);
        dlg.setTitle(R.string.labelConfirm);
        dlg.setMessage(R.string.errorConfirmKktRegistration);
        dlg.setNegativeButton(R.string.buttonNo, null);
        dlg.setPositiveButton(R.string.buttonProceed, (dialog, whichButton) -> onCheckConfirmed(dialog, whichButton));
        dlg.show();
    }
    
    /**
     * Codes 0, 1, 3, 7, 15 and 255 each select a label; any other code, such as 2 or -1, leaves
     * the status text as it was, while the number and serial are still written.
     */
    private void showFnStatus(final FnStatus status)
    {
        final int statusCode = status.getStatus();
        switch(statusCode)
        {
            case 0:
                statusView.setText(R.string.labelRegSateNone);
                break;
            case 1:
                statusView.setText(R.string.labelRegStateUnfinished);
                break;
            case 3:
                statusView.setText(R.string.labelRegStateComplete);
                break;
            case 7:
                statusView.setText(R.string.labelRegStateExpired);
                break;
            case 15:
                statusView.setText(R.string.labelRegSateRequireCorrection);
                break;
            case 255:
                statusView.setText(R.string.labelRegStateUnknown);
                break;
        }
        
        fnNumberView.setText(status.getFnNumber());
        serialView.setText(status.getKktSerial());
    }
    
    /**
     * The toolbar's navigation icon ends the screen with RESULT_CANCELED through onNavigateBack.
     */
    private void setupToolbar()
    {
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));
    }
    
    private void onNavigateBack(final View view)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Polls the client's pending count every 100 ms and stops when it reaches zero or when the
     * difference of two Clock.now readings exceeds the limit; the limit and the clock must share a
     * unit. The check runs before each sleep, so a count of zero returns without sleeping.
     * Math.abs makes a backward clock step count as elapsed time too.
     */
    private void waitForPending(final long millis)
    {
        long started = Clock.now();
        
        while(AnalyticsClient.getInstance().getPendingCount() > 0 && Math.abs(Clock.now() - started) <= millis)
        {
            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException _e)
            {
                _e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Same flow as registerKkt but calls checkRegistration without a name; success likewise waits
     * for pending operations and then repeats the action in pendingAction.
     */
    private void checkKktRegistration()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        AnalyticsClient.getInstance().checkRegistration(new KktOperationListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onSuccess(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                    
                    if(pendingAction == 0)
                    {
                        resumeRegistration();
                    }
                    else if(pendingAction == 1)
                    {
                        reregisterKkt();
                    }
                    else if(pendingAction == 2)
                    {
                        startFnRegistration();
                    }
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete()
            {
                // Ждем, пока не останется отложенных операций, но не дольше 5 секунд
                waitForPending(5001);
                
                runOnUiThread(() -> onSuccess(progress));
            }
        });
    }
    
    /*
     * Пытается снова перевести ККТ в фискальный режим
     */
    private void resumeRegistration()
    {
        pendingAction = 0;
        
        // Requires a loaded status with code 1. A loaded status with any other code, for example
        // 3, shows the error and returns without a reload; only a null status also starts a load.
        if(fnStatus == null || fnStatus.getStatus() != 1)
        {
            final Builder dlg = new Builder(this);
            dlg.setTitle(R.string.error);
            dlg.setMessage(R.string.errorNoFnRegStatus);
            dlg.setPositiveButton(R.string.buttonOk, null);
            dlg.show();
            
            if(fnStatus == null)
            {
                loadFnStatus();
            }
            
            return;
        }
        
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        // Same five-outcome shape as reregisterKkt, but completion opens the data screen without
        // the correction flag under REQUEST_CODE_REG_DATA.
        AnalyticsClient.getInstance().resumeRegistration(new KktRegistrationListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onRetry(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Начинаем регистрацию
                registerKkt();
            }
            
            private void showRetryOption(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRepeatKktRegistration);
                dlg.setPositiveButton(R.string.labelReapeat, (dialog, whichButton) -> onRetry(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            private void onCheck(final DialogInterface dialog,
                                 final int whichButton
                                 )
            {
                // Проверяем регистрацию ККТ
                checkKktRegistration();
            }
            
            private void showCheckPrompt(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorRegistrationKktCheck);
                dlg.setPositiveButton(R.string.buttonYes, (dialog, whichButton) -> onCheck(dialog, whichButton));
                dlg.setNegativeButton(R.string.buttonNo, null);
                dlg.show();
            }
            
            private void showNotFound(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(R.string.errorNoFnRegStatus);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onRegistered(final ProgressDialog progress,
                                      final KktRegistrationData regData
                                      )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Intent intent = new Intent(ActKktRegistration.this, ActKktRegistrationData.class);
                intent.putExtra("com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_DATA", regData);
                // The screen's answer returns to onActivityResult and is sent through applyUpdate
                // to submitRegistration.
                startActivityForResult(intent, REQUEST_CODE_REG_DATA);
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete(final KktRegistrationData regData)
            {
                runOnUiThread(() -> onRegistered(progress, regData));
            }
            
            @Override
            public void onNotFound(final int statusRegistration)
            {
                runOnUiThread(() -> showNotFound(progress));
            }
            
            @Override
            public void onStatusUnknown(final int errorCode)
            {
                runOnUiThread(() -> showCheckPrompt(progress));
            }
            
            @Override
            public void onRetryRequired(final int errorCode)
            {
                runOnUiThread(() -> showRetryOption(progress));
            }
        });
    }
    
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    Intent data
                                    )
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any other request code is ignored; a canceled result, missing data or a missing extra
        // also ends without action or message.
        switch(requestCode)
        {
            case REQUEST_CODE_REG_DATA:
                if(resultCode == RESULT_OK && data != null)
                {
                    // Окно регистрационных данных вернуло данные, передаем их в ККТ
                    final KktRegistrationData regData = (KktRegistrationData)data.getSerializableExtra("com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_DATA");
                    
                    if(regData != null)
                    {
                        applyUpdate(regData);
                    }
                }
                break;
            
            case REQUEST_CODE_CORRECT_REG_DATA:
                if(resultCode == RESULT_OK && data != null)
                {
                    // Пришли исправленные регистрационные данные, передаем их в ККТ
                    final KktRegistrationData regData = (KktRegistrationData)data.getSerializableExtra("com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_DATA");
                    
                    if(regData != null)
                    {
                        applyCorrection(regData);
                    }
                }
                break;
        }
    }
    
    /**
     * Only kktType 0 submits the returned data; for any other type it is dropped without a
     * message.
     */
    private void applyUpdate(final KktRegistrationData regData)
    {
        if(kktType == 0)
        {
            submitUpdate(regData);
        }
    }
    
    /**
     * Sends the registration data together with LibHelper.getName(); success only reloads the
     * status, with no pendingAction repeat and no waiting for pending operations.
     */
    private void submitUpdate(final KktRegistrationData regData)
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.progressRegKkt));
        progress.setCancelable(false);
        progress.show();
        
        AnalyticsClient.getInstance().submitRegistration(LibHelper.getName(), regData, new KktOperationListener()
        {
            private void showError(final ProgressDialog progress,
                                   final String errorLongDesc
                                   )
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                final Builder dlg = new Builder(ActKktRegistration.this);
                dlg.setTitle(R.string.error);
                dlg.setMessage(errorLongDesc);
                dlg.setPositiveButton(R.string.buttonOk, null);
                dlg.show();
            }
            
            private void onSuccess(final ProgressDialog progress)
            {
                try
                {
                    progress.dismiss();
                }
                catch(Exception _e)
                {
                    _e.printStackTrace();
                }
                
                loadFnStatus();
            }
            
            @Override
            public void onError(final int errCode,
                                final String errLongDesc,
                                final int errShortCode,
                                final String errShortDesc
                                )
            {
                runOnUiThread(() -> showError(progress, errLongDesc));
            }
            
            @Override
            public void onComplete()
            {
                runOnUiThread(() -> onSuccess(progress));
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Only the home item is handled here; it finishes without calling setResult, unlike the
        // toolbar navigation path.
        if(item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        
        finish();
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // kktType is always saved; the status fields only when the status is known, so a missing
        // or -1 status makes onCreate load it again after recreation.
        outState.putInt(KEY_KKT_TYPE, kktType);
        
        if(fnStatus != null && fnStatus.getStatus() != -1)
        {
            outState.putInt(KEY_FN_STATUS, fnStatus.getStatus());
            outState.putString(KEY_FN_NUMBER, fnStatus.getFnNumber());
            outState.putString(KEY_KKT_SERIAL, fnStatus.getKktSerial());
        }
        
        super.onSaveInstanceState(outState);
    }
}
