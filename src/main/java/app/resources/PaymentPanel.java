package app.resources;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import app.model.Account;
import app.model.CashAccount;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Integration;
import app.model.PaymentChoice;
import app.ui.base.DialogHandler;
import psp.OnlineState;
import sber.CashRegisterInfo;
import sync.SyncState;
import types.PaymentType;
import types.PaymentTypeInfo;
import w0.Formatter;
import w0.NumberUtils;

/**
 * The checkout panel under the cart: the sum to pay, the amount received and the change, cash,
 * card (the terminal of a shop's payment account, a choice of them, or the device's terminal), a QR
 * payment, and a split payment made of a cash part and terminal payments. Payments go to the
 * listener (onSubmitPayment) with the cash amount.
 */
public class PaymentPanel {

    /** Callbacks of the checkout; the panel starts the submit, terminal, QR, refund and reset ones. */
    public interface PaymentListener {
        void onPay(double cash, double total, double change, ArrayList payments, String pin, String clientName);

        void onSberRefund(double amount, String rrn);

        void onYandexTerminal(String amount, double tipAmount);

        void onYandexCancel();

        void onRefreshClientLabel();

        void startSberPayment(double amount);

        void startYandexTerminal(double amount, PaymentChoice choice);

        void startYandexPay();

        void showQrPayment(double amount);

        void onSubmitPayment(double cash, double giftCard, ArrayList<DocumentPayment> payments, String email, String ref);

        void onViewReset(View v);

        void onViewDismissed(View v);

        void requestYandexPayResult();
    }

    /** The screen the panel takes payment for: it gives the document being paid and starts the card terminals' apps. */
    public interface Host {
        Document getCurrentDocument();

        void showCardPaymentSheet(double amount);

        void startPspPayment(double amount, String uuid);

        void startPosPayUaPayment(double amount, boolean isRefund);
    }

    /** One payment already taken (a cash part or a terminal payment of a split payment). */
    public static final class Entry {
        private final DocumentPayment payment;
        private final boolean cash;

        Entry(DocumentPayment payment) {
            this(payment, false);
        }

        private Entry(DocumentPayment payment, boolean cash) {
            this.payment = payment;
            this.cash = cash;
        }
    }

    public static final String PAY_LAYOUT = "PanelPayment.PayLayout";
    public static final String SPLIT_LAYOUT = "PanelPayment.SplitLayout";

    /** The panel's current form: paying at once or collecting a split payment. */
    public String currentLayout = PAY_LAYOUT;

    private final View root;
    private final View view;
    private final TextView totalText;
    private final EditText amountInput;
    private final TextView changeText;
    private final CheckBox fiscalCheck;
    private final TextView infoText;
    private final ImageView imageView;
    private final View progress;
    private final List<Entry> entries = new ArrayList<>();
    private List<Account> accounts = new ArrayList<>();
    private Account chosenAccount;
    private PaymentListener listener;
    private DialogHandler dialogHandler;
    private Host host;
    private Document document;
    private String group = "";
    private double total;
    private double tip;
    private boolean enabled = true;
    private boolean loading;
    private boolean popupEnabled = true;
    private boolean inProgress;

