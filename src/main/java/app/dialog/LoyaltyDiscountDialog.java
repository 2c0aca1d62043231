/*
 * Shows a loyalty customer's points and discount or cashback terms, lets the cashier choose how
 * many points to redeem, and writes the result into a Document. onCreate reads the server's
 * company and customer JSON, the code and the document from arguments or saved state. Any error
 * reported there closes the dialog via showError. Otherwise it derives the rate, the points cap
 * and the payable amount, and resolves or creates a Client, registering a new one with the server
 * asynchronously. onCreateDialog builds the view from those fields, so onCreate must have
 * completed successfully first. onConfirm stores subtotal, discount and amount to pay on the
 * document and sends it back.
 */
package app.dialog;

import com.mellelor.pos.R;
import app.model.Client;
import app.model.Document;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import k0.Logger2;
import analytics.Analytics;
import w0.CacheManager;
import w0.NumberUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyDiscountDialog extends DialogFragmentBase {

    // Arguments
    private String companyData;
    /**
     * The raw JSON strings are what onSaveInstanceState keeps. The parsed objects and every
     * derived number are rebuilt from them in onCreate.
     */
    private String customerData;
    private org.json.JSONObject customerObject;
    private org.json.JSONObject companyObject;
    /**
     * Holds the company's baseDiscountPolicy. "APPLY_DISCOUNT" and "CHARGE_SCORES" switch both the
     * calculations and the visible sections; any other value hides the points section.
     */
    private String discountPolicy;
    /**
     * When true, code is a phone number and goes to the document's loyalty phone and the new
     * client's phone list; otherwise it is stored as the UDS code.
     */
    private boolean customerIsPhone;
    private String code;
    private String lastName;
    private String displayName;
    private double points ;
    private double maxPoints;
    private double maxScoresDiscount;
    /**
     * Despite the name, this holds participant.cashbackRate whenever the policy is not
     * APPLY_DISCOUNT.
     */
    private double discountRate;
    private double discountAmount ;
    private Document document;
    private Client customer;
    /**
     * min(maxPoints, points), floored at 0 and rounded to 2 places. It is the upper bound for both
     * the input watcher and readDiscount.
     */
    private double maxRedeemable = 0d;
    private double subtotal ;
    private double amountPaid ;
    private double remaining ;
    private double payable;

    private TextView nameView;
    private TextView pointsView;
    private TextView maxDiscountView;
    private TextView discountRateView;
    private TextView cashbackView;
    private com.google.android.material.textfield.TextInputEditText discountInput;
    private TextView payableView;

    /**
     * Clamps the typed points to the range 0..maxRedeemable, parsing with 0 as the fallback. With
     * a cap of 120, input "500" gives 120, "-5" gives 0 and an empty field gives 0.
     */
    private double readDiscount()
    {
        Editable s = discountInput.getText();
        double result = NumberUtils.parseDouble(s != null ? s.toString().trim() : null, 0d);
        result = Math.max(Math.min(result, maxRedeemable), 0d);
        return NumberUtils.round(result, 2);
    }

    /**
     * Points reduce the already-discounted payable amount. Example: payable 950 minus a discount
     * of 120 gives 830.
     */
    private double calcAmountToPay()
    {
        return NumberUtils.round(payable - readDiscount(), 2);
    }

    /**
     * Positive-button handler. It recomputes everything from the current input rather than from
     * cached values, so the stored discount matches what the payable line showed.
     */
    private void onConfirm(DialogInterface dialog, int which)
    {
        final double amountToPay = calcAmountToPay() ;

        document.setLoyaltySubtotal(NumberUtils.round(subtotal, 2));
        document.setLoyaltyDiscount(readDiscount());
        document.setLoyaltyAmountToPay(amountToPay);
        // Phone and UDS code are mutually exclusive on the document: one is set from code and the
        // other is cleared.
        if (customerIsPhone) {
            document.setLoyaltyPhone(code);
            document.setUdsCode(null);
        } else {
            document.setLoyaltyPhone(null);
            document.setUdsCode(code);
        }
        // Can go negative. With 200 already paid and 830 to pay, the remaining payment is set to
        // -630.
        document.setRemainingPayment(amountPaid - amountToPay);
        document.updatePayments(); // Update payments reference

        // Reuses the argument bundle, so the handler gets the original arguments plus the updated
        // document under arg_doc.
        Bundle data = getArguments();
        if (data == null) data = new Bundle();
        data.putSerializable("arg_doc", document);

        dismiss();
        sendDialogAction(2131362207, data);
    }

    public static LoyaltyDiscountDialog newInstance(Bundle args)
    {
        LoyaltyDiscountDialog result = new LoyaltyDiscountDialog();

        if (args != null)
            result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Blocks back and outside-touch dismissal. The dialog ends only through its buttons or
        // through showError.
        setCancelable(false);

        String defaultErrorMessage = LibApp.getAppResources().getString(R.string.err_dlg_title);

        // Saved state wins over arguments. Both use the same keys because onSaveInstanceState
        // writes the values under the argument names.
        Bundle data = savedInstanceState != null
                ? savedInstanceState
                : getArguments();

        if (data != null) {
            companyData = data.getString("arg_uds_company", "");
            customerData = data.getString("arg_uds_customer", "");
            code = data.getString("arg_uds_code", "");
            customerIsPhone = data.getBoolean("arg_uds_customer_is_phone", false);
            document = (Document) data.getSerializable("arg_doc");
        }

        // Missing company data, customer data or document ends the dialog at once. When the
        // company string parses, its "message" is appended to the default error title. A parse
        // failure is ignored and only the plain title is used.
        if (TextUtils.isEmpty(companyData) || TextUtils.isEmpty(customerData) || document == null) {
            try {
                if (!TextUtils.isEmpty(companyData)) {
                    defaultErrorMessage += " : " + new org.json.JSONObject(companyData).optString("message");
                }
            } catch (JSONException e) {

            }
            showError("", defaultErrorMessage);
            return;
        }

        // Parse server response
        try {
            // Unparseable JSON or a non-empty errorCode in either object ends the dialog through
            // showError and skips every calculation below. The company's errorCode is checked
            // before the customer's.
            companyObject = new JSONObject(companyData);
            customerObject = new JSONObject(customerData);
            // Check for errors
            String errorCode = companyObject.optString("errorCode", "");
            if (!TextUtils.isEmpty(errorCode)) {

                showError(errorCode, companyObject.optString("message", defaultErrorMessage));
                return;
            }
            errorCode = customerObject.optString("errorCode", "");
            if (!TextUtils.isEmpty(errorCode)) {
                showError(errorCode, customerObject.optString("message", defaultErrorMessage));
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError("", defaultErrorMessage);
            return;
        }
        // Data that is used more than once, extract for easier access later
        discountPolicy = companyObject.optString("baseDiscountPolicy", "");
        try {
            // A JSON null displayName falls back to the default name built from the integration
            // name. A missing user object leaves both name fields empty.
            displayName = customerObject.getJSONObject("user").isNull("displayName")?
                    getString(R.string.default_customer_name_format, LibHelper.getIntegrationName())
                    :customerObject.getJSONObject("user").optString("displayName", "");
        } catch (Exception e) {
            e.printStackTrace();
            displayName = "";
            lastName = "";
        }
        try {
            points = customerObject.getJSONObject("user").getJSONObject("participant").optDouble("points", 0.0);
        } catch (Exception e) {
            e.printStackTrace();
            points = 0.0;
        }

        try {
            // The rate field depends on the policy: discountRate for APPLY_DISCOUNT, cashbackRate
            // for anything else. A missing user or participant gives 0.
            if("APPLY_DISCOUNT".equals(discountPolicy))
            {
                discountRate = customerObject.getJSONObject("user").getJSONObject("participant").optDouble("discountRate", 0.0);
            }
            else
            {
                discountRate = customerObject.getJSONObject("user").getJSONObject("participant").optDouble("cashbackRate", 0.0);

            }

        } catch (Exception e) {
            e.printStackTrace();
            discountRate = 0.0;
        }

        try {
            // A missing purchase object makes the cap 0, and then maxRedeemable is 0 and no points
            // can be redeemed.
            maxPoints = customerObject.getJSONObject("purchase").optDouble("maxPoints", 0.0);
        } catch (Exception e) {
            e.printStackTrace();
            maxPoints = 0.0;
        }
        try {
            maxScoresDiscount = companyObject.getJSONObject("loyaltyProgramSettings").optDouble("maxScoresDiscount", 0.0);
        } catch (Exception e) {
            e.printStackTrace();
            maxScoresDiscount = 0.0;
        }
        // --------------------------------------------
        // Определение проданного клиента
        // --------------------------------------------
        if (customerObject != null)
        {
            // resolveCustomer returns null when the participant has no id. In that case the
            // document keeps whatever target or source it had.
            customer = resolveCustomer();
        }
        // Apply this client to document
        if (customer != null) {
            // A sale gets the customer as target and a sale return gets it as source; any other
            // document type is left unchanged.
            switch (document.getParams().getType()) {

                case SALE:
                    document.setTarget(customer);
                    break;
                case RETURN_SALE:
                    document.setSource(customer);
                    break;
            }
        }

        // --------------------------------------
        // Расчет начисляемой величины
        // --------------------------------------
        subtotal = NumberUtils.round(document.getSubtotal(), 2);
        amountPaid = NumberUtils.round(document.getPaidAmount(), 2);
        // Example: subtotal 1000 and 200 already paid give remaining 800.
        remaining = NumberUtils.round(subtotal - amountPaid, 2);
        payable = subtotal;
        // Only APPLY_DISCOUNT lowers payable. At rate 5 on 1000 the discount is 50 and payable is
        // 950. The result is clamped at 0, so a rate above 100 gives 0, not a negative amount.
        // Under other policies payable equals the subtotal.
        if ("APPLY_DISCOUNT".equals(discountPolicy)) {
            discountAmount = subtotal * discountRate / 100;
            payable = Math.max(subtotal - discountAmount, 0d);
        }

        // Calculate how much user can pay with bonus points
        maxRedeemable = Math.min(maxPoints, points);
        // Example: 120 points against a purchase cap of 300 gives 120. A negative points balance
        // gives 0.
        maxRedeemable = NumberUtils.round(Math.max(maxRedeemable, 0d), 2);
    }


    /**
     * Stores the view references used later by readDiscount and refreshPayable, so those methods
     * work only after this method has run.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getContext();
        if (context == null) throw new NullPointerException("ctx == null");

        final Resources resources = LibApp.getAppResources();
        final View content = View.inflate(context, R.layout.dlg_udscode_payment, null);
        nameView = content.findViewById(R.id.name);
        pointsView = content.findViewById(R.id.points);
        maxDiscountView = content.findViewById(R.id.payment_with_point);
        discountRateView = content.findViewById(R.id.cashback);
        cashbackView = content.findViewById(R.id.btnPaymentWithBonus);
        payableView = content.findViewById(R.id.payableView);
        discountInput = content.findViewById(R.id.input_discount);
        // Keeps the input within the redeemable cap and two decimals, and updates the payable line
        // after every edit.
        discountInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                String x = s.toString().trim();
                double val = NumberUtils.parseDouble(x, 0d);
                String y = NumberUtils.formatNumber(val, 2, false);
                // Calling setText here fires this listener again, so the rewritten text must come
                // out at or below the cap with at most two decimals for the cycle to end. The
                // substring starts at the dot, so a length above 3 means more than two decimals:
                // "12.345" is rewritten to two places. An emptied field is rewritten to the
                // formatted 0.
                if (val > maxRedeemable) {
                    discountInput.setText(NumberUtils.formatNumber(maxRedeemable, 2, false));
                    discountInput.selectAll();
                } else if (x.isEmpty() || x.contains(".") && x.substring(x.indexOf(".")).length() > 3) {
                    discountInput.setText(y);
                    discountInput.selectAll();
                }
                refreshPayable();
            }


        });

        final View vipIcon = content.findViewById(R.id.icon_vip);
        // ------ Чек VIP клиента
        boolean isVip = false;
        try {
            // optJSONObject returns null for a missing level, and the next call then throws
            // NullPointerException. That exception is caught, so any gap in
            // user.participant.membershipTier means the customer is not treated as VIP.
            isVip = customerObject
                    .optJSONObject("user")
                    .optJSONObject("participant")
                    .optJSONObject("membershipTier")
                    .optString("uid")
                    .equals("vip");
        } catch (Exception e ) {
            e.printStackTrace();
        }
        // ------ Определение и отображение иконки VIP клиента
        vipIcon.setVisibility(isVip ? View.VISIBLE : View.GONE);
        // ---------------------------------------------------
        final View pointSection = content.findViewById(R.id.point_section);
        // The field is prefilled with the full redeemable amount, so confirming without edits
        // redeems the maximum. This also fires the watcher set up above.
        discountInput.setText(NumberUtils.formatNumber(maxRedeemable, 2, false));
        maxDiscountView.setText(getString(R.string.loyalty_dialog_max_discount_amount, NumberUtils.formatNumber(maxRedeemable, 2,null)));

        Log.v("SOSSS", "companyBaseDiscountPolicy >> "+ discountPolicy);
        // -------- Получение имени клиента
        nameView.setText(buildCustomerName());

        // Set bonus points
        pointsView.setText(resources.getString(R.string.loyalty_dialog_bonus_points, NumberUtils.formatNumber(points, 2,null)));
        // ------- СКИДКА или НАЧИСЛЕНИЕ зависит от того, что за политика на стороне сервер была заранее, это мы получили в начале,

        if ("APPLY_DISCOUNT".equals(discountPolicy)) {
            Log.v("SOSSS", "companyBaseDiscountPolicy 1 ");

            // Discount policy: the points section and the discount rate are shown, the cashback
            // line is hidden, and the prefilled amount is selected for quick overwrite.
            pointSection.setVisibility(View.VISIBLE);
            cashbackView.setVisibility(View.GONE);
            discountRateView.setText(resources.getString(R.string.loyalty_discount_rate, NumberUtils.formatNumber(discountRate,0,"%")));
            discountInput.selectAll();
        }
        else if("CHARGE_SCORES".equals(discountPolicy))
        {
            Log.v("SOSSS", "companyBaseDiscountPolicy 2 ");

            // Cashback policy: the points section and the cashback rate are shown and the discount
            // rate line is hidden.
            pointSection.setVisibility(View.VISIBLE);
            discountRateView.setVisibility(View.GONE);
            cashbackView.setText(resources.getString(R.string.loyalty_dialog_cashback, NumberUtils.formatNumber(discountRate,0,"%")));
            discountInput.selectAll();
        }
        else
        {
            Log.v("SOSSS", "companyBaseDiscountPolicy 3 ");

            // Any other policy hides the points section. The input is still prefilled with
            // maxRedeemable, so readDiscount can still subtract it from payable.
            pointSection.setVisibility(View.GONE);
            discountRateView.setVisibility(View.GONE);
            cashbackView.setText(resources.getString(R.string.loyalty_dialog_cashback, NumberUtils.formatNumber(discountRate, 0,"%")));
        }

        refreshPayable();

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setCancelable(false);
        b.setView(content);
        // With no listener, the AlertDialog button only closes the dialog and no action is sent to
        // the handler.
        b.setNegativeButton(R.string.loyalty_dialog_deny, null);
        // The positive button closes the dialog by default, and onConfirm sends the updated
        // document.
        b.setPositiveButton(R.string.loyalty_dialog_allow, this::onConfirm);
        return b.create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the raw inputs before calling super. onCreate then recomputes every derived value
        // from them, including a fresh resolveCustomer lookup.
        outState.putString("arg_uds_company", companyData);
        outState.putString("arg_uds_customer", customerData);
        outState.putString("arg_uds_code", code);
        outState.putBoolean("arg_uds_customer_is_phone", customerIsPhone);
        outState.putSerializable("arg_doc", document);

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the error into the argument bundle under the dialog title and message keys, plus
     * arg_error_code, which is empty for local failures.
     */
    private void showError(String errorCode, String message)
    {
        Bundle data = getArguments();
        if (data == null) data = new Bundle();

        data.putString("arg_dialog_title", LibApp.getAppResources().getString(R.string.err_dlg_title));
        data.putString("arg_dialog_msg", message);
        data.putString("arg_error_code", errorCode) ;

        // Can be called during onCreate. The state-loss variant avoids the IllegalStateException a
        // plain dismiss raises once the fragment state has been saved.
        dismissAllowingStateLoss();
        sendDialogAction(2131362204, data);
    }

    /**
     * Depends on payableView and discountInput, so it must not run before onCreateDialog has bound
     * them.
     */
    private void refreshPayable()
    {
        payableView.setText(getString(R.string.loyalty_dialog_payable, NumberUtils.formatPrice(calcAmountToPay())));
    }

    private String buildCustomerName()
    {
        String name = "";
        // lastName is joined after displayName with a space. When both are empty, the default name
        // built from the integration name is used.
        if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(lastName))
            name = displayName + ' ' + lastName;
        else if (!TextUtils.isEmpty(displayName))
            name = displayName;
        else if (!TextUtils.isEmpty(lastName))
            name = lastName;
        else
            name = getString(R.string.default_customer_name_format, LibHelper.getIntegrationName());

        return name;
    }

    /**
     * Returns null when user.participant.id is missing or empty, with no cache lookup in that
     * case.
     */
    private Client resolveCustomer()
    {
        Client customer = null;
        final JSONObject udsCustomer = customerObject.optJSONObject("user");
        String participantId = "";
        try {
            participantId = customerObject.getJSONObject("user").getJSONObject("participant").optString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(participantId)) {
            // A client already cached under this external id is returned as it is, and its id
            // becomes the app client id. Otherwise a local client is created and registration with
            // the server starts.
            customer = CacheManager.findClientByExternalId(participantId);
            if (customer == null && udsCustomer != null) {
                String gender = udsCustomer.optString("gender");
                String phone = udsCustomer.isNull("phone")?"":udsCustomer.optString("phone");
                String birthDate = udsCustomer.optString("birthDate", "");
                String bdString[] = birthDate.split("-");
                // Temporary id marking a client that the server has not yet assigned an id. The
                // client stays unsynced until the createClient callback succeeds.
                String customerUid = "prefix_temp_id" + UUID.randomUUID().toString() ;
                customer = new Client(customerUid, buildCustomerName());
                customer.setSynced(false);
                customer.setExternalId(participantId);
                if (!TextUtils.isEmpty(gender))
                    customer.setGender(gender.toLowerCase(Locale.US));

                // Expects "year-month-day". Any other number of dash-separated parts leaves the
                // birth date unset.
                if (bdString.length == 3) {
                    Calendar c = Calendar.getInstance();
                    // Calendar months are zero-based, hence the minus 1. For "1990-04-15" this
                    // sets year 1990, month index 3 and day 15 at midnight in the default time
                    // zone.
                    c.set(
                            NumberUtils.parseInt(bdString[0], 0),
                            NumberUtils.parseInt(bdString[1], 1) - 1,
                            NumberUtils.parseInt(bdString[2], 0),

                            0, 0, 0
                    );
                    c.set(Calendar.MILLISECOND, 0);
                    // Stored in seconds since the epoch, not milliseconds.
                    customer.setBirthDate(c.getTimeInMillis() / 1000);
                }

                // The entered code comes first when it is a phone number. The server phone is
                // added only when it is non-empty and differs from the code, so the same number is
                // never listed twice.
                ArrayList<String> phoneList = new ArrayList<String>();
                if (customerIsPhone)
                {
                    phoneList.add(code) ;
                }
                if (!TextUtils.isEmpty(phone) && !TextUtils.equals(code, phone)) {
                    phoneList.add(phone) ;
                }
                // The client is cached before the request is sent, so a later lookup by the same
                // external id finds the unsynced client even if registration fails.
                customer.setPhones(phoneList);
                // Добавление клиента в локальную базу
                CacheManager.addOrUpdateClient(customer);
                // --------------------------------------------------
                // Регистрация клиента давно существующего в системе
                // --------------------------------------------------
                final String participantRef = participantId;
                final String requestUid = UUID.randomUUID().toString();
                final Client newClient = customer ;
                // Asynchronous: resolveCustomer returns the unsynced client right away, and
                // onCreate applies it to the document before any response arrives.
                VolleyApiClient.createClient(
                        "DlgUdsCustomer",
                        newClient.toJson(),
                        requestUid,
                        new VolleyApiClient.ApiCallback() {
                            public void handleResponse(JSONObject json) {
                                if (json != null) {
                                    // The client is updated only when status is true and data._id
                                    // is non-empty. Any other response leaves the temporary client
                                    // in the cache unchanged.
                                    boolean isSynced = json.optBoolean("status", false);

                                    if (isSynced) {
                                        org.json.JSONObject jsonData = json.optJSONObject("data");
                                        if (jsonData != null) {
                                            String objectId = jsonData.optString("_id", "");
                                            if (!TextUtils.isEmpty(objectId)) {
                                                // The server id replaces the temporary one. The old
                                                // cache entry is removed by external id before the
                                                // updated client is re-added; in the reverse order
                                                // the removal would also delete the new entry, which
                                                // shares that external id.
                                                newClient.setId(objectId);
                                                newClient.setSynced(true);
                                                // Apply this client to document
                                                switch (document.getParams().getType()) {

                                                    // Re-applies the now-synced client to the document
                                                    // using the same sale/return rule as onCreate.
                                                    case SALE:
                                                        document.setTarget(newClient);
                                                        break;
                                                    case RETURN_SALE:
                                                        document.setSource(newClient);
                                                        break;
                                                }
                                                // Apply the client to client app settings
                                                LibHelper.setAppClientId(objectId);
                                                // Delete old client contact
                                                CacheManager.removeClientByExternalId(participantRef);
                                                // Save newly created client to cache
                                                CacheManager.addOrUpdateClient(newClient);

                                                // Send analytics data
                                                Analytics.logEvent("papp_client_created", "name", newClient.getName());
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // A failed request is only logged. The unsynced client stays in
                                // the cache and stays on the document.
                                Logger2.logException(volleyError);
                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                handleResponse((JSONObject) response);
                            }
                        }
                );
            } else {
                // Apply the client to client app settings
              LibHelper.setAppClientId(customer.getId());
            }
        }
        return customer ;
    }
}
