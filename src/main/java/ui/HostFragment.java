package ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment that its activity hands an action on to, e.g. R.id.ok once the permissions the
 * fragment asked for were granted (ActStart.onRequestPermissionsResult).
 */
public abstract class HostFragment extends Fragment {

    public abstract void handleAction(int actionId);
}
