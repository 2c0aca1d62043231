package app.ui.main;

import tracking.AnalyticsClient;

import app.model.OrderItem;
import app.model.Shift;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.resources.ActionPopup;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import app.atol.AtolUtils;

import w0.AppSettings;
import w0.CacheManager;
import w0.ErrorReporter;
import w0.NumberUtils;

import k0.Logger2;

import aman.ReportClient;

import fiscal.client.FiscalClient;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows one Shift's totals and counters, with menu actions to share them as text or print a
 * report.
 */
public class ShiftDetailFragment2 extends BaseFragment {
    private TextView titleView;
    private TextView dateView;
    private TextView openingView;
    private TextView closingView;
    private TextView salesView;
    private TextView refundView;
    private TextView discountView;
    private TextView taxView;
    private TextView tipView;
    private TextView cashView;
    private TextView countView;
    private TextView countTwoView;
    private TextView countThreeView;
    private TextView totalView;
    private TextView cardView;
    private TextView changeView;
    private TextView feeView;
    private TextView statusView;
    private ActionPopup actionMenu;
    private Shift shift;
    private DateFormat dateFormat;
    /**
     * Last known cash balance, used by the print action and by the open-shift share text. For a
     * closed shift without a balance it is 0.0.
     */
    private double fallbackAmount;

    private void setupActionMenu(ImageButton button) {
        ArrayList actions = new ArrayList();

        actions.add(ActionPopup.itemFor(ActionPopup.PopupAction.SHARE));
        actions.add(ActionPopup.itemFor(ActionPopup.PopupAction.PRINT));

        actionMenu = new ActionPopup(getActivity(), actions, button);

        actionMenu.setListener(new ActionPopup.ActionListener() {
            @Override
            public void onActionSelected(int code) {
                // The first code prints the local shift report only when a shift is bound, then
                // always runs the device report routine; the second shares text. Other codes are
                // ignored.
                switch (code) {
                    case 2131363072:
                        if (shift != null) {
                            AppSettings.saveShift(shift, fallbackAmount);
                        }
                        runSelectedAction(shift);
                        return;
                    case 2131363074:
                        shareShiftText(shift);
                        return;
                }
            }
        });
    }

