/*
 * Publishes the connection screen's state as LiveData built by stateOf from two sources: the
 * register kind, stored by ordinal in preferences, and whether DeviceMode already holds mode 11.
 * Selecting a kind writes the preference and republishes the state with the old connected flag.
 * connect asks NewCasFiscal for a connection check and waits for its callback. Only a successful
 * check changes the device mode.
 */
package fiscal.newcas;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;

/**
 * The NewCas connection screen's state: which kind of register (cloud or local service) is chosen,
 * kept in "kkt_new_cas_register_type" where NewCasFiscal reads it, and whether the register
 * answered. Connecting makes NewCas (mode 11) the selected register and closes the screen with
 * RESULT_OK; disconnecting deselects it and leaves the screen open.
 */
public class NewCasKgViewModel extends ViewModel {

    private static final String PREF_REGISTER_TYPE = "kkt_new_cas_register_type";
    private static final int MODE_NEW_CAS = 11;

    public enum RegisterKind {
        Cloud, Local
    }

    /**
     * An unchanging snapshot; stateOf derives cloud and local from a single kind, so exactly one
     * of them is true.
     */
    public static final class ConnectionState {
        private final boolean cloud;
        private final boolean local;
        private final boolean connected;

        public ConnectionState(boolean cloud, boolean local, boolean connected) {
            this.cloud = cloud;
            this.local = local;
            this.connected = connected;
        }

        public boolean isCloud() {
            return cloud;
        }

        public boolean isLocal() {
            return local;
        }

        public boolean isConnected() {
            return connected;
        }
    }

    /**
     * Built when the view model is created, so reopening the screen while mode 11 is set shows it
     * as connected with the stored kind.
     */
    private final MutableLiveData<ConnectionState> state = new MutableLiveData<>(
            stateOf(registerKind(), DeviceMode.getMode() == MODE_NEW_CAS));

    public LiveData<ConnectionState> getState() {
        return state;
    }

    /**
     * A false argument changes nothing; the kind only switches when the other kind is selected.
     */
    public void setCloudSelected(boolean selected) {
        if (selected) {
            select(RegisterKind.Cloud);
        }
    }

    public void setLocalSelected(boolean selected) {
        if (selected) {
            select(RegisterKind.Local);
        }
    }

    public void connect(Activity activity) {
        // The result arrives in the callback; on failure the device mode stays as it was.
        new NewCasFiscal().checkConnection(success -> {
            if (success) {
                DeviceMode.setMode(MODE_NEW_CAS);
                // The screen's own navigation only cancels, so a connection ends it with OK here.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            // Published on both outcomes, after the activity has been told to finish on success.
            state.setValue(stateOf(registerKind(), success));
        });
    }

    public void disconnect(Activity activity) {
        // Only clears the mode when this register is the selected one, so a different register
        // chosen elsewhere stays selected; the mode is then set to -1.
        if (DeviceMode.getMode() == MODE_NEW_CAS) {
            DeviceMode.setMode(-1);
        }
        state.setValue(stateOf(registerKind(), false));
    }

    private void select(RegisterKind kind) {
        // Choosing the kind already stored writes nothing and posts no new state.
        if (kind != registerKind()) {
            SharedPreferences prefs = LibApp.getPreferences();
            if (prefs != null) {
                // Without preferences the choice is not stored, and it shows only in the published
                // state.
                prefs.edit().putInt(PREF_REGISTER_TYPE, kind.ordinal()).apply();
            }
            ConnectionState current = state.getValue();
            // A state that is still null counts as not connected.
            state.setValue(stateOf(kind, current != null && current.isConnected()));
        }
    }

    private static RegisterKind registerKind() {
        SharedPreferences prefs = LibApp.getPreferences();
        // Cloud is ordinal 0 and Local 1; missing preferences or a missing key give Cloud, while a
        // stored number other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return RegisterKind.values()[prefs != null ? prefs.getInt(PREF_REGISTER_TYPE, RegisterKind.Cloud.ordinal()) : 0];
    }

    private static ConnectionState stateOf(RegisterKind kind, boolean connected) {
        return new ConnectionState(kind == RegisterKind.Cloud, kind == RegisterKind.Local, connected);
    }
}
