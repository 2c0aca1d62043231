/*
 * Handles the server's answer to the shift-close call that ShiftCloseRequest makes when its
 * IP-location lookup failed. In that case the close body still carries the coordinates and local
 * IP set up in ShiftFragment.sendCloseShift. handleResponse hides the fragment's loading view and
 * shows the close button again. It clears the local shift on success or on the "shift_closed"
 * error, and may then reload the closed shift's details. onErrorResponse does the same view
 * restore for transport failures. Both paths end by emptying the cached shift list and calling
 * ShiftFragment.updateCloseButton, which sets the button from the stored shift id and reloads page
 * 0.
 */
package app.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import java.util.ArrayList;

import org.json.JSONObject;

import analytics.Analytics;
import k0.Logger2;
import tracking.AnalyticsClient;
import w0.CacheManager;
import w0.ErrorReporter;

class CloseRetryListener implements VolleyApiClient.ApiCallback {

    final ShiftCloseRequest request;

    CloseRetryListener(ShiftCloseRequest request) {
        this.request = request;
    }

    /**
     * The close button is made visible first and hidden again only when clearShift returns true,
     * so it stays on screen whenever the local shift could not be cleared.
     */
    public void handleResponse(JSONObject response) {
        if (request.fragment.loadingView != null) {
            request.fragment.loadingView.setVisibility(View.GONE);
        }

        if (request.fragment.closeButton != null) {
            request.fragment.closeButton.setVisibility(View.VISIBLE);
        }

        boolean status = false;
        if (response != null) {
            status = response.optBoolean("status", false);
        }

        if (status) {
            Analytics.logEvent("papp_shift_close", "number", LibHelper.getShiftNumber());

            if (LibHelper.clearShift()) {
                if (request.fragment.closeButton != null) {
                    request.fragment.closeButton.setVisibility(View.GONE);
                }

                // request.action holds the shift id that sendCloseShift passed in, so
                // loadShiftInfo fetches and stores the shift that was just closed; with loadInfo
                // false nothing is fetched.
                if (request.loadInfo) {
                    request.fragment.loadShiftInfo(request.action);
                }
            }
            AnalyticsClient.getInstance().trackShiftClosed(LibHelper.getName(), null);
        } else {
            // With a null response the error stays empty, the "shift_closed" branch is skipped and
            // only the error display below runs.
            String error = "";
            if (response != null) {
                error = response.optString("error", "");
            }

            // "shift_closed" means the server already holds this shift as closed, so local state
            // is cleared as on success, but the error is still passed to showError below.
            if (TextUtils.equals(error, "shift_closed")) {
                if (LibHelper.clearShift()) {
                    if (request.fragment.closeButton != null) {
                        request.fragment.closeButton.setVisibility(View.GONE);
                    }

                    if (request.loadInfo) {
                        request.fragment.loadShiftInfo(request.action);
                    }
                }
                AnalyticsClient.getInstance().trackShiftClosed(LibHelper.getName(), null);
            }

            Context context = request.fragment.getContext();
            if (context != null) {
                ErrorReporter.showError(error);
            }
        }
        // The cached list is replaced by an empty one before updateCloseButton reloads the first
        // page from the server.
        CacheManager.saveShifts(new ArrayList<>());
        request.fragment.updateCloseButton();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ErrorReporter.report(error);
        Logger2.log(error);

        if (request.fragment.loadingView != null) {
            request.fragment.loadingView.setVisibility(View.GONE);
        }

        if (request.fragment.closeButton != null) {
            request.fragment.closeButton.setVisibility(View.VISIBLE);
        }

        // A failure the server answered also clears the local shift. After a timeout or with no
        // network the server never had the close, so the shift stays to be closed again. Either
        // way the list is reloaded.
        if (error.networkResponse != null) {
            LibHelper.clearShift();
        }
        CacheManager.saveShifts(new ArrayList<>());
        request.fragment.updateCloseButton();
    }

    @Override
    public void onResponse(JSONObject object) {
        JSONObject response = (JSONObject) object;
        handleResponse(response);
    }

}
