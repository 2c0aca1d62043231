/*
 * Callback that receives a RecyclerView view holder through onHolderBound.
 */
package app.resources;

import androidx.recyclerview.widget.RecyclerView;

public interface HolderCallback {
    void onHolderBound(RecyclerView.ViewHolder holder);
}
