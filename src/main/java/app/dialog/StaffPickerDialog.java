/*
 * Shows staff from CacheManager in a bottom sheet, limited to roles whose type appears in
 * "arg_staff_type", with a check mark on the entry whose id matches "arg_id". buildDialog reads
 * these arguments, and getStaffItems flattens each matching staff member into an "id:name:role"
 * string. StaffAdapter splits each string back and stores the id and name as view tags. Tapping a
 * row sends those tags as "arg_id" and "arg_name" with the confirm action, then dismisses the
 * sheet.
 */
package app.dialog;

import app.R;
import app.model.Staff;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelor.pos.lib.LibHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import k0.Logger2;

import w0.CacheManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StaffPickerDialog extends BaseDialogSheet {
  /**
   * Role types allowed in the list. If no types are passed, the set stays empty and no staff
   * member passes the filter.
   */
  private HashSet staffTypes = new HashSet();
  private String staffId = "";

  /**
   * Reads the id and name from the tags that getView put on the tapped row. The event is sent
   * before the sheet is dismissed.
   */
  private void onStaffSelected(AdapterView adapterView, View listItem, int position, long id) {
    Bundle b = new Bundle();
    String iId = (String) listItem.getTag(R.id.TAG_ID);
    String iName = (String) listItem.getTag(R.id.TAG_NAME);
    b.putString("arg_id", iId);
    b.putString("arg_name", iName);
    sendDialogEvent(R.id.action_confirm, b);
    dismiss();
  }

  public static StaffPickerDialog newInstance(Bundle args) {
    StaffPickerDialog frag = new StaffPickerDialog();
    if (args != null) {
      frag.setArguments(args);
    }
    return frag;
  }

  @Override
  protected Dialog buildDialog() {
    Context ctx = getContext();
    if (ctx == null) throw new NullPointerException("ctx == null");

    // The types must be loaded before getStaffItems runs, because the filter reads this set.
    Bundle args = getArguments();
    if (args != null) {
      String[] types = args.getStringArray("arg_staff_type");
      if (types != null) {
        for (String tp : types) {
          this.staffTypes.add(tp);
        }
      }
      this.staffId = args.getString("arg_id", "");
    }
    View v = View.inflate(ctx, R.layout.dialog_pick_staff, null);
    ListView lv = v.findViewById(R.id.lvStaffs);
    String[] staffs = getStaffItems();
    ListAdapter adapter = new StaffPickerDialog.StaffAdapter(getActivity(), staffs, this.staffId);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(
            (adapterView, listItem, position, id) -> this.onStaffSelected(adapterView, listItem, position, id));
    BottomSheetDialog d = new BottomSheetDialog(ctx);
    d.setContentView(v);
    // The sheet's parent view exists only after setContentView. Skipping the collapsed state means
    // a hidden sheet closes directly after being expanded once.
    BottomSheetBehavior<View> bsb = BottomSheetBehavior.from((View) v.getParent());
    bsb.setSkipCollapsed(true);
    return d;
  }

  public String[] getStaffItems() {
    List listStaff = CacheManager.getStaff();
    Logger2.log("TEST", "listStaff >> " + listStaff);
    if (listStaff != null) {
      Logger2.log("TEST", "listStaff.size() >> " + listStaff.size());
    }

    String[] ss;
    // A null or empty cache produces an empty array, which gives an empty list.
    if (listStaff != null && !listStaff.isEmpty()) {
      List<Staff> filtered=new ArrayList<>();
      for (Staff s : (List<Staff>)listStaff) {
        if(staffTypes.contains(s.getRole().getType())) {
          filtered.add(s);
        }
      }
      ss = new String[filtered.size()];
      int idx = 0;
      for (Staff s : filtered) {
        // Staff with id 12, name N and role R becomes "12:N:R". getView relies on this order of
        // parts.
        ss[idx] = s.getId() + ":" + s.getName() + ":" + s.getRole().getName();
        ++idx;
      }
    } else {
      ss = new String[0];
    }

    return ss;
  }

  private static class StaffAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private final String selectedId;

    StaffAdapter(Context ctx, String[] staffs, String selectedId) {
      super(ctx, R.layout.listitem_staff, staffs);
      this.selectedId = selectedId;
      this.inflater = (LayoutInflater) ctx.getSystemService("layout_inflater");
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
      String staff = this.getItem(position);
      // Missing parts become empty strings, so a short entry still shows without failing.
      String[] arr = staff.split(":");
      String staffId = arr.length > 0 ? arr[0] : "";
      String name = arr.length > 1 ? arr[1] : "";
      String role = arr.length > 2 ? arr[2] : "";
      // Reuses a recycled row when one is given and inflates a new row only when none is passed
      // in.
      if (oldView == null) {
        oldView = this.inflater.inflate(R.layout.listitem_staff, parent, false);
      }
      TextView tv = (TextView) oldView;
      tv.setText(name + " (" + role + ")");
      tv.setTag(R.id.TAG_ID, staffId);
      tv.setTag(R.id.TAG_NAME, name);
      // The id is matched ignoring case. An empty selected id marks only rows whose id is also
      // empty.
      if(staffId.equalsIgnoreCase(selectedId)) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getVectorDrawable(tv.getContext(), R.drawable.ic_check), null);
      } else {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }
      return oldView;
    }
  }
}
