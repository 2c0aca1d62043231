/*
 * Shows a plain Dialog that first asks for confirmation; the first OK press reveals a text field,
 * and a second press with non-blank text passes the trimmed text to the InputListener and closes.
 * The views are found lazily through Lazy delegates, which must only resolve after onCreate sets
 * the content view. The inputShown flag and the typed text are saved and restored, so a revealed
 * field survives recreation.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class InputDialog extends Dialog {
    private final String title;
    private final String hint;
    private final String message;
    private final InputListener inputListener;
    /**
     * False until the first OK press; it decides whether OK reveals the field or submits it.
     */
    private boolean inputShown;
    /**
     * Each Lazy runs findViewById once, on first access, and caches the result, so no getter may
     * run before setContentView.
     */
    private final Lazy inputView$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final EditText invoke() {
            return (EditText) findViewById(R.id.et_fiscal_number);
        }
    });

    private final Lazy okButton$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final Button invoke() {
            return (Button) findViewById(R.id.btn_confirm);
        }
    });

    private final Lazy titleView$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final TextView invoke() {
            return (TextView) findViewById(R.id.input_title);
        }
    });

    private final Lazy tilInput$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final TextInputLayout invoke() {
            return (TextInputLayout) findViewById(R.id.fiscalNumberLayout);
        }
    });

    private final Lazy cancelButton$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final Button invoke() {
            return (Button) findViewById(R.id.btn_cn);
        }
    });

    private final Lazy messageView$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final TextView invoke() {
            return (TextView) findViewById(R.id.input_message);
        }
    });

    private final Lazy inputLayout$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final LinearLayout invoke() {
            return (LinearLayout) findViewById(R.id.ln_fiscal_number);
        }
    });

    public interface InputListener {
        void onInput(String inputText);
    }

    public InputDialog(Context context, String title, String hint, String message, InputListener listener) {
        super(context);
        // Each of the five arguments is checked, and a null one throws at once.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(hint, "hint");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(listener, "inputListener");
        this.title = title;
        this.hint = hint;
        this.message = message;
        inputListener = listener;
    }

    private final EditText getInputField() {
        return (EditText) inputView$delegate.getValue();
    }

    private final Button getOkButton() {
        return (Button) okButton$delegate.getValue();
    }

    private final TextView getTitleView() {
        return (TextView) titleView$delegate.getValue();
    }

    private final TextInputLayout getTilInput() {
        return (TextInputLayout) tilInput$delegate.getValue();
    }

    private final Button getCancelButton() {
        return (Button) cancelButton$delegate.getValue();
    }

    private final TextView getMessageView() {
        return (TextView) messageView$delegate.getValue();
    }

    private final LinearLayout getInputLayout() {
        return (LinearLayout) inputLayout$delegate.getValue();
    }

    /**
     * Relabels the buttons to save and cancel, then fades the input block in.
     */
    private final void showInputField() {
        Button okButton = getOkButton();
        okButton.setText(R.string.save);
        Button cancelButton = getCancelButton();
        cancelButton.setText(R.string.cancel);
        animateIn(getInputLayout());
    }

    private final void animateIn(View view) {
        // Alpha is set to 0 before VISIBLE so the view never shows at full opacity; alpha and
        // scaleY then rise together from 0 to 1 over 300 ms.
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        alphaAnim.setDuration(300);
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f);
        scaleAnim.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, scaleAnim);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the layout has its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pos_identification_input);
        getOkButton().setText(R.string.attach);
        getTitleView().setText(title);
        getTilInput().setHint(hint);
        getMessageView().setText(message);
        // State is restored before the listeners are set, so a saved inputShown of true reveals
        // the field at once.
        if (savedInstanceState != null) onRestoreInstanceState(savedInstanceState);

        // Back press and outside taps do not close it; only the cancel button does.
        setCancelable(false);
        final InputDialog dialog = this;
        ((Button) findViewById(R.id.btn_cn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(dialog, v);
            }
        });
        getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked(dialog, v);
            }
        });
    }
    private static final void onCancelClicked(InputDialog this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.dismiss();
    }

    private static final void onOkClicked(InputDialog this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The first press only reveals the field.
        if (!this$0.inputShown) {
            this$0.inputShown = true;
            this$0.showInputField();
        } else {
            // XOR with true negates the test, so this branch runs for non-empty trimmed text: "
            // 42 " is passed on as "42".
            if (((StringsKt.trim((CharSequence) this$0.getInputField().getText().toString()).length() == 0) ^ true)) {
                this$0.inputListener.onInput(StringsKt.trim((CharSequence) this$0.getInputField().getText().toString()).toString());
                this$0.dismiss();
            } else {
                // Blank input keeps the dialog open and shows an error on the text layout.
                TextInputLayout tilInput = this$0.getTilInput();
                Context context = this$0.getContext();
                tilInput.setError(context.getString(2131951854));
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
        // A missing key reads as false.
        inputShown = savedInstanceState.getBoolean("show_input");
        getInputField().setText(savedInstanceState.getString("fiscal_number"));
        if (inputShown) showInputField();
    }
    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putBoolean("show_input", inputShown);
        // The text is saved trimmed, so "  42 " comes back as "42".
        savedInstanceState.putString("fiscal_number", StringsKt.trim((CharSequence) getInputField().getText().toString()).toString());
        return savedInstanceState;
    }
}
