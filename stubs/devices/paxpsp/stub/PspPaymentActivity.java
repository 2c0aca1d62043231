// Stand-in for the PAX PSP payment app (package com.pax.psptieto, actions android.pax.payment.purchase, .refund,
// .uniReversal and .settle, started by payment.PaymentClient). It is not the vendor's app: it approves every
// request and answers as payment.PaymentClient reads: "rsp_code" 0, "rsp_msg", and for a purchase, refund or
// reversal a new "rrn"; a refund or reversal without "rrn" is refused with code 1. Under Robolectric a test
// registers it for those actions with ShadowPackageManager (addActivityIfNotPresent, addIntentFilterForActivity).
package paxpsp.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

public class PspPaymentActivity extends Activity {
    private static long lastRrn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String action = request.getAction() != null ? request.getAction() : "";
        Intent answer = new Intent();
        boolean needsSale = action.endsWith(".refund") || action.endsWith(".uniReversal");
        if (needsSale && request.getStringExtra("rrn") == null) {
            answer.putExtra("rsp_code", 1);
            answer.putExtra("rsp_msg", "NO ORIGINAL TRANSACTION");
        } else {
            answer.putExtra("rsp_code", 0);
            answer.putExtra("rsp_msg", "APPROVED");
            if (!action.endsWith(".settle")) {
                answer.putExtra("rrn", String.format(Locale.US, "%012d", ++lastRrn));
            }
        }
        setResult(RESULT_OK, answer);
        finish();
    }
}