    /**
     * Builds a plain-text summary with the same fields as the screen and hands it to a share
     * chooser; a null shift does nothing.
     */
    private void shareShiftText(Shift shift) {
        if (shift == null) {
            return;
        }

        Resources resources = LibApp.getAppResources();

        String subject = resources.getString(2131951908, new Object[]{shift.getNumber()});
        StringBuilder builder = new StringBuilder();
        builder.append(subject + "\n");
        builder.append(resources.getString(2131952223) + ": " + CacheManager.getStaffName(shift.getStaffId()) + "\n");
        builder.append(resources.getString(2131952483) + ": " + dateFormat.format(Long.valueOf(shift.getOpenedAt())) + "\n");
        builder.append(resources.getString(2131952458) + ": " + NumberUtils.formatAmount(shift.getMoneyStart()) + "\n");
        builder.append(resources.getString(2131952490) + ": " + NumberUtils.formatAmount(shift.getCashBalance()) + "\n");
        builder.append(resources.getString(2131952478) + ": " + NumberUtils.formatAmount(shift.getSalesAmount()) + "\n");
        builder.append(resources.getString(2131952477) + ": " + NumberUtils.formatAmount(shift.getRefundAmount()) + "\n");
        builder.append(resources.getString(2131952489) + ": " + NumberUtils.formatAmount(shift.getDiscountAmount()) + "\n");
        builder.append(resources.getString(R.string.title_taxes) + ": " + NumberUtils.formatAmount(shift.getTaxAmount()) + "\n");
        builder.append(resources.getString(R.string.user_tips) + ": " + NumberUtils.formatAmount(shift.getTipAmount()) + "\n");
        builder.append(resources.getString(2131952513) + ": " + NumberUtils.formatAmount(shift.getCashAmount()) + "\n");
        builder.append(resources.getString(2131952242) + ": " + shift.getSaleCount() + "\n");
        builder.append(resources.getString(2131952244) + ": " + shift.getRefundCount() + "\n");
        builder.append(resources.getString(2131952243) + ": " + shift.getCancelCount() + "\n");
        builder.append(resources.getString(2131952488) + ": " + (shift.getTotal() != null ? NumberUtils.formatAmount(shift.getTotal().doubleValue()) : "-") + "\n");
        builder.append(resources.getString(2131952486) + ": " + NumberUtils.formatAmount(shift.getCardAmount()) + "\n");
        builder.append(resources.getString(2131952484) + ": " + NumberUtils.formatAmount(shift.getChangeAmount()) + "\n");

        // A closed shift reports its stored cash balance, or "-" when absent; an open one reports
        // fallbackAmount, which stays 0.0 unless a value was set earlier.
        if (shift.getClosedAt() != null) {
            builder.append(resources.getString(2131952487) + ": " +
                    (shift.getCashBalance() != null ? NumberUtils.formatAmount(shift.getCashBalance().doubleValue()) : "-") + "\n");
        } else {
            builder.append(resources.getString(2131952485) + ": " +
                    NumberUtils.formatAmount(fallbackAmount) + "\n");
        }

        builder.append(resources.getString(2131952479) + ": " +
                (shift.getClosedAt() != null ? dateFormat.format(shift.getClosedAt()) : "-") + "\n");

        // The subject is also the first line of the body, so both show the shift title.
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.EMAIL", new String[]{""});
        shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
        shareIntent.putExtra("android.intent.extra.TEXT", builder.toString());

        String chooserPrompt = resources.getString(2131953080);
        startActivity(Intent.createChooser(shareIntent, chooserPrompt));
    }

    public interface MessageCallback {
        void onMessage(String message);
    }

    /**
     * The returned callback shows nothing without a context; an empty message falls back to the
     * default prompt as the title.
     */
    private MessageCallback createMessageCallback(Context context) {
        return new MessageCallback() {
            @Override
            public void onMessage(String message) {
                if (context != null) {
                    String defaultPrompt = context.getString(2131953090);
                    String title = TextUtils.isEmpty(message) ? defaultPrompt : message;
                    LibHelper.showMessage(context, title, defaultPrompt);
                }
            }
        };
    }

