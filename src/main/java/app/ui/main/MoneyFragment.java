/*
 * Provides the cash-operation screen: three cards start ActMoney with a new Payment of type
 * CREDIT, DEBIT or MOVE. A fourth view checks the network before opening a shift dialog through
 * the host's dialog handler. The action bar title shows the money title with the stored store name
 * on every start and resume. The public showBalance and onOperationFinished methods open report
 * and info dialogs, and requests tagged FrgMoney are cancelled when the fragment stops.
 */
package app.ui.main;

import app.model.Account;
import app.model.OrderItem;
import app.model.Payment;
import types.EntryType;
import types.TypeCode;
import analytics.Analytics;
import w0.CacheManager;
import w0.NumberUtils;
import k0.Logger2;
import init.AppInitializer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mellelor.pos.ActMoney;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

public class MoneyFragment extends BaseFragment implements View.OnClickListener {

    public static MoneyFragment newInstance(Bundle args) {
        MoneyFragment f = new MoneyFragment();
        if (args != null) f.setArguments(args);
        return f;
    }

    private void updateTitle() {
        // The cast requires an AppCompatActivity host; any other activity type throws
        // ClassCastException here.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar appBar = activity.getSupportActionBar();
            if (appBar != null) {
                final SharedPreferences prefs = LibApp.getPreferences();
                final Resources res = LibApp.getAppResources();
                // The resource default is used when preferences are unavailable or hold no
                // pref_store_name.
                String storeName = res.getString(R.string.def_store_name);
                if(prefs != null) {
                    storeName = prefs.getString("pref_store_name", res.getString(R.string.def_store_name));

                }
                // For a stored name Main the title becomes the money title followed by (Main) in
                // parentheses; an empty name adds nothing.
                if (!TextUtils.isEmpty(storeName)) storeName = " ("+storeName+")";
                appBar.setTitle(res.getString(R.string.main_title_money)+storeName);
            }
        }
    }

    public void ensureShiftOpen() {
        // When offline, an error dialog with title and message arguments is shown instead of the
        // shift dialog, which gets an empty Bundle.
        if(!LibHelper.isNetworkAvailable()) {
            final Resources res = LibApp.getAppResources();
            Bundle args = new Bundle();
            args.putString("arg_dialog_title", res.getString(R.string.network_problem_message_title));
            args.putString("arg_dialog_msg", res.getString(R.string.network_problem_message_body));
            this.showDialog(R.id.dialog_fe_error, args);
        } else {
            Bundle args = new Bundle();
            this.showDialog(R.id.dialog_fe_shift, args);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to 0 and reaches the default branch's warning.
        final int id = (v != null) ? v.getId() : 0;
        switch (id) {
            case R.id.default_in_account:
                ensureShiftOpen();
                break;
            case R.id.card_credit:
            {
                // The three cards differ only in the EntryType of the new Payment passed to
                // ActMoney under arg_object.
                final Intent intent = new Intent(getActivity(), ActMoney.class);
                Payment payment = new Payment(new TypeCode(EntryType.CREDIT));
                intent.putExtra("arg_object", payment);
                startActivity(intent);
                break;
            }
            case R.id.card_debit:
            {
                final Intent intent = new Intent(getActivity(), ActMoney.class);
                Payment payment = new Payment(new TypeCode(EntryType.DEBIT));
                intent.putExtra("arg_object", payment);
                startActivity(intent);
                break;
            }
            case R.id.card_move:
            {
                final Intent intent = new Intent(getActivity(), ActMoney.class);
                Payment payment = new Payment(new TypeCode(EntryType.MOVE));
                intent.putExtra("arg_object", payment);
                startActivity(intent);
                break;
            }
            default:
                Logger2.warn("default: " + id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up caches and AppInitializer the same way ClientSearchFragment does, including the
        // ic_products default image.
        super.onCreate(savedInstanceState);
        //
        CacheManager.init(LibApp.getContext(), LibHelper.getClient());
        AppInitializer.initialize();
        final Resources res = getResources();
        Bitmap imgDefaultIcon = BitmapFactory.decodeResource(res, R.drawable.ic_products);
        AppInitializer.setDefaultImage(imgDefaultIcon);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fr_money, parent, false);
        // All four views share this fragment as their click listener, and onClick tells them apart
        // by view id.
        rootView.findViewById(R.id.card_move).setOnClickListener(this);
        rootView.findViewById(R.id.card_credit).setOnClickListener(this);
        rootView.findViewById(R.id.card_debit).setOnClickListener(this);
        rootView.findViewById(R.id.default_in_account).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is refreshed on both start and resume, so a store name changed elsewhere shows
        // once the fragment resumes.
        updateTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateTitle();
        AppInitializer.refresh();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Cancels only requests queued under the FrgMoney tag.
        VolleyApiClient.cancelRequests("FrgMoney");
    }


    /** The sync asked for before a cash operation has finished: the account is loaded again. */
    public void onOperationFinished() {
        // Opens the info dialog with no arguments.
        this.showDialog(R.id.dialog_action_info, new Bundle());
    }

    public void showBalance(Account account, OrderItem register) {
        // A null register only shows the no-register toast and returns before tracking. A toast
        // failure is printed, not thrown.
        if (register == null) {
            try {
                LibHelper.showToast(getContext(), R.string.msg_error_no_register, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The register's money value is sent to analytics and also formatted with
        // NumberUtils.formatAmount into the balance message.
        final double sum = register.getMoney();
        Analytics.logEvent("money_check", "money_sum", sum);
        final Resources res = LibApp.getAppResources();
        final  String message = String.format(res.getString(R.string.msg_money_balance_amount), NumberUtils.formatAmount(sum));

        // Title and message are followed by the account and register as Serializable arguments, so
        // the report dialog receives both objects.
        Bundle args = new Bundle();
        args.putString("arg_dialog_title", register.getName());
        args.putString("arg_dialog_msg", message);
        //
        args.putSerializable("arg_account", account);
        args.putSerializable("arg_register", register);
        //
        this.showDialog(R.id.dialog_fe_report, args);
    }

}
