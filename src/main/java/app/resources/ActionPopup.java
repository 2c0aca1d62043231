/*
 * Shows a drop-down list of action rows anchored to an image button, and reports the chosen row's
 * id to a listener. Clicking the button posts showPopup, which opens the window below the button,
 * aligned to its end, and swaps the button icon. Dismissal, by choosing a row or touching outside,
 * restores the other icon. The adapter renders ActionItem rows and supplies each row's id, which
 * is the value the listener receives. The popup width is measured once, from those rows, in the
 * constructor.
 */
package app.resources;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup {
    private ImageButton anchorButton;
    private ActionAdapter adapter;
    private ActionListener listener;
    private int iconClosedRes;
    private int iconOpenRes;
    private PopupWindow popupWindow;
    private ListView listView;

    public interface ActionListener {
        void onActionSelected(int i);
    }

    public enum PopupAction {
        PRINT,
        SHARE,
        RETURN
    }

    /**
     * Maps each action to a fixed ActionItem; PRINT, and any case not listed, falls to the default
     * branch.
     */
    public static ActionItem itemFor(PopupAction action) {
        switch (action) {
            case SHARE:
                return new ActionItem(2131363074, 2131951825, 2131231210);
            case RETURN:
                return new ActionItem(2131363073, 2131952454, 2131231209);

            default:
                return new ActionItem(2131363072, 2131951822, 2131231245);
        }
    }

    public ActionPopup(Context context, List items, ImageButton imgBtn) {
        this.anchorButton = imgBtn;
        this.listView = (ListView) LayoutInflater.from(context).inflate(2131558526, null, false);
        this.adapter = new ActionPopup.ActionAdapter(context, items);
        this.iconOpenRes = 2131231205;
        this.iconClosedRes = 2131231202;

        // The width comes from measureContentWidth, which needs the adapter and list view assigned
        // above; -2 is a wrap-content height. The width is not recomputed when setItems later
        // changes the rows.
        this.popupWindow = new PopupWindow(this.listView, this.measureContentWidth(), -2);
        this.popupWindow.setHeight(-2);
        // Focusable plus outside-touchable lets a touch outside the window, or back, dismiss it,
        // and each dismissal fires onDismissed.
        this.popupWindow.setFocusable(true);
        // -1 as an ARGB colour is opaque white.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(-1));
        this.popupWindow.setElevation(20.0F);
        this.popupWindow.setOutsideTouchable(true);

        final ActionPopup self = this;
        this.popupWindow.setOnDismissListener(() -> self.onDismissed());

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener((parent, view, position, id) -> self.onItemClicked(parent, view, position, id));

        this.anchorButton.setOnClickListener(view -> self.onAnchorClicked(view));
    }

    /**
     * Returns the widest row: each item view is built fresh (null convertView) and measured with
     * no size limit. With no items the width is 0; for rows measuring 120 and 180 pixels the
     * result is 180.
     */
    private int measureContentWidth() {
        int maxWidth = 0;

        for (int i = 0; i < this.adapter.getCount(); ++i) {
            View itemView = this.adapter.getView(i, (View) null, this.listView);
            itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            int itemWidth = itemView.getMeasuredWidth();
            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    /**
     * Runs on every dismissal, from a row click or an outside touch, so the anchor icon goes back
     * to iconOpenRes either way.
     */
    private void onDismissed() {
        this.listView.scheduleLayoutAnimation();
        this.anchorButton.setImageResource(this.iconOpenRes);
    }

    /**
     * The id is the value getItemId returns, the ActionItem's own id, narrowed from long to int;
     * position is not used. The popup closes even when no listener is set.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        if (this.listener != null) {
            this.listener.onActionSelected((int) id);
        }

        this.popupWindow.dismiss();
    }

    private void showPopup() {
        this.popupWindow.showAsDropDown(this.anchorButton, 0, 0, Gravity.END);
        this.anchorButton.setImageResource(this.iconClosedRes);
    }

    /**
     * Posting defers the show to a later pass of the view's message queue instead of opening the
     * popup inside the click handler.
     */
    private void onAnchorClicked(View view) {
        final ActionPopup self = this;
        view.post(() -> self.showPopup());
    }

    /**
     * Clearing and then adding makes the adapter refresh the list, and ids in later clicks come
     * from the new items.
     */
    public void setItems(List items) {
        this.adapter.clear();
        this.adapter.addAll(items);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Renders ActionItem rows from its item layout and uses each item's own id as the row id.
     */
    private static class ActionAdapter extends ArrayAdapter {
        /**
         * A copy of the items passed to the constructor. getItemId reads the adapter's current
         * items, so ids stay right after setItems.
         */
        private ArrayList items = new ArrayList();

        ActionAdapter(Context context, List items) {
            super(context, 2131558494, items);

            this.items.addAll(items);
        }

        @Override
        public long getItemId(int position) {
            // Every item must be an ActionItem, or this cast throws ClassCastException.
            return ((ActionItem) this.getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one; measureContentWidth passes null,
            // so it always gets a new row.
            View view = convertView;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(2131558494, parent, false);
            }

            ActionItem item = (ActionItem) this.getItem(position);
            // A null item leaves the row's icon and text as they were, so a recycled row keeps the
            // previous item's content.
            if (item != null) {
                ImageView imageView = (ImageView) view.findViewById(2131362551);
                imageView.setImageResource(item.getIconRes());
                TextView textView = (TextView) view.findViewById(2131363514);
                textView.setText(item.getTitle());
            }

            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return view;
        }

    }

}
