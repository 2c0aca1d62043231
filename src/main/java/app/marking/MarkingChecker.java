/*
 * Checks one code through VolleyApiClient.checkMarkingCodes and reports the outcome as dialog keys
 * in the caller's Bundle, delivered through MarkingResultListener. A request is sent only when
 * LibApp has a context, the mark is non-empty and LibHelper holds a token. The response handler
 * builds a message from the first returned code, with each later check overriding earlier ones.
 * The listener then gets that same bundle. getDialogMessage and hasNotVerificationMessage read the
 * bundle back afterwards.
 */
package app.marking;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import k0.Logger2;
import kotlin.jvm.internal.Intrinsics;
import w0.Clock;
import w0.NumberUtils;

public final class MarkingChecker {

    public static final MarkingChecker INSTANCE = new MarkingChecker();

    private MarkingChecker() {
    }

    /**
     * Returns "" when the key is absent, so callers never get null.
     */
    public static final String getDialogMessage(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        String result = bundle.getString("arg_dialog_msg");
        if (result == null) {
            return "";
        }
        return result;
    }

    public static final boolean hasNotVerificationMessage(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // True when the stored message equals the string resource that requestMarkCheck writes for
        // errorCode 5 through 9.
        return Intrinsics.areEqual(bundle.getString("arg_dialog_msg"), LibApp.getContext().getString(2131951844));
    }

