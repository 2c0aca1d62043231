package marking;

import app.marking.MarkingResultListener;

/**
 * The marking-code prompt under the name ActReturnBySale uses: the same dialog (id 2131362241) as
 * ActMain's MarkingScanFragment.
 */
public class MarkingDialog extends MarkingScanFragment {

    public void setListener(MarkingResultListener listener) {
        setResultListener(listener);
    }
}
