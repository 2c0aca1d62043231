package sber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the terminal's result message: a JSON object (ERROR, OPERATION, AMOUNT, RRN, REQUEST_ID,
 * CHEQUE). A message that is not one is handed back as it came.
 */
public class ResponseParser {

    public String parse(String message) {
        try {
            return new JSONObject(message).toString();
        } catch (JSONException | NullPointerException e) {
            return message;
        }
    }
}
