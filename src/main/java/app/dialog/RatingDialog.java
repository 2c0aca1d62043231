/*
 * Shows a five-star rating bar that moves in whole stars. On OK it sends the rating as a user
 * property when a username is known. A rating of 4 or more also opens the app's store listing, and
 * a thank-you toast follows either way. Cancel closes the dialog without doing anything.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.R;

import util.AppLinks;

public class RatingDialog extends DialogFragmentBase {

    private RatingBar ratingBar;

    public static RatingDialog newInstance(Bundle args) {
        final RatingDialog ratingDialog = new RatingDialog();
        if(args != null) {
            ratingDialog.setArguments(args);
        }
        return ratingDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act= getActivity();
        if (act == null) {
            throw new NullPointerException("activity == null");
        }

        LayoutInflater inf = act.getLayoutInflater();
        View layout = inf.inflate(R.layout.dlg_rate, null, false);
        ratingBar= layout.findViewById(R.id.ratingBar);

        ratingBar.setNumStars(5);
        // A step of 1.0 limits the rating to whole stars, so the threshold check below sees only 0
        // to 5.
        ratingBar.setStepSize(1.0f);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setTitle(R.string.rate_app_title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> onRatingConfirmed(dialog, id));
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    private void onRatingConfirmed(DialogInterface dialogInterface, int i) {
        submitRating(ratingBar.getRating());
    }

    /**
     * The rating is posted first and the store is opened next. The toast is shown even if no
     * username was available or the store could not be opened.
     */
    private void submitRating(float value) {
        sendRating(value);
        promptStoreReview(value);

        LibHelper.showToast(getContext(), R.string.thank_you_for_rating, Toast.LENGTH_SHORT);
    }

    private void promptStoreReview(float value) {
        if(value >= 4){
            // ratings of 4 or more open the store listing
            try {
                final Context ctx = getContext();
                if(ctx != null) {
                    LibHelper.openMarket(ctx, AppLinks.PACKAGE_NAME);
                }
            } catch (Exception e) {
                // A failure to open the store is only printed, so the toast in submitRating is
                // still shown.
                e.printStackTrace();
            }
        }
    }

    private void sendRating(float value) {
        final String userId= LibHelper.getUsername();
        // Without a username nothing is posted.
        if(!TextUtils.isEmpty(userId)) {
            // Holds one update_or_create operation that sets key papp_rating to the chosen star
            // value.
            final JSONArray props = new JSONArray();
            try {
                final JSONObject p = new JSONObject();
                p.put("op", "update_or_create");
                p.put("key", "papp_rating");
                p.put("value", value);

                props.put(p);
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }

            // Both the success and error callbacks are empty, so the result of the post has no
            // visible effect in this dialog.
            VolleyApiClient.postUserProps("DlgRate", userId, props, new VolleyApiClient.ApiCallback() {

                @Override
                public void onResponse(JSONObject data) {
                    handleResponse((JSONObject) data);
                }


                @Override
                public void onErrorResponse(VolleyError error) {

                }

                public void handleResponse(JSONObject data) {

                }
            });
        }
    }
}
