/*
 * Shows a dialog screen where the user picks a cloud or local connection mode and connects or
 * disconnects through NewCasKgViewModel. The four views are fetched from the layout only on first
 * use, so onCreate must call setContentView before any getter runs. Each radio-button and button
 * listener forwards its event to the view model, and does nothing while viewModel is still null.
 * The view model's connection-state LiveData flows back into the radio buttons, and a failed
 * connection shows a long toast.
 */
package com.mellelor.pos.newcaskg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import analytics.Analytics;

import app.resources.BaseDialogActivity;

import com.mellelor.pos.R;

import fiscal.newcas.NewCasKgViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Toolbar navigation closes the screen with RESULT_CANCELED; no other path in this class sets a
 * result.
 */
public final class ActKktConnectionNewCasKg extends BaseDialogActivity {

    public static final Companion Companion = new Companion(null);

    /**
     * Holds the connect button loader; Lazy caches the first lookup, so each view is searched for
     * at most once.
     */
    private final Lazy connect;

    private final Lazy disconnect;

    private final Lazy rbCloud;

    private final Lazy rbLocal;

    /**
     * Null until onCreate obtains it, which is why every listener checks it before use.
     */
    private NewCasKgViewModel viewModel;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Building the loaders here is cheap because none of them runs until its getter is first
     * called, which happens after setContentView in onCreate.
     */
    public ActKktConnectionNewCasKg() {
        // Views are looked up lazily on first access
        final class ConnectButtonLoader extends Lambda<Button> implements Function0<Button> {
            ConnectButtonLoader() {
                super(0);
            }

            @Override
            public final Button invoke() {
                return (Button) ActKktConnectionNewCasKg.this.findViewById(2131362055);
            }
        }
        this.connect = LazyKt.lazy(new ConnectButtonLoader());
        final class DisconnectButtonLoader extends Lambda<Button> implements Function0<Button> {
            DisconnectButtonLoader() {
                super(0);
            }

            @Override
            public final Button invoke() {
                return (Button) ActKktConnectionNewCasKg.this.findViewById(2131362058);
            }
        }
        this.disconnect = LazyKt.lazy(new DisconnectButtonLoader());
        final class CloudRadioLoader extends Lambda<RadioButton> implements Function0<RadioButton> {
            CloudRadioLoader() {
                super(0);
            }

            @Override
            public final RadioButton invoke() {
                return (RadioButton) ActKktConnectionNewCasKg.this.findViewById(2131363107);
            }
        }
        this.rbCloud = LazyKt.lazy(new CloudRadioLoader());
        final class LocalRadioLoader extends Lambda<RadioButton> implements Function0<RadioButton> {
            LocalRadioLoader() {
                super(0);
            }

            @Override
            public final RadioButton invoke() {
                return (RadioButton) ActKktConnectionNewCasKg.this.findViewById(2131363108);
            }
        }
        this.rbLocal = LazyKt.lazy(new LocalRadioLoader());
    }

    /**
     * Unwraps the lazy value and throws if findViewById returned null, for example when the layout
     * lacks this id; the three getters below follow the same rule.
     */
    private final Button getConnect() {
        Object value = this.connect.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-connect>(...)");
        return (Button) value;
    }

    private final Button getDisconnect() {
        Object value = this.disconnect.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-disconnect>(...)");
        return (Button) value;
    }

    private final RadioButton getRbCloud() {
        Object value = this.rbCloud.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-rbCloud>(...)");
        return (RadioButton) value;
    }

    private final RadioButton getRbLocal() {
        Object value = this.rbLocal.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-rbLocal>(...)");
        return (RadioButton) value;
    }

    /**
     * Called when the cloud radio button is checked or unchecked, either by the user or by
     * setChecked in onStateChanged, and passes the new flag to the view model.
     */
    private static final void onCloudCheckedChanged(ActKktConnectionNewCasKg activity, CompoundButton compoundButton, boolean z) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        NewCasKgViewModel newCasKgViewModel = activity.viewModel;
        if (newCasKgViewModel != null) {
            newCasKgViewModel.setCloudSelected(z);
        }
    }

    private static final void onLocalCheckedChanged(ActKktConnectionNewCasKg activity, CompoundButton compoundButton, boolean z) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        NewCasKgViewModel newCasKgViewModel = activity.viewModel;
        if (newCasKgViewModel != null) {
            newCasKgViewModel.setLocalSelected(z);
        }
    }

    /**
     * Hands the activity itself to the view model, so connect can use it as a context.
     */
    private static final void onConnectClick(ActKktConnectionNewCasKg activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        NewCasKgViewModel newCasKgViewModel = activity.viewModel;
        if (newCasKgViewModel != null) {
            newCasKgViewModel.connect(activity);
        }
    }

    private static final void onDisconnectClick(ActKktConnectionNewCasKg activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        NewCasKgViewModel newCasKgViewModel = activity.viewModel;
        if (newCasKgViewModel != null) {
            newCasKgViewModel.disconnect(activity);
        }
    }

    /**
     * Mirrors the view model's state onto the radio buttons; setChecked fires the listeners above
     * only when the checked state actually changes, so the same flags can also be sent back to
     * setCloudSelected and setLocalSelected.
     */
    private static final void onStateChanged(ActKktConnectionNewCasKg activity, NewCasKgViewModel.ConnectionState state) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.getRbCloud().setChecked(state.isCloud());
        activity.getRbLocal().setChecked(state.isLocal());
        // The toast appears on every state delivery that is not connected, including the value
        // re-delivered to a new observer after rotation.
        if (!state.isConnected()) {
            Toast.makeText(activity, activity.getString(R.string.fis_client_connect_to_server_fail), Toast.LENGTH_LONG).show();
        }
    }

    private static final void onNavigationClick(ActKktConnectionNewCasKg activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    /**
     * Order matters: the layout must be set before the getters run their lazy loaders, and
     * listeners are attached before the state is observed so user input is not lost.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_kkt_connection_newcaskg);
        // The provider is scoped to this activity, so the same view model instance survives
        // configuration changes.
        this.viewModel = (NewCasKgViewModel) new ViewModelProvider(this).get(NewCasKgViewModel.class);
        ((Toolbar) findViewById(R.id.tlbMain)).setNavigationOnClickListener(view -> onNavigationClick(this, view));
        getRbCloud().setOnCheckedChangeListener((button, isChecked) -> onCloudCheckedChanged(this, button, isChecked));
        getRbLocal().setOnCheckedChangeListener((button, isChecked) -> onLocalCheckedChanged(this, button, isChecked));
        getConnect().setOnClickListener(view -> onConnectClick(this, view));
        getDisconnect().setOnClickListener(view -> onDisconnectClick(this, view));
        NewCasKgViewModel newCasKgViewModel = this.viewModel;
        if (newCasKgViewModel != null) {
            LiveData<NewCasKgViewModel.ConnectionState> state = newCasKgViewModel.getState();
            if (state != null) {
                // Observing with the activity as lifecycle owner delivers updates only while it is
                // started and removes the observer when it is destroyed.
                state.observe(this, value -> onStateChanged(this, value));
            }
        }
        // Records one analytics event per onCreate, so it is logged again after each recreation.
        Analytics.logEvent("PAPP_NewCasOpenConnectPage");
    }
}
