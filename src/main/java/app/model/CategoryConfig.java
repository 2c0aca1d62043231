package app.model;

import java.io.Serializable;

/**
 * How a catalogue category (tag) is shown: its name, whether it is shown and its place in the
 * order.
 */
public class CategoryConfig implements Serializable {
    private String name;
    private final boolean visible;
    private final int order;

    public CategoryConfig(String name, boolean visible, int order) {
        this.name = name;
        this.visible = visible;
        this.order = order;
    }

    public CategoryConfig(String name, boolean visible) {
        this(name, visible, Integer.MAX_VALUE);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setCategory(String name) { this.name = name; }
    public boolean isVisible() { return visible; }
    public int getOrder() { return order; }
}
