package app.ui.base;

/**
 * The host of the menu drawer: a tapped drawer row is handed to it by its menu item id.
 */
public interface MenuHandler {

    void onActionSelected(int itemId);
}
