/*
 * Adapter that shows BaseObjectModel items in a spinner, drawing both the closed spinner and each
 * drop-down row with the same row_spinner layout, whose single text view shows the item's name.
 * Both view callbacks go through rowView, which inflates a row only when none is handed in and
 * otherwise reuses the recycled row and its cached holder.
 */
package com.melbevio.xpressentry.activity.enroll;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.BaseObjectModel;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<BaseObjectModel> {
    /**
     * Reassigned each time a new row is inflated; holds no state between calls.
     */
    LayoutInflater inflater;

    public CustomSpinnerAdapter(Activity activity, int resourceId, int textviewId, ArrayList<BaseObjectModel> list) {

        super(activity, resourceId, textviewId, list);

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rowView(convertView, position);
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return rowView(convertView, position);
    }

    /**
     * Kept in the row's tag so a recycled row skips the findViewById lookup.
     */
    private class viewHolder {
        TextView txtTitle;
    }

    /**
     * The parent is ignored: rows inflate with a null root, so the layout's own root parameters
     * are not applied against the spinner.
     */
    private View rowView(View convertView, int position) {
        BaseObjectModel temp = getItem(position);
        viewHolder holder;
        View rowview = convertView;
        if (rowview == null) {
            holder = new viewHolder();
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowview = inflater.inflate(R.layout.row_spinner, null, false);
            holder.txtTitle = rowview
                    .findViewById(R.id.tv_spinner_row);
            rowview.setTag(holder);
        } else {
            holder = (viewHolder) rowview.getTag();
        }
        // A null item leaves the reused row showing whatever text it already had.
        if (temp != null) {
            holder.txtTitle.setText(temp.getName());
        }
        return rowview;
    }
}
