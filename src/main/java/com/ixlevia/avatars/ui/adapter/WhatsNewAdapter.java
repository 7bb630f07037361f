/*
 * Builds each row in code as a vertical stack of icon, title and image, then binds a WhatsNewData
 * item into it according to the item's type. getItemViewType passes the item's type to
 * RecyclerView, so holders are recycled only among rows of the same type, even though every row
 * has the same layout.
 */
package com.ixlevia.avatars.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.WhatsNewData;

import java.util.List;

/**
 * Rows of the What's new list: type 0 is a text header, type 3 an icon and title over its image
 * (the message is the image's path).
 */
public class WhatsNewAdapter extends RecyclerView.Adapter<WhatsNewAdapter.Holder> {

    private final Context context;
    private final List<WhatsNewData> items;

    public WhatsNewAdapter(Context context, List<WhatsNewData> items) {
        this.context = context;
        this.items = items;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final ImageView image;

        Holder(LinearLayout row, ImageView icon, TextView title, ImageView image) {
            super(row);
            this.icon = icon;
            this.title = title;
            this.image = image;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(context);
        TextView title = new TextView(context);
        ImageView image = new ImageView(context);
        row.addView(icon);
        row.addView(title);
        row.addView(image);
        return new Holder(row, icon, title, image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WhatsNewData item = items.get(position);
        // A header holder is only reused for other type 0 rows, so its icon and image views are
        // never set and stay empty.
        if (item.getType() == 0) {
            holder.title.setText(item.getMessage());
            return;
        }
        holder.icon.setImageResource(item.getIconId());
        // Here the title comes from a string resource id, while the header uses a text message.
        holder.title.setText(item.getTitleId());
        // Only the first entry of getMessages is used, and the bitmap is decoded during binding,
        // before it is set on the view.
        holder.image.setImageBitmap(AvatarPhoto.decodeBitmap(item.getMessages()[0], null, null, null));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }
}
