/*
 * Lists network printers so the user can pick one, and returns the choice with the confirm id.
 * onCreate seeds the list from saved state or the arguments under "arg_printer_list".
 * onViewCreated either checks the cached printer in that list or, when it is empty, starts
 * AppSettings.loadPrinters and fills the list from its callbacks, which do nothing once onStop has
 * run. Tapping a row saves that printer and asks for confirmation in a second dialog. On confirm
 * it clears the stored address and port and sends the printer under "arg_dialog_args".
 */
package app.dialog;

import app.model.Printer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import k0.Logger2;
import w0.AppSettings;
import w0.CacheManager;

public class PrinterSelectDialog extends DialogFragmentBase implements View.OnClickListener {
    /**
     * Set in onStop and cleared in onStart; the load callbacks check it so they leave the views
     * alone after the dialog stops.
     */
    private boolean stopped;
    /**
     * Raw list of Printer objects shared by the adapter, the selection code and saved state.
     * PrinterAdapter's getCount and getItem read this field rather than the list given to
     * ArrayAdapter, so replacing it in onViewCreated still reaches the adapter.
     */
    private ArrayList printers;
    private PrinterAdapter printerAdapter;

    private ProgressBar loadingBar;
    private ListView printerList;
    private TextView emptyText;

    /**
     * Positions past the printers are ignored, which covers the footer row added in onViewCreated.
     */
    private void onPrinterItemClick(AdapterView parent, View view, int position, long id) {
        if (position < 0 || position >= printers.size())
            return;

        Object o = parent.getItemAtPosition(position);

        Printer printer = o instanceof Printer ? (Printer) o : null;

        if (printer != null) {
            try {
                // The printer is saved as soon as the row is tapped, before the user confirms;
                // cancelling the prompt does not undo the save.
                AppSettings.savePrinter(printer);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            showPrinterPrompt(view, printer);
        }
        else
            Logger2.error("printer == null");
    }

    /**
     * Writes null as the address and -1 as the port, then returns the chosen printer.
     */
    private void confirmSelection(final Printer printer, DialogInterface d, int which) {
        AppSettings.setPrinterAddress(null);
        AppSettings.setPrinterPort(-1);
        returnPrinter(printer);
    }

    /**
     * Unchecks the tapped row when it is a CheckedTextView, then cancels the prompt.
     */
    private static void cancelSelection(@NonNull View view, DialogInterface d, int which) {
        if(view instanceof CheckedTextView) {
            CheckedTextView checkedTextView = (CheckedTextView) view;
            checkedTextView.setChecked(false);
        }

        d.cancel();
    }

    public static PrinterSelectDialog newInstance(@Nullable Bundle args) {
        PrinterSelectDialog f = new PrinterSelectDialog();

        if(args != null)
            f.setArguments(args);

        return f;
    }

    /**
     * When arguments exist, the printer is put into that same bundle before it is sent.
     */
    private void returnPrinter(@NonNull Printer printer) {
        Bundle args = getArguments();

        if(args == null)
            args = new Bundle();

        args.putSerializable("arg_dialog_args", printer);
        sendDialogAction(R.id.action_confirm, args);

        dismiss();
    }

    /**
     * Checks the first row whose address equals the given printer's address, skipping null entries
     * and null addresses. A null printer, or no match, leaves the current check as it was.
     */
    private void selectPrinter(final Printer printer, boolean selectFirst) {
        if(printer == null)
            return;

        for(int i = 0, size = printers.size(); i < size; i++) {
            Printer p = (Printer) printers.get(i);
            if(p == null)
                continue;

            InetSocketAddress addr = p.getAddress();

            if(addr == null)
                continue;

            if(addr.equals(printer.getAddress())){
                printerList.setItemChecked(i, true);
                return;
            }
        }
    }

    private void showPrinterPrompt(View view, final Printer printer) {
        if(printer == null)
            return;

        Resources resources = LibApp.getAppResources();
        FragmentActivity a = getActivity();

        if(a == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(a)
                .setMessage(resources.getString(R.string.prompt_selected_printer))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.lbl_confirm),
                   (d, which) -> confirmSelection(printer, d, which))
                .setNegativeButton(resources.getString(R.string.lbl_cancel),
                   (d, which) -> cancelSelection(view, d, which));

        builder.create();
        builder.show();
    }

    /**
     * Rows are inflated from item_printer_spinner and cast to CheckedTextView in getView.
     */
    private class PrinterAdapter extends ArrayAdapter<Printer> {
        private LayoutInflater inflater;
        private Resources resources;

