/*
 * Lets the user enter a LAN printer's host, port, character set, slot and secure flag. The dialog
 * is filled in from the cached printer and AppSettings. The charset field autocompletes from every
 * charset the runtime offers, through CharsetAdapter, which matches typed text against names and
 * aliases. There are two ways to save. The btnConnect view in the layout validates the input,
 * shows field errors and writes the printer through AppSettings.savePrinter. The positive button
 * instead puts the printer into the fragment arguments, sends a btn_continue action with those
 * arguments and closes the dialog. onCreate must run before onCreateDialog, because that is where
 * the adapter is built.
 */
package app.dialog;

import connection.ConnectionConfig;
import connection.ConnectionType;

import app.R;
import app.model.Printer;

import w0.AppSettings;
import w0.CacheManager;
import w0.NumberUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionDialog extends DialogFragmentBase implements View.OnClickListener {

    /**
     * These wrap the inputs and show the validation errors. Both save paths clear all four before
     * they check anything, so no error from an earlier attempt stays on screen.
     */
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout encodingLayout;
    private TextInputEditText hostInput;
    private TextInputEditText portInput;
    private TextInputEditText slotInput;
    private AppCompatAutoCompleteTextView charsetInput;
    private AppCompatCheckBox secureCheckBox;
    /**
     * Built in onCreate and attached to charsetInput in onCreateDialog. The same instance also
     * resolves item clicks, so the clicked index refers to its filtered list.
     */
    private CharsetAdapter charsetAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        if (ctx == null) {
            throw new NullPointerException("context == null");
        }

        // availableCharsets returns a map sorted by canonical name, so the list and the initial
        // suggestions are in name order.
        final Collection<Charset> charsetCollection = Charset.availableCharsets().values();
        final List<Charset> charsetList = new ArrayList<>(charsetCollection);

        charsetAdapter = new CharsetAdapter(ctx, charsetList);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act = getActivity();
        if (act == null) {
            throw new NullPointerException("activity == null");
        }
        final LayoutInflater inf = act.getLayoutInflater();
        final View layout = inf.inflate(R.layout.dlg_socket, null, false);

        hostLayout = layout.findViewById(R.id.hostParent);
        portLayout = layout.findViewById(R.id.portParent);
        encodingLayout = layout.findViewById(R.id.encodingParent);
        nameLayout = layout.findViewById(R.id.slotNameParent);
        hostInput = layout.findViewById(R.id.etHost);
        portInput = layout.findViewById(R.id.etPort);
        charsetInput = layout.findViewById(R.id.etCharset);
        slotInput = layout.findViewById(R.id.etSlot);
        secureCheckBox = layout.findViewById(R.id.cbSecure);

        // Picking a suggestion writes the charset's canonical name into the field, even if the
        // match came from an alias.
        charsetInput.setOnItemClickListener(
                (adapterView, child, index, id) -> onCharsetSelected(adapterView, child, index, id));
        charsetInput.setAdapter(charsetAdapter);
        layout.findViewById(R.id.btnConnect).setOnClickListener(this);

        // An InetSocketAddress made with createUnresolved, as both save paths do, has a null
        // getAddress(). For such an address only the port is filled in and the host field stays
        // empty.
        final Printer pr = CacheManager.getPrinter();
        if (pr != null) {
            final InetSocketAddress socket = pr.getAddress();
            if (socket != null) {
                final InetAddress inetAddr = socket.getAddress();
                if (inetAddr != null) {
                    hostInput.setText(inetAddr.getHostAddress());
                }
                portInput.setText(String.valueOf(socket.getPort()));
            }
            secureCheckBox.setChecked(pr.isSecure());
        }
        // The stored charset text is put in as-is, so the field reflects AppSettings even when no
        // printer is cached.
        charsetInput.setText(AppSettings.getCharset());

        final int slotNumber = AppSettings.getSlot();
        // Saving parses the slot text with -1 as the default. A negative stored slot therefore
        // leaves this field empty rather than showing -1.
        if (slotNumber >= 0) {
            slotInput.setText(String.valueOf(slotNumber));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.connection);
        builder.setView(layout);
        builder.setNegativeButton(R.string.button_cancel, null);

        // Confirming here runs saveSettings, not the stricter onConnectClicked validation.
        builder.setPositiveButton(R.string.button_connect, (dialogInterface, id) -> onConfirm(dialogInterface, id));

        return builder.create();
    }

    private void onCharsetSelected(AdapterView adapterView, View child, int index, long id) {
        // getItem reads the filtered list, so index is a position in the suggestions currently
        // shown, not in the full charset list.
        final Charset charset = charsetAdapter.getItem(index);
        if (charset != null) {
            charsetInput.setText(charset.name());
        }
    }

    /**
     * saveSettings runs first because it stores the printer in the fragment arguments, and
     * getArguments() is read afterwards to send them with the action.
     */
    private void onConfirm(DialogInterface dialog, int which) {
        saveSettings();
        sendDialogAction(R.id.btn_continue, getArguments());
        dialog.dismiss();
        dismiss();
    }

    /**
     * With null args no arguments are set. saveSettings then creates a fresh Bundle when it needs
     * one.
     */
    public static ConnectionDialog newInstance(Bundle args) {
        ConnectionDialog myDialog = new ConnectionDialog();
        if (args != null) {
            myDialog.setArguments(args);
        }
        return myDialog;
    }

    /**
     * The checks run in this order: host empty, port empty, port range, address creation. The
     * first one that fails marks its field, focuses and selects it, and returns. Slot, charset and
     * printer are written to AppSettings only if every check passes.
     */
    private void onConnectClicked() {
        // reset errors
        hostLayout.setError(null);
        portLayout.setError(null);
        encodingLayout.setError(null);
        nameLayout.setError(null);

        String host = readHost();
        String port = readPort();
        String charset = readCharset();
        String slot = readSlot();
        boolean secure = secureCheckBox.isChecked();

        if (host.isEmpty()) {
            hostLayout.setError(getString(R.string.invalid_input));
            hostInput.requestFocus();
            hostInput.selectAll();
            return;
        }

        if (port.isEmpty()) {
            portLayout.setError(getString(R.string.invalid_input));
            portInput.requestFocus();
            portInput.selectAll();
            return;
        }

        // Example: "9100" passes and "70000" is rejected. The -1 default also lies outside
        // 0..65535, so it shows invalid_port as well.
        int portNum = NumberUtils.parseInt(port, -1);
        if (portNum < 0 || portNum > 65535) {
            portLayout.setError(getString(R.string.invalid_port));
            portInput.requestFocus();
            portInput.selectAll();
            return;
        }

        InetSocketAddress address;
        try {
            // The host is kept unresolved: a name is looked up when the printer is reached, off
            // the main thread, which may not resolve names.
            address = InetSocketAddress.createUnresolved(host, portNum);
        } catch (Exception e) {
            e.printStackTrace();
            hostLayout.setError(getString(R.string.invalid_port));
            hostInput.requestFocus();
            hostInput.selectAll();
            return;
        }

        final Printer printer = new Printer();
        printer.setConnection(new ConnectionConfig(ConnectionType.LAN));
        printer.setAddress(address);
        // A checked secure box gives mode 2; an unchecked one gives mode 0.
        printer.setMode(secure ? 2 : 0);

        // Empty slot text is stored through the same -1 default, which onCreateDialog shows as an
        // empty slot.
        AppSettings.setSlot(NumberUtils.parseInt(slot, -1));
        AppSettings.setCharset(charset);
        // Slot and charset are already saved when this call runs. A failure only marks the charset
        // field; the other settings stay written.
        try {
            AppSettings.savePrinter(printer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodingLayout.setError(getString(R.string.invalid_port));
            charsetInput.requestFocus();
            charsetInput.selectAll();

        }
    }

    /**
     * Unlike onConnectClicked, an empty host or port is not an error here: no printer is built,
     * and the slot and charset are still saved. A port out of range or an address that cannot be
     * created sets an error and returns before anything is saved.
     */
    private void saveSettings() {
        // reset errors
        hostLayout.setError(null);
        portLayout.setError(null);
        encodingLayout.setError(null);
        nameLayout.setError(null);

        String host = readHost();
        String port = readPort();
        String charset = readCharset();
        String slot = readSlot();
        boolean secure = secureCheckBox.isChecked();

        if (!host.isEmpty() && !port.isEmpty()) {

            int portNum = NumberUtils.parseInt(port, -1);
            if (portNum < 0 || portNum > 65535) {
                portLayout.setError(getString(R.string.invalid_port));
                portInput.requestFocus();
                portInput.selectAll();
                return;
            }

            InetSocketAddress address;
            try {
                address = InetSocketAddress.createUnresolved(host, portNum);
            } catch (Exception e) {
                e.printStackTrace();
                hostLayout.setError(getString(R.string.invalid_port));
                hostInput.requestFocus();
                hostInput.selectAll();
                return;
            }

            final Printer printer = new Printer();
            printer.setConnection(new ConnectionConfig(ConnectionType.LAN));
            printer.setAddress(address);
            printer.setMode(secure ? 2 : 0);
            // The existing arguments are reused so any keys passed to newInstance travel on with
            // the printer in the action onConfirm sends.
            Bundle bundle = this.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }

            bundle.putSerializable("arg_dialog_args", printer);
            this.setArguments(bundle);
        }

        AppSettings.setSlot(NumberUtils.parseInt(slot, -1));
        AppSettings.setCharset(charset);

    }

    /**
     * Each reader returns trimmed text, or an empty string when the field has no Editable, so
     * callers can test isEmpty without a null check.
     */
    private String readCharset() {
        final Editable edCharset = charsetInput.getText();
        return edCharset != null ? edCharset.toString().trim() : "";
    }

    private String readHost() {
        final Editable edHost = hostInput.getText();
        return edHost != null ? edHost.toString().trim() : "";
    }

    private String readPort() {
        final Editable edPort = portInput.getText();
        return edPort != null ? edPort.toString().trim() : "";
    }

    private String readSlot() {
        final Editable edSlot = slotInput.getText();
        return edSlot != null ? edSlot.toString().trim() : "";
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id 0, which matches no case and does nothing.
        final int id = v != null ? v.getId() : 0;
        switch (id) {
            case R.id.btnConnect:
                onConnectClicked();
                break;

        }
    }

    /**
     * Keeps the full charset list and a separate filtered list. getItem and getCount read only the
     * filtered one, and the filter rebuilds it in place. aliasMap is built once so that filtering
     * and row binding do not rejoin aliases each time.
     */
    private static class CharsetAdapter extends ArrayAdapter<Charset> {

        private final List<Charset> allCharsets;

        private final List<Charset> filteredCharsets;

        private Map<Charset, String> aliasMap;

        CharsetAdapter(Context ctx, List<Charset> charsetList) {
            super(ctx, R.layout.list_subtitle_item, R.id.line1, charsetList);
            allCharsets = new ArrayList<>(charsetList);
            filteredCharsets = new ArrayList<>(charsetList);
            aliasMap = buildAliasMap(charsetList);
        }

        /**
         * Joins each charset's aliases with ", ". For example, aliases "a" and "b" give "a, b",
         * and no aliases give "", which hides the second row line.
         */
        private Map<Charset, String> buildAliasMap(List<Charset> allCharsets) {
            final Map<Charset, String> aliasMap = new HashMap<>();

            if (allCharsets != null && !allCharsets.isEmpty()) {

                for (Charset ch : allCharsets) {
                    boolean first = true;
                    StringBuilder sb = new StringBuilder();
                    for (String a : ch.aliases()) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(a);
                    }
                    aliasMap.put(ch, sb.toString());
                }
            }

            return aliasMap;
        }

        @Nullable
        @Override
        public Charset getItem(int position) {
            return filteredCharsets.get(position);
        }

        @Override
        @NonNull
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (TextUtils.isEmpty(constraint)) {
                        filterResults.values = allCharsets;
                        filterResults.count = allCharsets.size();
                    } else {
                        final String query = String.valueOf(constraint);
                        List<Charset> cres = new ArrayList<>();
                        String aliases;
                        for (Charset ch : allCharsets) {
                            aliases = aliasMap.get(ch);
                            if (ch.name().contains(query) || (aliases != null && aliases.contains(query))) {
                                cres.add(ch);
                            }
                        }
                        filterResults.values = cres;
                        filterResults.count = cres.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    // The filtered list is cleared and refilled rather than replaced, because
                    // getItem and getCount read this same list object. Copying out of allCharsets
                    // also leaves the full list untouched when the results refer to it.
                    filteredCharsets.clear();

                    // When there are no results object, the full list is shown.
                    if (filterResults != null) {
                        filteredCharsets.addAll((List<Charset>) filterResults.values);
                    } else {
                        filteredCharsets.addAll(allCharsets);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getCount() {
            return filteredCharsets.size();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final Charset ch = getItem(position);
            // The superclass binds line1 from the item, then it is overwritten with the canonical
            // name. Both lines are made visible first because recycled rows may still have line2
            // hidden from a charset without aliases.
            final View v = super.getView(position, convertView, parent);
            TextView line1 = v.findViewById(R.id.line1);
            TextView line2 = v.findViewById(R.id.line2);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            if (ch != null) {
                final String aliases = aliasMap.get(ch);
                line1.setText(ch.name());
                if (TextUtils.isEmpty(aliases)) {
                    line2.setVisibility(View.GONE);
                } else {
                    line2.setText(aliases);
                }
            }

            return v;
        }
    }
}
