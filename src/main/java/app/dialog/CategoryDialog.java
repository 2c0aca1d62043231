/*
 * Lets the user pick one category from a grid of buttons and returns it inside a CategoryConfig.
 * onCreate restores that config from saved state or, on first creation, from the arguments.
 * onCreateView attaches every category button and the close button to onClick. A category click
 * writes the button's tag into the config and sends it back with the confirm id, while close sends
 * the arguments unchanged. onSaveInstanceState stores the config under the same key onCreate
 * reads, so a recreated dialog keeps it.
 */
package app.dialog;

import app.model.CategoryConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellelor.pos.R;

public class CategoryDialog extends DialogFragmentBase
        implements View.OnClickListener {

    /**
     * Read in onCreate and sent back on confirm; it must arrive under "arg_category_settings",
     * because chooseCategory calls setCategory on it with no null check.
     */
    private CategoryConfig categorySettings;

    /**
     * Copies every incoming argument into a fresh bundle before putting the config in. The caller
     * gets its own extras back plus the updated config, and the fragment's argument bundle is left
     * as it was.
     */
    private void chooseCategory(String category) {
        categorySettings.setCategory(category);
        Bundle args = new Bundle();
        Bundle extras = getArguments();

        if(extras != null)
            args.putAll(extras);

        args.putSerializable("arg_category_settings", categorySettings);

        sendDialogAction(R.id.action_confirm, args);

        dismiss();
    }

    public static CategoryDialog newInstance(Bundle args) {
        CategoryDialog f = new CategoryDialog();

        if (args != null)
            f.setArguments(args);

        return f;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to 0, which no resource id uses, so it falls to default and nothing
        // happens.
        int id = v != null ? v.getId() : 0;

        switch (id) {
            case R.id.btn_ispn:
            case R.id.btn_armenia:
            case R.id.btn_new:
            case R.id.btn_electronics:
            case R.id.btn_home:
            case R.id.btn_provider:
            case R.id.btn_common:
            case R.id.btn_nonfood:
            case R.id.btn_beer_liquor:
            case R.id.btn_dairy:
            case R.id.btn_beverages:
            case R.id.btn_confectionery:
            case R.id.btn_grill:
            case R.id.btn_grocery:
            case R.id.btn_children:
            case R.id.btn_make_up_perfume:
            case R.id.btn_pharmacy:
            case R.id.btn_shoe:
            case R.id.btn_health:
            case R.id.btn_car:
                // The category comes from the button's tag, not its id, so the value returned is
                // whatever tag the layout set. A button with no tag yields the string "null"
                // through String.valueOf.
                chooseCategory(String.valueOf(v.getTag()));
                break;
            // Close returns the original arguments untouched, without the config, so the caller
            // can tell it apart from a choice by the id alone.
            case R.id.btn_close:
                sendDialogAction(id, getArguments());
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the arguments supply the initial config.
        // After recreation the copy written by onSaveInstanceState is used instead.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null)
            categorySettings = (CategoryConfig) savedInstanceState.getSerializable("arg_category_settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_category, container, false);

        TextView titleText = rootView.findViewById(R.id.title);
        titleText.setText(R.string.lbl_category);

        // Each button is looked up and given this fragment as its listener. A category button left
        // out here would never reach onClick, even though onClick lists its id.
        View closeBtn = rootView.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        View renovateBtn = rootView.findViewById(R.id.btn_ispn);
        renovateBtn.setOnClickListener(this);

        View armeniaBtn = rootView.findViewById(R.id.btn_armenia);
        armeniaBtn.setOnClickListener(this);

        View newBtn = rootView.findViewById(R.id.btn_new);
        newBtn.setOnClickListener(this);

        View electronicsBtn = rootView.findViewById(R.id.btn_electronics);
        electronicsBtn.setOnClickListener(this);

        View homeBtn = rootView.findViewById(R.id.btn_home);
        homeBtn.setOnClickListener(this);

        View providerBtn = rootView.findViewById(R.id.btn_provider);
        providerBtn.setOnClickListener(this);

        View commonBtn = rootView.findViewById(R.id.btn_common);
        commonBtn.setOnClickListener(this);

        View nonfoodBtn = rootView.findViewById(R.id.btn_nonfood);
        nonfoodBtn.setOnClickListener(this);

        View beer_liquorBtn = rootView.findViewById(R.id.btn_beer_liquor);
        beer_liquorBtn.setOnClickListener(this);

        View dairyBtn = rootView.findViewById(R.id.btn_dairy);
        dairyBtn.setOnClickListener(this);

        View beveragesBtn = rootView.findViewById(R.id.btn_beverages);
        beveragesBtn.setOnClickListener(this);

        View confectioneryBtn = rootView.findViewById(R.id.btn_confectionery);
        confectioneryBtn.setOnClickListener(this);

        View grillBtn = rootView.findViewById(R.id.btn_grill);
        grillBtn.setOnClickListener(this);

        View groceryBtn = rootView.findViewById(R.id.btn_grocery);
        groceryBtn.setOnClickListener(this);

        View kidsBtn = rootView.findViewById(R.id.btn_children);
        kidsBtn.setOnClickListener(this);

        View makeUpPerfumeBtn = rootView.findViewById(R.id.btn_make_up_perfume);
        makeUpPerfumeBtn.setOnClickListener(this);

        View healthBtn = rootView.findViewById(R.id.btn_health);
        healthBtn.setOnClickListener(this);

        View carBtn = rootView.findViewById(R.id.btn_car);
        carBtn.setOnClickListener(this);

        View shoeBtn = rootView.findViewById(R.id.btn_shoe);
        shoeBtn.setOnClickListener(this);

        View pharmacyBtn = rootView.findViewById(R.id.btn_pharmacy);
        pharmacyBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key onCreate reads, so the config survives recreation along with any category
        // already set on it.
        outState.putSerializable("arg_category_settings", categorySettings);
    }
}
