/*
 * Turns a document into a JSON object with id, number, fiscal number, total and item lines.
 */
package mkassa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Document;
import app.model.DocumentItem;
import w0.NumberUtils;

/** A document as the mKassa app reads it: id, number, fiscal number of the sale, total and items. */
public class DocumentJsonBuilder {

    public JSONObject build(Document doc) {
        JSONObject json = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                // Quantities are rounded to three places, prices and the total to two, and all are
                // made positive, so a return's -2.5 goes out as 2.5.
                items.put(new JSONObject()
                        .put("name", item.getProduct().getName())
                        .put("quantity", Math.abs(NumberUtils.round(item.getQuantity(), 3)))
                        .put("price", Math.abs(NumberUtils.round(item.getPrice(), 2))));
            }
            json.put("id", doc.getUuid());
            json.put("number", doc.getNumber());
            json.put("fiscal_number", doc.getFiscalNumber());
            json.put("total", Math.abs(NumberUtils.round(doc.getTotal(), 2)));
            json.put("items", items);
        } catch (JSONException e) {
            // On a JSON error the object built so far is returned partly filled.
            e.printStackTrace();
        }
        return json;
    }
}
