/*
 * Completes the device data for a shift close once the IP-location lookup from
 * ShiftFragment.sendCloseShift has returned, then sends the close. The JSON objects it holds are
 * the same instances already nested inside bodyJson, so writing into locationJson and deviceJson
 * changes the body that is sent. A successful lookup leads to closeShift with
 * CloseSuccessListener. A failed lookup sends the body unchanged with CloseRetryListener. Both
 * listeners read fragment, action and loadInfo back from this object.
 */
package app.ui.main;

import android.location.Location;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import k0.Logger2;

class ShiftCloseRequest implements VolleyApiClient.ApiCallback {

    final ShiftFragment fragment;
    final JSONObject locationJson;
    final JSONObject deviceJson;
    final JSONObject bodyJson;
    final String action;
    final boolean loadInfo;

    ShiftCloseRequest(ShiftFragment fragment, JSONObject locationJson, JSONObject deviceJson, JSONObject bodyJson, String action, boolean loadInfo) {
        this.fragment = fragment;
        this.locationJson = locationJson;
        this.deviceJson = deviceJson;
        this.bodyJson = bodyJson;
        this.action = action;
        this.loadInfo = loadInfo;
    }

    /**
     * Fields missing from the lookup answer fall back to the values already known to LibHelper. A
     * device fix then wins for each coordinate that is not exactly 0, one axis at a time. Example:
     * answer lat 10, lon 20 and a last location of (0, 5) give lat 10, lng 5. With a null response
     * the original IP and coordinates stay in the body.
     */
    public void handleResponse(JSONObject response) {
        if (response != null) {
            // определение геолокации
            String ip = response.optString("query", LibHelper.getLocalIpAddress());
            double lat = response.optDouble("lat", LibHelper.getLatitude());
            double lng = response.optDouble("lon", LibHelper.getLongitude());
            Location loc = LibHelper.getLastLocation();
            if (loc != null) {
                if (loc.getLatitude() != 0.d) {
                    lat = loc.getLatitude();
                }
                if (loc.getLongitude() != 0.d) {
                    lng = loc.getLongitude();
                }
            }
            // Json с геолокацией
            try {
                locationJson.put("lat", lat);
                locationJson.put("lng", lng);
                // Json с инфо устройства
                deviceJson.put("ip", ip);
                deviceJson.put("location", locationJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            bodyJson.put("device", deviceJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the literal tag "FrgShift", the same value as ShiftFragment's TAG_REQ, so these
        // calls share that tag.
        VolleyApiClient.closeShift("FrgShift", action, bodyJson, new CloseSuccessListener(this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger2.log(error);
        // The close is still attempted after a failed lookup; only the listener differs, and the
        // body keeps the values built in sendCloseShift.
        VolleyApiClient.closeShift("FrgShift", action, bodyJson, new CloseRetryListener(this));
    }

    @Override
    public void onResponse(JSONObject object) {
        JSONObject response = (JSONObject) object;
        handleResponse(response);
    }

}
