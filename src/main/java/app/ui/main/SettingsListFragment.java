package app.ui.main;

import M0.SettingsAction;
import M0.SettingsOption;
import M0.SettingsSelectionListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.mellelor.pos.settings.SettingsAdapter;
import com.mellelor.pos.settings.SettingsItem;

import java.util.List;

import app.dialog.BarcodeBottomSheet;
import app.dialog.ScanningTypeDialog;

/**
 * Shows a two-entry settings list whose taps open one of two dialogs on the parent fragment
 * manager.
 */
public final class SettingsListFragment extends BaseFragment {

  private RecyclerView recyclerView;
  private List buildOptions() {
    List settingOptions = CollectionsKt.createListBuilder();
    // Each title resource also serves as the entry's key in createOptionListener's switch, so a
    // changed title must change its case too.
    settingOptions.add(new SettingsOption(2131952946));
    settingOptions.add(new SettingsAction(2131952964));
    return CollectionsKt.build(settingOptions);
  }

  private void showEditDialog(Bundle arguments) {
    BarcodeBottomSheet dialog = new BarcodeBottomSheet();
    dialog.setArguments(arguments);
    dialog.show(getParentFragmentManager(), dialog.getTag());
  }

  private void showPickerDialog() {
    ScanningTypeDialog dialog = new ScanningTypeDialog();
    dialog.show(getParentFragmentManager(), dialog.getTag());
  }

  private SettingsSelectionListener createOptionListener() {
    return new SettingsSelectionListener() {
      @Override
      public void onItemSelected(SettingsItem item) {
        Bundle info = new Bundle();
        // A null item is ignored, as is any title without a case.
        if (item == null) {
          return;
        }
        switch (item.getTitleResId()) {
          case 2131952946:
            onPickerOption(SettingsListFragment.this);
            break;
          case 2131952964:
            onEditOption(SettingsListFragment.this, info);
            break;
          default:
            break;
        }
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(inflater, "inflater");
    // attachToRoot is false because the fragment manager adds the returned view itself.
    return inflater.inflate(2131558462, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(view, "view");
    RecyclerView recycler = view.findViewById(2131363182);
    recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
    recycler.setAdapter(
        new SettingsAdapter(buildOptions(), createOptionListener()));
    this.recyclerView = recycler;
    super.onViewCreated(view, savedInstanceState);
  }

  public static final void onEditOption(SettingsListFragment fragment, Bundle args) {
    fragment.showEditDialog(args);
  }

  public static final void onPickerOption(SettingsListFragment fragment) {
    fragment.showPickerDialog();
  }

}