        PrinterAdapter(Context context, List<Printer> items) {
            super(context, R.layout.item_printer_spinner, items);
            resources = context.getResources();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Printer getItem(int position) {
            // Reads the outer field, so the rows follow printers even after the field is replaced.
            Printer p = (Printer) printers.get(position);
            return p;
        }

        @Override
        public int getCount() {
            return printers != null ? printers.size() : 0;
        }

        @Override
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = inflater.inflate(R.layout.item_printer_spinner, parent, false);

            Printer printer = getItem(position);
            // line break in a very small font, used as a narrow spacer
            final String delim = "<small><small><small><small><small><br><br></small></small></small></small></small>";

            String addr = "", desc = "";
            if(printer != null) {
                // InetSocketAddress prints as host, a slash, then address and port; dropping the
                // slash joins these, and leaves just address and port when the host part is empty.
                addr = printer.getAddress().toString()
                        .replace("/", "");
                desc = printer.getDescription();
            }

            StringBuilder text = new StringBuilder();
            // Rows are numbered from 1, so position 0 shows as number 1, after the numero sign.
            text.append(resources.getString(R.string.title_printer_option) + " \u2116" + (position + 1))
                .append(delim);

            // details are shown in a smaller font
            text.append("<small><small>");

            String addressLbl = resources.getString(R.string.lbl_address);

            text.append(addressLbl + ": " + addr);

            if(!TextUtils.isEmpty(desc)) {
                text.append(delim);
                // HTML collapses runs of spaces, so each double space becomes three non-breaking
                // spaces to keep its width.
                desc = desc.replace("  ", "&nbsp;&nbsp;&nbsp;");
                String lbl = resources.getString(R.string.lbl_details);
                text.append(lbl + ": " + desc);
            }

            text.append("<br>");
            text.append("</small></small>");

            ((CheckedTextView) convertView)
                .setText(Html.fromHtml(text.toString()));

            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v != null ? v.getId() : 0;

        switch (id) {
            // Yes, close and confirm each send their own id with an empty bundle and dismiss; only
            // returnPrinter sends a printer.
            case R.id.btn_yes:
            case R.id.btn_close:
            case R.id.action_confirm:
                sendDialogAction(id, new Bundle());
                dismiss();
                break;
            case R.id.btn_cancel:
                // Cancel sends a scan-code event and leaves the dialog open.
                sendDialogEvent(R.id.action_scan_code, new Bundle());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CacheManager is initialized here, before onViewCreated calls CacheManager.getPrinter.
        CacheManager.init(getActivity(), LibHelper.getClient());
        printers = new ArrayList();
        stopped = false;
        if(savedInstanceState == null)
            savedInstanceState = getArguments();

        if(savedInstanceState != null) {
            ArrayList dialogDeviceList = (ArrayList) savedInstanceState.getSerializable("arg_printer_list");

            // A missing or empty saved list leaves printers empty, so onViewCreated starts a load.
            if(dialogDeviceList != null && dialogDeviceList.size() > 0)
                printers.addAll(dialogDeviceList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_printer_list, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saving the list lets a recreated dialog skip reloading, because onViewCreated only loads
        // when the list is empty.
        outState.putSerializable("arg_printer_list", printers);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;

        // On phones the dialog window is stretched to fill the screen; this is done in onStart,
        // when getDialog can return the dialog.
        if(LibHelper.isTablet() == false) {
            Dialog dialog = getDialog();

            if(dialog != null) {
                Window window = dialog.getWindow();

                if(window != null)
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = view.findViewById(R.id.title);

        titleText.setText(R.string.prompt_printer);

        emptyText = view.findViewById(R.id.empty);

        Button confirmBtn = view.findViewById(R.id.action_confirm);
        confirmBtn.setOnClickListener(this);

        View closeBtn = view.findViewById(R.id.btn_close),
            cancelBtn = view.findViewById(R.id.btn_cancel),
            selectBtn = view.findViewById(R.id.btn_yes);

        closeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);

        printerAdapter = new PrinterAdapter(getActivity(), printers);
        printerList = view.findViewById(R.id.list);
        printerList.setAdapter(printerAdapter);
        printerList.setOnItemClickListener((parent, view1, position, id) -> onPrinterItemClick(parent, view1, position, id)
        );

        View footer = View.inflate(getContext(), R.layout.progress_bar, null);
        loadingBar = footer.findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);

        // The footer is not selectable; its progress bar is shown only while a load runs.
        printerList.addFooterView(footer, null, false);

        // With printers already known, the cached printer is checked and no load starts.
        if(printers != null && printers.isEmpty() == false)
            selectPrinter(CacheManager.getPrinter(), true);
        else {
            // A fresh list replaces the field; the adapter built above reads the field, so it sees
            // this list.
            printers = new ArrayList();
            loadingBar.setVisibility(View.VISIBLE);

            // Printers may arrive one by one through onPrinterAdded and then as a full list; the
            // full list replaces whatever was added singly.
            AppSettings.loadPrinters(new AppSettings.PrinterListCallback() {
                @Override
                public void onPrinterAdded(Printer printer) {
                    if(stopped || printer == null)
                        return;
                    printers.add(printer);
                    printerAdapter.notifyDataSetChanged();
                    selectPrinter(CacheManager.getPrinter(), false);
                }

                @Override
                public void onPrintersLoaded(ArrayList _printers) {
                    if(stopped)
                        return;

                    if(_printers != null) {
                        printers.clear();
                        printers.addAll(_printers);
                        printerAdapter.notifyDataSetChanged();
                        selectPrinter(CacheManager.getPrinter(), true);

                        // The empty message is filled with the printer port from LibHelper.
                        if(printers.isEmpty())
                            emptyText.setText(LibApp
                                .getAppResources()
                                .getString(R.string.fmt_no_printers_found, String.valueOf(LibHelper.getPrinterPort())));
                    }

                    // Hidden after any full-list result, including null, but not when the dialog
                    // has stopped.
                    loadingBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
