/*
 * Carries the outcome of a server call as a success flag, a numeric code and two description
 * strings. It converts to and from JSON under the keys status, result_code, result_desc and
 * param_desc.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult implements Serializable {

    private boolean status;
    private int resultCode;
    private String resultDesc;
    private String paramDesc;

    /**
     * Absent keys fall back to the values the no-argument constructor uses: status true, code 0
     * and empty descriptions. A null object yields null rather than an empty result.
     */
    public static ApiResult fromJson(final JSONObject jsonObject) {
        if (jsonObject == null) return null;
        final ApiResult result = new ApiResult();
        result.setStatus(jsonObject.optBoolean("status", true));
        result.setResultCode(jsonObject.optInt("result_code", 0));
        result.setResultDesc(jsonObject.optString("result_desc", ""));
        result.setParamDesc(jsonObject.optString("param_desc", ""));
        return result;
    }

    public ApiResult() {
        this(true);
    }

    public ApiResult(final boolean status) {
        this(status, 0, "", "");
    }

    public ApiResult(final boolean status, final int code, final String desc, final String paramDesc) {
        this.status = status;
        this.resultCode = code;
        this.resultDesc = desc;
        this.paramDesc = paramDesc;
    }

    /**
     * Copies all four fields one by one; the source must be non-null or the field reads throw.
     */
    public ApiResult(final ApiResult result) {
        this(result.status, result.resultCode, result.resultDesc, result.paramDesc);
    }

    /**
     * A failing put is printed and skipped, and the object is still returned with whatever keys
     * were written before it.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("result_code", resultCode);
            jsonObject.put("result_desc", resultDesc);
            jsonObject.put("param_desc", paramDesc);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getParamDesc() {
        return paramDesc;
    }

    public boolean getStatus() {
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setParamDesc(String paramDesc) {
        this.paramDesc = paramDesc;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
