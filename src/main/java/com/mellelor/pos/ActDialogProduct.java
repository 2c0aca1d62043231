package com.mellelor.pos;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.Product;
import w0.NumberUtils;

/**
 * A product's card, opened from the sale screen's product list: "arg_object" is the Product; its
 * name, barcode and price are shown.
 */
public class ActDialogProduct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dialog_product);
        Product product = (Product) getIntent().getSerializableExtra("arg_object");
        if (product == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.product_card_name)).setText(product.getName());
        ((TextView) findViewById(R.id.product_card_barcode)).setText(product.getBarcode());
        ((TextView) findViewById(R.id.product_card_price)).setText(NumberUtils.formatAmount(product.getPrice()));
    }
}
