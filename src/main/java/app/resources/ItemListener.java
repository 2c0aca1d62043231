/*
 * Listener for an item moved between positions and for a selected position.
 */
package app.resources;

public interface ItemListener {
    void onItemMoved(int fromPosition, int toPosition);
    void onItemSelected(int position);
}
