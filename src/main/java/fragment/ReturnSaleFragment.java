package fragment;

import android.os.Bundle;

import com.mellelor.pos.lib.LibApp;

import java.util.UUID;

import app.model.Document;
import app.ui.base.DocumentHost;
import app.ui.main.MainFragment;
import types.DocumentParams;
import types.DocumentType;

/**
 * The return screen: the main screen working on a return. In return mode it takes a return from a
 * customer, otherwise a return without a receipt. The mode comes with arg_return_mode and is what
 * LibApp.isReturnMode tells while the screen is shown.
 */
public class ReturnSaleFragment extends MainFragment {

    private boolean returnMode;

    /** Without arg_doc the screen starts on a new return. */
    public static ReturnSaleFragment newInstance(Bundle args) {
        ReturnSaleFragment fragment = new ReturnSaleFragment();
        if (args == null) args = new Bundle();
        if (args.getSerializable("arg_doc") == null) {
            args.putSerializable("arg_doc", new Document("prefix_temp_id" + UUID.randomUUID().toString(),
                    new DocumentParams(DocumentType.RETURN_SALE)));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        returnMode = state != null && state.getBoolean("arg_return_mode", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LibApp.setReturnMode(returnMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        LibApp.setReturnMode(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_return_mode", returnMode);
    }

    public boolean isReturnMode() {
        return returnMode;
    }

    public void setReturnMode(boolean value) {
        returnMode = value;
        if (isResumed()) {
            LibApp.setReturnMode(value);
        }
        if (getActivity() instanceof DocumentHost) {
            ((DocumentHost) getActivity()).updateActionBarTitle();
        }
    }
}