    public PaymentPanel(BaseDialogActivity activity, View root) {
        this.root = root;
        view = LayoutInflater.from(activity).inflate(R.layout.panel_payment, (ViewGroup) root, false);
        ((ViewGroup) root).addView(view);
        totalText = view.findViewById(R.id.payment_panel_total);
        amountInput = view.findViewById(R.id.payment_panel_amount);
        changeText = view.findViewById(R.id.payment_panel_change);
        fiscalCheck = view.findViewById(R.id.payment_panel_fiscal);
        infoText = view.findViewById(R.id.payment_panel_info);
        imageView = view.findViewById(R.id.payment_panel_image);
        progress = view.findViewById(R.id.payment_panel_progress);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        view.findViewById(R.id.payment_panel_pay).setOnClickListener(v -> submit());
        view.findViewById(R.id.payment_panel_card).setOnClickListener(v -> payByCard());
        view.findViewById(R.id.payment_panel_qr).setOnClickListener(v -> {
            reloadIfNoneTaken();
            if (listener != null) {
                listener.showQrPayment(getRemaining());
            }
        });
        view.findViewById(R.id.payment_panel_split).setOnClickListener(v -> {
            currentLayout = SPLIT_LAYOUT;
            reloadIfNoneTaken();
            refresh();
        });
        view.findViewById(R.id.payment_panel_cancel).setOnClickListener(v -> {
            clear();
            if (listener != null) {
                listener.onViewDismissed(view);
            }
        });
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    public void setDialogHandler(DialogHandler dialogHandler) {
        this.dialogHandler = dialogHandler;
    }

    public void setFragment(Host host) {
        this.host = host;
    }

    /** Opens the panel for a document of this total. */
    public void startPayment(double total) {
        entries.clear();
        inProgress = false;
        currentLayout = PAY_LAYOUT;
        clearInput();
        setTotal(total);
        view.setVisibility(View.VISIBLE);
    }

    /** Takes the current document of the screen again (another document was loaded). */
    public void reload() {
        entries.clear();
        inProgress = false;
        if (host != null && host.getCurrentDocument() != null) {
            setTotal(host.getCurrentDocument().getTotal());
        }
    }

    /** A payment of the whole sale that starts with none taken yet pays the sale now on the screen. */
    private void reloadIfNoneTaken() {
        if (entries.isEmpty() && group.isEmpty()) {
            reload();
        }
    }

    /** The lines of the group being paid (their product's client code); "" for the whole document. */
    public void setGroup(String group) {
        this.group = group == null ? "" : group;
    }

    public void setTotal(double total) {
        this.total = total;
        refresh();
    }

    /** The amount received, as the cashier would type it. */
    public void setAmount(double amount) {
        amountInput.setText(NumberUtils.formatDecimal(amount, 2));
    }

    /** The sum a QR invoice is out for (0 when none is): the panel shows it as the sum to pay. */
    public void setTip(double tip) {
        this.tip = tip;
        refresh();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        refresh();
    }

    /** Whether the card button offers the choice of payment accounts. */
    public void setPopupEnabled(boolean popupEnabled) {
        this.popupEnabled = popupEnabled;
    }

    /** The shop's payment accounts, offered on the card button. */
    public void showItems(List list) {
        accounts = new ArrayList<Account>(list);
    }

    /** A QR code to pay by; null takes it away. */
    public void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    public void showTransaction(String terminalId, String totalSum, String rrn, long updatedAt) {
        infoText.setText(view.getContext().getString(R.string.payment_panel_transaction, terminalId, totalSum, rrn,
                DateFormat.getDateTimeInstance().format(new Date(updatedAt))));
    }

    /** Shows a paid document and its print settings (what is printed); a document saved without printing has none (null). */
    public void showDocument(Document document, TreeMap params) {
        this.document = document;
        StringBuilder text = new StringBuilder(document.getNumber()).append(' ')
                .append(NumberUtils.formatAmount(document.getTotal()));
        for (Object entry : params != null ? params.entrySet() : new TreeMap().entrySet()) {
            text.append('\n').append(((Map.Entry) entry).getKey()).append(": ").append(((Map.Entry) entry).getValue());
        }
        infoText.setText(text);
    }

    /** The document is paid and saved: the panel shows it and its change, and waits for the next one. */
    public void finishDocument(Document document, Object params) {
        this.document = document;
        entries.clear();
        inProgress = false;
        tip = 0;
        infoText.setText(document.getNumber());
        changeText.setText(view.getContext().getString(R.string.payment_panel_change,
                NumberUtils.formatAmount(document.getChange())));
    }

    /** A part of the document (one group) is paid: the rest is still to pay. */
    public void update(Document document, Object params) {
        this.document = document;
        entries.clear();
        inProgress = false;
        setGroup("");
        setTotal(total - document.getTotal());
    }

    public Document getDocument() {
        return document;
    }

    /** The current document's lines outside the group being paid. */
    public List<DocumentItem> getRemainingItems() {
        List<DocumentItem> remaining = new ArrayList<>();
        if (host != null && host.getCurrentDocument() != null) {
            for (DocumentItem item : host.getCurrentDocument().getItems()) {
                String code = item.getProduct().getClientCode();
                if (!TextUtils.equals(code, group)
                        && !(TextUtils.isEmpty(code) && TextUtils.equals(group, LibHelper.getAndroidId()))) {
                    remaining.add(item);
                }
            }
        }
        return remaining;
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Whether the sale is registered on the fiscal device (the cashier may switch it off). */
    public boolean isFiscalEnabled() {
        return fiscalCheck.isChecked();
    }

    public boolean isReadyForPayment() {
        return isShowing() && enabled && !loading && !inProgress;
    }

    public int getPaymentsCount() {
        return entries.size();
    }

    public boolean isPaymentInProgress() {
        return inProgress;
    }

    public void showEmptyCartMessage() {
        LibHelper.showToast(view.getContext(), R.string.text_empty_bill, Toast.LENGTH_SHORT);
    }

    /** The terminal took the payment (provider, its answer): the document is paid by card. */
    public void completePayment(String provider, JSONObject meta) {
        entries.add(new Entry(cardPayment(provider, getRemaining(), meta)));
        submit(0);
    }

    /** The terminal refused or the cashier stopped it: the panel is free for another try. */
    public void cancelPayment() {
        inProgress = false;
        refresh();
    }

    /** Drops the payments taken so far and starts the checkout over. */
    public void resetPayment() {
        entries.clear();
        inProgress = false;
        currentLayout = PAY_LAYOUT;
        refresh();
        if (listener != null) {
            listener.onViewReset(view);
        }
    }

    /** Refunds the last terminal payment taken. */
    public void returnPayment() {
        if (!entries.isEmpty() && listener != null) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (!entries.get(i).cash) {
                    DocumentPayment payment = entries.remove(i).payment;
                    listener.onSberRefund(payment.getAmount(), payment.getRrn());
                    break;
                }
            }
        }
        refresh();
    }

