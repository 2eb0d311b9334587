/*
 * Feeds the navigation drawer's ListView from a list of categories, drawing each row's label and
 * icon and highlighting one position. The selection index is kept here rather than in the
 * ListView. setSelection changes it and redraws, and getView uses it to choose the hover icon and
 * background.
 */
package com.welrevel.thousandone.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrevel.thousandone.R;
import com.welrevel.thousandone.model.Category;

import java.util.ArrayList;

/**
 * The drawer's rows: each category's name and icon, the selected one marked
 */
public class LeftNavAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Category> items;
    /**
     * Starts at 0, so the first row is highlighted before any setSelection call.
     */
    private int selection = 0;

    public LeftNavAdapter(Context context, ArrayList<Category> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Marks the row at the given position as the selected one
     */
    public void setSelection(int position) {
        selection = position;
        // Forces the visible rows to rebind, so both the old and the new selected row repaint.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Category getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the ListView does not supply layout parameters for
            // the row's root.
            convertView = LayoutInflater.from(context).inflate(R.layout.left_nav_item, null);
        }

        Category category = getItem(position);
        ((TextView) convertView.findViewById(R.id.lbl1)).setText(category.getName());

        ImageView img = (ImageView) convertView.findViewById(R.id.img);
        // Both branches set the icon and background, because a recycled row may still carry the
        // highlight from its previous position.
        if (position == selection) {
            img.setImageResource(category.getMenuIconHover());
            convertView.setBackgroundResource(R.color.selected);
        } else {
            img.setImageResource(category.getMenuIcon());
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }
}
