package core;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A click listener that hands the clicked view to a Kotlin function.
 */
public class ViewActionListener implements View.OnClickListener {

    private final Function1<View, Unit> action;

    public ViewActionListener(Function1<View, Unit> action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.invoke(view);
    }
}