    /**
     * Writes the outcome into the bundle and hands it to the listener once known: after the
     * response, or at once when no request is sent. A null context returns with no answer; a
     * missing token answers with the bundle untouched.
     */
    public static final void requestMarkCheck(String mark, final int threshold, final String markType, final Bundle bundle, String tag, final MarkingResultListener listener) {
        Intrinsics.checkNotNullParameter(mark, "mark");
        Intrinsics.checkNotNullParameter(markType, "markType");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Intrinsics.checkNotNullParameter(tag, "tag");
        final Context ctx = LibApp.getContext();
        if (ctx == null) {
            return;
        }
        // With an empty mark no request is sent, but the listener still gets a title and a
        // message.
        if (TextUtils.isEmpty(mark)) {
            bundle.putString("arg_dialog_title", ctx.getString(2131951848));
            bundle.putString("arg_dialog_msg", ctx.getString(2131951834));
            listener.onResult(new MarkingResult.MarkingReceived(bundle));
        } else if (TextUtils.isEmpty(LibHelper.getTrueSingToken())) {
            listener.onResult(new MarkingResult.MarkingReceived(bundle));
        } else {
            // The request body has the form {"codes":[mark]}, one code per request.
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(mark);
            try {
                json.put("codes", array);
            } catch (JSONException e) {
            }
            Log.v("MARK", "request >> " + json);
            // The callback runs later and fills the same bundle, so the caller should read it only
            // after the listener fires.
            VolleyApiClient.checkMarkingCodes(tag, json, new VolleyApiClient.ApiCallback() {


                public void handleCheckResponse(JSONObject response) {
                    // Only the default branch below sets this flag: an errorCode that is absent, 0
                    // or outside 1 to 10. Any later check that fires clears it again.
                    boolean isErrorMessage = false;
                    String msg = "";
                    try {
                        // If "codes" is empty or response is null, msg stays "" and the dialog
                        // path stores an empty message.
                        JSONArray codes = response != null ? response.getJSONArray("codes") : null;
                        if (codes != null && codes.length() > 0) {
                            JSONObject jsonObjectCode = codes.optJSONObject(0);
                            switch (jsonObjectCode.optInt("errorCode", 0)) {
                                case 1:
                                    msg = ctx.getString(2131951843);
                                    break;
                                case 2:
                                    msg = ctx.getString(2131951831);
                                    break;
                                case 3:
                                    msg = ctx.getString(2131951845);
                                    break;
                                case 4:
                                    msg = ctx.getString(2131951847);
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    msg = ctx.getString(2131951844);
                                    break;
                                case 10:
                                    msg = ctx.getString(2131951836);
                                    break;
                                default:
                                    isErrorMessage = true;
                                    break;
                            }
                            // From here on, each check that fires replaces msg, so the last one
                            // wins. The order is sold, blocked, not found, expired, then the mrp
                            // and smp limits.
                            if (jsonObjectCode.optBoolean("sold", false)) {
                                msg = ctx.getString(2131951846);
                                isErrorMessage = false;
                            }
                            if (jsonObjectCode.optBoolean("isBlocked", false)) {
                                msg = ctx.getString(2131951833);
                                isErrorMessage = false;
                            }
                            // A missing "found" counts as false, so a code without that key always
                            // gets this message unless a later check overrides it.
                            if (!jsonObjectCode.optBoolean("found", false)) {
                                msg = ctx.getString(2131951835);
                                isErrorMessage = false;
                            }
                            String expirationDate = jsonObjectCode.optString("expireDate", "");
                            // The date counts as expired only if it parses to a value earlier than
                            // Clock.now(). The message ends with the date reformatted.
                            if (!TextUtils.isEmpty(expirationDate) && NumberUtils.parseDate(expirationDate) < Clock.now()) {
                                msg = ctx.getString(2131951837) + NumberUtils.formatDate(NumberUtils.parseDate(expirationDate));
                                isErrorMessage = false;
                            }
                            // Switching on hashCode stands in for a string switch. "04" hashes to
                            // 48*31+52 = 1540, "21" to 1599 and "22" to 1600. The equals calls
                            // rule out collisions.
                            switch (markType.hashCode()) {
                                case 1540:
                                    if (markType.equals("04")) {
                                        int mrp = jsonObjectCode.optInt("mrp", 0);
                                        // The rule applies only when mrp is positive and below
                                        // threshold. For example, mrp 9000 with threshold 10000
                                        // appends formatPrice(90.0), since the value is divided by
                                        // 100.
                                        if (mrp > 0 && mrp < threshold) {
                                            msg = ctx.getString(2131951839) + NumberUtils.formatPrice(((double) mrp) / 100.0d);
                                            isErrorMessage = false;
                                            break;
                                        }
                                    }
                                    break;
                                case 1599:
                                    if (markType.equals("21")) {
                                        int mrp = jsonObjectCode.optInt("mrp", 0);
                                        if (mrp > 0 && mrp < threshold) {
                                            msg = ctx.getString(2131951839) + NumberUtils.formatPrice(((double) mrp) / 100.0d);
                                            isErrorMessage = false;
                                            break;
                                        }
                                    }
                                    break;
                                case 1600:
                                    if (markType.equals("22")) {
                                        int mrp = jsonObjectCode.optInt("mrp", 0);
                                        if (mrp > 0 && mrp < threshold) {
                                            msg = ctx.getString(2131951839) + NumberUtils.formatPrice(((double) mrp) / 100.0d);
                                            isErrorMessage = false;
                                            break;
                                        }
                                    }
                                    break;
                            }
                            // This check applies only to type "04". It runs after the mrp check,
                            // so when both fire this message replaces that one.
                            if (Intrinsics.areEqual(markType, "04")) {
                                int smp = jsonObjectCode.optInt("smp", 0);
                                if (smp > 0 && smp > threshold) {
                                    msg = ctx.getString(2131951840) + NumberUtils.formatPrice(((double) smp) / 100.0d);
                                    isErrorMessage = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // getJSONArray is the only call here that throws JSONException. So this
                        // catch runs before isErrorMessage can change, and the dialog path
                        // follows.
                        msg = ctx.getString(2131951842);
                    }
                    // This path writes a request reference instead of dialog keys. For example,
                    // reqId "abc" and reqTimestamp 0 give "UUID=abc&Time=0". An absent reqId gives
                    // an empty UUID.
                    if (isErrorMessage) {
                        long request;
                        StringBuilder append = new StringBuilder().append("UUID=");
                        String str = "";
                        String optString = response != null ? response.optString("reqId", "") : null;
                        if (optString != null) {
                            str = optString;
                        }
                        StringBuilder append2 = append.append(str).append("&Time=");
                        if (response != null) {
                            request = response.optLong("reqTimestamp", 0L);
                        } else {
                            request = 0L;
                        }
                        bundle.putString("arg_true_sign_code_check_req", append2.append(request).toString());
                        // Skipping the dialog keys here does not skip the listener, because
                        // onResponse calls it after this method returns.
                        return;
                    }
                    bundle.putString("arg_dialog_title", ctx.getString(2131951848));
                    bundle.putString("arg_dialog_msg", msg);
                }


                // On a network failure the error is logged, the message gets the error's text
                // appended, and the listener is still called.
                public void onErrorResponse(VolleyError error) {
                    Logger2.logError(error);
                    bundle.putString("arg_dialog_title", ctx.getString(2131951848));
                    bundle.putString("arg_dialog_msg", ctx.getString(2131951841) + " " + error);
                    listener.onResult(new MarkingResult.MarkingReceived(bundle));
                }

                @Override
                public void onResponse(JSONObject o) {
                    // The bundle is filled first, so the listener sees the final keys.
                    handleCheckResponse((JSONObject) o);
                    listener.onResult(new MarkingResult.MarkingReceived(bundle));
                }
            });
        }
    }

    public static final boolean isMarkingAvailable() {
        // Availability needs both a non-empty token and a DeviceMode.getMode() of 0 or 2.
        if (TextUtils.isEmpty(LibHelper.getTrueSingToken()) || !(DeviceMode.getMode() == 0 || DeviceMode.getMode() == 2)) {
            return false;
        }
        return true;
    }
}
