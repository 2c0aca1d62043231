package app.resources;

/**
 * One row of an ActionPopup: the id reported on a click, its title and its icon.
 */
public class ActionItem {
    private final int id;
    private final int title;
    private final int iconRes;

    public ActionItem(int id, int title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
