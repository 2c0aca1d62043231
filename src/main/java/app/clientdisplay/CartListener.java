package app.clientdisplay;

import app.model.DocumentItem;

import java.util.List;

/**
 * Told the cart's lines after every change (the customer display shows them).
 */
public interface CartListener {
    void onItemsChanged(List<DocumentItem> items);
}