    /** One terminal payment of a split payment ({"amount", "rrn", ...}); the document is paid once they cover it. */
    public void addSplitPayment(JSONObject data) {
        if (data != null) {
            entries.add(new Entry(cardPayment("split", data.optDouble("amount", getRemaining()), data)));
        }
        submitWhenPaid();
    }

    public void addSplitTerminalPayment(String rrn, String result) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("rrn", rrn).put("result", result);
        } catch (org.json.JSONException e) {
            // only strings go in
        }
        entries.add(new Entry(cardPayment("psppay", getRemaining(), meta)));
        submitWhenPaid();
    }

    /**
     * A payment account picked in the payment options: its terminal (by the terminal's type) takes
     * the rest into it. Yandex Pay is confirmed at once, LifePay starts its app; any other
     * terminal takes the payment through its integration.
     */
    public void applyPaymentChoice(PaymentChoice choice) {
        if (listener != null && choice != null) {
            inProgress = true;
            chosenAccount = choice.getAccount();
            switch (choice.getPaymentMethod()) {
                case "yandex-pay":
                    listener.startYandexPay();
                    break;
                case "lifepay_ru":
                    host.showCardPaymentSheet(getRemaining());
                    break;
                default:
                    listener.startYandexTerminal(getRemaining(), choice);
                    break;
            }
        }
    }

    /** Closes the panel and forgets the payment. */
    public void clear() {
        entries.clear();
        inProgress = false;
        chosenAccount = null;
        tip = 0;
        currentLayout = PAY_LAYOUT;
        clearInput();
        showBitmap(null);
        infoText.setText(null);
        view.setVisibility(View.GONE);
    }

    public void clearInput() {
        amountInput.setText(null);
    }

    /** Shows the sum to pay (a QR invoice's while one is out), the change and which buttons work. */
    public void refresh() {
        totalText.setText(NumberUtils.formatAmount(tip > 0 ? tip : getRemaining()));
        double received = NumberUtils.parseDouble(amountInput.getText().toString(), 0);
        changeText.setText(received > getRemaining() ? view.getContext().getString(R.string.payment_panel_change,
                NumberUtils.formatAmount(received - getRemaining())) : null);
        boolean active = enabled && !loading && !inProgress;
        view.findViewById(R.id.payment_panel_pay).setEnabled(active);
        view.findViewById(R.id.payment_panel_card).setEnabled(active);
        view.findViewById(R.id.payment_panel_qr).setEnabled(active);
        view.findViewById(R.id.payment_panel_split).setEnabled(active && entries.isEmpty());
    }

    /** The room the panel has under the screen's other parts. */
    public int getAvailableHeight() {
        return root.getHeight() - view.getTop();
    }

    public void applySize(Point size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        view.setLayoutParams(params);
    }

    /** What is left to pay: the total less the payments taken. */
    private double getRemaining() {
        double paid = 0;
        for (Entry entry : entries) {
            paid += entry.payment.getAmount();
        }
        return NumberUtils.round(total - paid, 2);
    }

    /** The cash part of the payment (type 1), into the register's cash account when the shop has one. */
    private DocumentPayment cashPayment(double amount) {
        Account account = null;
        for (Account shopAccount : accounts) {
            if (shopAccount.getTypeInfo() != null && shopAccount.getTypeInfo().getType() == PaymentType.REGISTER) {
                account = shopAccount;
                break;
            }
        }
        return new DocumentPayment(account, amount, "", "", "", "", 1);
    }

    /** A terminal's payment (type 2), into the account picked in the payment options, else the shop's bank account. */
    private DocumentPayment cardPayment(String provider, double amount, JSONObject meta) {
        Account account = chosenAccount != null ? chosenAccount
                : new Account(provider, provider, new PaymentTypeInfo(PaymentType.BANK_ACCOUNT));
        for (Account shopAccount : accounts) {
            if (chosenAccount == null && shopAccount.getTypeInfo() != null
                    && shopAccount.getTypeInfo().getType() == PaymentType.BANK_ACCOUNT) {
                account = shopAccount;
                break;
            }
        }
        return new DocumentPayment(account, amount, "", meta.optString("card_mask", ""), meta.optString("rrn", ""),
                meta.toString(), 2);
    }

    /**
     * The card button: the shop's accounts that a cashless terminal pays into (set up in the
     * settings' cashless payments), as payment options when there are several, the one at once;
     * without any, the device's terminal.
     */
    private void payByCard() {
        if (listener == null) {
            return;
        }
        reloadIfNoneTaken();
        ArrayList<PaymentChoice> choices = new ArrayList<>();
        for (Account account : accounts) {
            Integration terminal = Formatter.getTerminal(Formatter.getCategory(account.getId()));
            if (terminal != null) {
                choices.add(new PaymentChoice(account, terminal.getType(),
                        new CashAccount(terminal.getId(), terminal.getName())));
            }
        }
        if (popupEnabled && choices.size() > 1 && dialogHandler != null) {
            Bundle args = new Bundle();
            args.putSerializable("arg_list", choices);
            dialogHandler.openDialog(R.id.dlg_payment_options, args);
        } else if (!choices.isEmpty()) {
            applyPaymentChoice(choices.get(0));
        } else {
            inProgress = true;
            // The device's terminal that serves, in the order the return by sale refunds through
            // them (the printer's own terminal aside); Sber when none does.
            if (CashRegisterInfo.isSberEnabled()) {
                listener.startSberPayment(getRemaining());
            } else if (OnlineState.isPspEnabled()) {
                host.startPspPayment(getRemaining(), null);
            } else if (SyncState.isEnabled()) {
                host.startPosPayUaPayment(getRemaining(), false);
            } else {
                listener.startSberPayment(getRemaining());
            }
        }
        refresh();
    }

    private void submitWhenPaid() {
        if (getRemaining() <= 0) {
            submit(0);
        } else {
            refresh();
        }
    }

    /**
     * The pay button: the amount received in cash (the whole rest when nothing is typed). In a split
     * payment a cash part short of the rest is taken, and the card pays what is left.
     */
    private void submit() {
        reloadIfNoneTaken();
        double received = NumberUtils.parseDouble(amountInput.getText().toString(), 0);
        if (SPLIT_LAYOUT.equals(currentLayout) && received > 0 && received < getRemaining()) {
            entries.add(new Entry(cashPayment(received), true));
            clearInput();
            refresh();
            return;
        }
        submit(received > 0 ? Math.min(received, getRemaining()) : getRemaining());
    }

    private void submit(double cash) {
        if (listener != null) {
            ArrayList<DocumentPayment> payments = new ArrayList<>();
            double cashTotal = cash;
            for (Entry entry : entries) {
                payments.add(entry.payment);
                if (entry.cash) {
                    cashTotal += entry.payment.getAmount();
                }
            }
            if (cash > 0) {
                payments.add(cashPayment(cash));
            }
            listener.onSubmitPayment(NumberUtils.round(cashTotal, 2), 0, payments, "", "");
        }
    }
}