    /**
     * Runs a sync when connected, sends session analytics, then starts the report routine chosen
     * by the device mode. The shift argument is not read.
     */
    private void runSelectedAction(Shift shift) {
        // The context is captured once, so callbacks that arrive later use it, and each checks it
        // for null before showing a message.
        final Context context = getContext();
        if (ApiClient.isConnected()) {
            ApiClient.closeWebkassaShift("FrgDetailShift", false, null);
        }
        AnalyticsClient.getInstance().report(LibHelper.getDeviceInfo(), null);
        int deviceMode = DeviceMode.getMode();
        // The report routine depends on the configured device mode
        switch (deviceMode) {
            // Without a context this mode does nothing at all, unlike the others.
            case 0:
                if (context != null) {
                    AtolUtils.printXReportAsync(context, new AtolUtils.OperationCallback() {
                        @Override
                        public void onError(int resultCode, String message) {
                            String prompt = context.getString(2131953090);
                            String operationMessage = TextUtils.isEmpty(message) ? prompt : message;
                            // The result code goes after the prompt, e.g. the prompt, a space,
                            // then 12.
                            LibHelper.showMessage(context, operationMessage, prompt + " " + resultCode);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
                return;
            case 11:
                LibApp.getFiscalDevice().printXReport(createMessageCallback(context));
                return;
            case 4:
                ReportClient.requestReport(new ReportClient.ReportCallback() {
                    @Override
                    public void onError(String errorCode, String message) {
                        if (context != null) {
                            String defaultPrompt = context.getString(2131953090);
                            String errorMessage = TextUtils.isEmpty(message) ? defaultPrompt : message;
                            LibHelper.showMessage(context, errorMessage, defaultPrompt + " " + errorCode);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only a report found at body.ofd.report is printed; any missing level
                        // makes this a silent no-op.
                        JSONObject reportData = null;
                        JSONObject body = response.optJSONObject("body");
                        if (body != null) {
                            JSONObject fiscal = body.optJSONObject("ofd");
                            if (fiscal != null) {
                                reportData = fiscal.optJSONObject("report");
                            }
                        }

                        if (reportData != null) {
                            AppSettings.saveReport(reportData, false, ReportClient.getRegisterName(),
                                    ReportClient.getFiscalNumber(), ReportClient.getCashierName());
                        }
                    }
                });
                return;
            // Modes without a case start no report, though the sync and analytics above still ran.
            case 3:
                FiscalClient.printReportTen(new FiscalClient.ReceiptCallback() {
                    @Override
                    public void onError(String errorCode, String message) {
                        if (context != null) {
                            String defaultPrompt = context.getString(2131953090);
                            String errorMessage = TextUtils.isEmpty(message) ? defaultPrompt : message;
                            LibHelper.showMessage(context, errorMessage, defaultPrompt + " " + errorCode);
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // A shift set through bindShift before the view existed takes priority over saved state
        // and arguments.
        if (shift == null) {
            if (savedInstanceState != null) {
                shift = (Shift) savedInstanceState.getSerializable("arg_object");
            } else if (arguments != null) {
                shift = (Shift) arguments.getSerializable("arg_object");
            }
        }
        bindShift(shift);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 is logged; a missing intent or extras throws inside the try and is
        // only printed.
        if (requestCode == 3) {
            Log.d("FrgDetailShift", "onActivityResult: " + resultCode);
            try {
                for (String key : data.getExtras().keySet()) {
                    Log.d("FrgDetailShift", "key: " + key + " value: " + data.getExtras().get(key));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static ShiftDetailFragment2 newInstance(Bundle args) {
        ShiftDetailFragment2 fragment = new ShiftDetailFragment2();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131558651, parent, false);
        // Long date style (1) with short time style (3).
        dateFormat = DateFormat.getDateTimeInstance(1, 3);

        titleView = rootView.findViewById(2131363521);
        dateView = rootView.findViewById(2131363468);
        openingView = rootView.findViewById(2131363550);
        closingView = rootView.findViewById(2131363571);
        salesView = rootView.findViewById(2131363573);
        refundView = rootView.findViewById(2131363572);
        discountView = rootView.findViewById(2131363568);
        taxView = rootView.findViewById(2131363570);
        tipView = rootView.findViewById(2131363569);
        cashView = rootView.findViewById(2131363567);
        countView = rootView.findViewById(2131363462);
        countTwoView = rootView.findViewById(2131363464);
        countThreeView = rootView.findViewById(2131363463);
        totalView = rootView.findViewById(2131363519);
        cardView = rootView.findViewById(2131363517);
        changeView = rootView.findViewById(2131363516);
        feeView = rootView.findViewById(2131363518);
        statusView = rootView.findViewById(2131362670);

        ImageButton menuButton = rootView.findViewById(2131362028);

        setupActionMenu(menuButton);

        return rootView;
    }

    public void onStop() {
        super.onStop();
        VolleyApiClient.cancelRequests("FrgDetailShift");
    }

    /**
     * Before onCreateView the views are null, so this only stores the shift; onActivityCreated
     * binds it later.
     */
    public void bindShift(Shift shift) {
        String defaultValue = LibApp.getAppResources().getString(2131952974);
        this.shift = shift;
        if (titleView == null) {
            return;
        }

        if (shift == null) {
            titleView.setText(2131952974);
            dateView.setText(2131952974);
            openingView.setText(2131952974);
            closingView.setText(2131952974);
            salesView.setText(2131952974);
            refundView.setText(2131952974);
            discountView.setText(2131952974);
            taxView.setText(2131952974);
            tipView.setText(2131952974);
            cashView.setText(2131952974);
            countView.setText(2131952974);
            countTwoView.setText(2131952974);
            countThreeView.setText(2131952974);
            totalView.setText(2131952974);
            cardView.setText(2131952974);
            changeView.setText(2131952974);
            feeView.setText(2131952974);
            statusView.setText(2131952487);
        } else {
            titleView.setText(LibApp.getAppResources().getString(2131951908, new Object[]{shift.getNumber()}));
            // Open time, the placeholder string, then close time; an open shift ends with that
            // separator and an empty string.
            dateView.setText(dateFormat.format(Long.valueOf(shift.getOpenedAt())) + " " + defaultValue + " " +
                    (shift.getClosedAt() != null ? dateFormat.format(shift.getClosedAt()) : ""));
            openingView.setText(NumberUtils.formatNumber(shift.getMoneyStart(), 2, null));
            closingView.setText(NumberUtils.formatNumber(shift.getCashBalance(), 2, null));
            salesView.setText(NumberUtils.formatNumber(shift.getSalesAmount(), 2, null));
            refundView.setText(NumberUtils.formatNumber(shift.getRefundAmount(), 2, null));
            discountView.setText(NumberUtils.formatNumber(shift.getDiscountAmount(), 2, null));
            taxView.setText(NumberUtils.formatNumber(shift.getTaxAmount(), 2, null));
            tipView.setText(NumberUtils.formatNumber(shift.getTipAmount(), 2, null));
            cashView.setText(NumberUtils.formatNumber(shift.getCashAmount(), 2, null));
            countView.setText(String.valueOf(shift.getSaleCount()));
            countTwoView.setText(String.valueOf(shift.getRefundCount()));
            countThreeView.setText(String.valueOf(shift.getCancelCount()));
            totalView.setText(shift.getTotal() != null ?
                    NumberUtils.formatNumber(shift.getTotal().doubleValue(), 2, null) : defaultValue);
            cardView.setText(NumberUtils.formatNumber(shift.getCardAmount(), 2, null));
            changeView.setText(NumberUtils.formatNumber(shift.getChangeAmount(), 2, null));

            if (shift.getClosedAt() != null) {
                // Keeps the print and share actions in step with the closed shift's balance, using
                // 0.0 when it has none.
                fallbackAmount = shift.getCashBalance() != null ? shift.getCashBalance().doubleValue() : 0.0d;
                feeView.setText(shift.getCashBalance() != null ?
                        NumberUtils.formatNumber(shift.getCashBalance().doubleValue(), 2, null) : defaultValue);
                statusView.setText(2131952487);
            } else {
                statusView.setText(2131952485);
                feeView.setText(defaultValue);
                // An open shift has no stored balance, so it is fetched; until it answers, the
                // label shows the placeholder and fallbackAmount keeps its old value.
                VolleyApiClient.fetchShiftCash("FrgDetailShift", shift.getId(),
                        new VolleyApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                JSONObject jsonResponse = (JSONObject) response;
                                // A missing "status" counts as failure; the "error" text, or an
                                // empty string, is then shown.
                                if (jsonResponse != null && jsonResponse.optBoolean("status", false)) {
                                    OrderItem orderItem = OrderItem.fromJson(jsonResponse.optJSONObject("data"));
                                    // Unparseable data leaves the placeholder and shows no error.
                                    if (orderItem != null) {
                                        fallbackAmount = orderItem.getMoney();
                                        try {
                                            if (feeView != null) {
                                                feeView.setText(NumberUtils.formatNumber(fallbackAmount, 2, null));
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    return;
                                }
                                String errorMessage = jsonResponse != null ? jsonResponse.optString("error", "") : "";
                                ErrorReporter.showError(errorMessage);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport errors are both logged and shown, and fallbackAmount
                                // is left as it was.
                                Logger2.logError(error);
                                ErrorReporter.showError(ErrorReporter.getDetails(error));
                            }
                        });
            }
        }
    }
}
