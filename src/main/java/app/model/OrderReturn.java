/*
 * Immutable value holding a returned document's id, its sum and a cash flag, with equals, hashCode
 * and toString based on those values. PARSER builds one from a JSONObject.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class OrderReturn implements Serializable {
    public static final OrderReturn.OrderReturnParser PARSER = new OrderReturn.OrderReturnParser((DefaultConstructorMarker) null);
    private final String id;
    private final double sum;
    private final boolean cash;

    public OrderReturn(String id, double sum, boolean cash) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.sum = sum;
        this.cash = cash;
    }

    public final double getSum() {
        return this.sum;
    }

    public final boolean isCash() {
        return this.cash;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof OrderReturn)) {
            return false;
        } else {
            OrderReturn otherReturn = (OrderReturn) other;
            if (!Intrinsics.areEqual(this.id, otherReturn.id)) {
                return false;
            } else if (Double.compare(this.sum, otherReturn.sum) != 0) {
                return false;
            } else {
                return this.cash == otherReturn.cash;
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the fields in order with multiplier 31. For example, id "", sum 0.0 and cash
        // true give ((0*31+0)*31)+1 = 1.
        int result = this.id.hashCode() * 31 + Double.hashCode(this.sum);
        int shifted = result * 31;
        int cashHash = this.cash ? 1 : 0;
        if (cashHash != 0) {
            cashHash = 1;
        }

        result = shifted + cashHash;
        return result;
    }

    @Override
    public String toString() {
        return "OrderReturn(id=" + this.id + ", sum=" + this.sum + ", isCash=" + this.cash + ")";
    }

    public static final class OrderReturnParser {
        /**
         * Private constructor; the public marker overload is the way to create one, and PARSER
         * uses it.
         */
        private OrderReturnParser() {
        }

        public final OrderReturn parse(JSONObject jo) {
            Intrinsics.checkNotNullParameter(jo, "jo");
            // Missing keys fall back to an empty id, a sum of 0.0 and cash = true, so {} parses to
            // OrderReturn(id=, sum=0.0, isCash=true).
            String id = jo.optString("doc_id", "");
            Intrinsics.checkNotNullExpressionValue(id, "jo.optString(\"doc_id\", \"\")");
            double sum = jo.optDouble("sum", 0.0D);
            boolean cash = jo.optBoolean("cash", true);
            return new OrderReturn(id, sum, cash);
        }

        public OrderReturnParser(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
