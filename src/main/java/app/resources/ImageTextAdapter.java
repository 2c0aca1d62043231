/*
 * List adapter that shows each string together with an icon taken from a parallel array at the
 * same position.
 */
package app.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageTextAdapter extends ArrayAdapter {
    private String[] texts;
    private int[] imageResIds;

    public ImageTextAdapter(Context context, String[] texts, int[] imageResIds) {
        // getView inflates its own row layout, so this layout id is not used for the rows.
        super(context, android.R.layout.simple_list_item_1, texts);

        this.texts = texts;
        this.imageResIds = imageResIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = this.getContext();
        // Inflates a new row on every call and ignores convertView; imageResIds needs at least as
        // many entries as texts, or indexing throws ArrayIndexOutOfBoundsException.
        View itemView = LayoutInflater.from(context).inflate(2131558527, parent, false);

        ImageView imageView = itemView.findViewById(2131362536);
        imageView.setImageResource(imageResIds[position]);

        TextView textView = itemView.findViewById(2131363521);
        textView.setText(texts[position]);

        return itemView;
    }

}
