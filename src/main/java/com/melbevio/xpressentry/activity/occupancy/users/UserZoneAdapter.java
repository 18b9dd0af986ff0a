/*
 * Shows the people currently in a zone as a RecyclerView list, where each row has a collapsed and
 * an expanded layout and a tap switches between them. The constructor keeps the full list and a
 * filtered list, and both start as the same instance. getFilter replaces only the filtered
 * reference, and binding and item count always read that reference. On each bind the row takes its
 * sizes from ViewSizeModel, fills both layouts with the same person's data, and restores the
 * expanded state stored on the model.
 */
package com.melbevio.xpressentry.activity.occupancy.users;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.occupancy.ViewSizeModel;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

public class UserZoneAdapter extends RecyclerView.Adapter<UserZoneAdapter.ViewHolder> implements Filterable {

    /**
     * The first list is the full source that filtering searches. The second is what the adapter
     * currently displays, and it may be the same instance or a new list built by the filter.
     */
    private ArrayList<UserZoneModel> userZoneModelArrayList, userZoneModelArrayListFiltered;
    private Context context;

    /**
     * Both fields point at the caller's list, so changes made to that list are visible here until
     * a filter result with a separate list is published.
     */
    UserZoneAdapter(Context context, ArrayList<UserZoneModel> userZoneModelArrayList) {
        this.userZoneModelArrayList = userZoneModelArrayList;
        this.userZoneModelArrayListFiltered = userZoneModelArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_zones_users, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Returning early on an empty list skips both sizing and binding for the holder.
        if (userZoneModelArrayListFiltered == null || userZoneModelArrayListFiltered.isEmpty())
            return;

        // Sizes are applied again on every bind, so a recycled holder picks up the current
        // ViewSizeModel values.
        setViewSizes(holder);
        // Any position past the last index leaves the holder as it is; for example, with 3 items,
        // position 3 returns here.
        if (position > userZoneModelArrayListFiltered.size() - 1) {
            return;
        }
        UserZoneModel userZoneModel = userZoneModelArrayListFiltered.get(position);
        // Both name views show "Last, First" through MessageFormat, so each layout reads the same.
        holder.tvName.setText(MessageFormat.format("{0}, {1}",userZoneModel.getLastName(),userZoneModel.getFirstName()));
        holder.tvName2.setText(MessageFormat.format("{0}, {1}",userZoneModel.getLastName(),userZoneModel.getFirstName()));
        holder.tvBadgeNumber.setText(context.getString(R.string.badge, userZoneModel.getBadgeNo()));
        holder.tvTimeInZone1.setText(userZoneModel.getTimeStamp());
        holder.tvTimeInZone2.setText(MessageFormat.format("{0}: {1}",context.getString(R.string.time_in),userZoneModel.getTimeStamp()));

        // The same picture, chosen from gender and image path, goes into the small and the big
        // image view.
        XPEUserImageDisplayHelper.getInstance(context).displayUserImage(userZoneModel.getGender(), userZoneModel.getImagePath(), holder.ivUserImage);
        XPEUserImageDisplayHelper.getInstance(context).displayUserImage(userZoneModel.getGender(), userZoneModel.getImagePath(), holder.ivUserImage2);

        // The holder may last have shown another person, so visibility is set from this model's
        // flag instead of being left over.
        setExpandOrCollapseView(holder, userZoneModel);

        // Each bind sets a new listener that captures this row's model. The toggle decides from
        // the child layout's current visibility and writes the result back to the model so a later
        // rebind shows the same state.
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.llUserChild.getVisibility() == View.VISIBLE) {
                    holder.llUserChild.setVisibility(View.GONE);
                    holder.llUserMain.setVisibility(View.VISIBLE);
                    userZoneModel.setExpanded(false);
                } else {
                    holder.llUserChild.setVisibility(View.VISIBLE);
                    holder.llUserMain.setVisibility(View.GONE);
                    userZoneModel.setExpanded(true);
                }
            }
        });

    }

    /**
     * Expanded means llUserChild is visible and llUserMain is gone; collapsed is the reverse.
     */
    private void setExpandOrCollapseView(ViewHolder holder, UserZoneModel userZoneModel) {
        if (userZoneModel.isExpanded()) {
            holder.llUserChild.setVisibility(View.VISIBLE);
            holder.llUserMain.setVisibility(View.GONE);
            userZoneModel.setExpanded(true);
        } else {
            holder.llUserChild.setVisibility(View.GONE);
            holder.llUserMain.setVisibility(View.VISIBLE);
            userZoneModel.setExpanded(false);
        }
    }

    @Override
    public int getItemCount() {

        // A null filtered list counts as zero rows.
        if (userZoneModelArrayListFiltered == null)
            return 0;
        return userZoneModelArrayListFiltered.size();

    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter over the adapter's current full list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                ArrayList<UserZoneModel> result;

                // An empty query gives back the full list itself, not a copy, so the two fields
                // share one instance again.
                if (charString.isEmpty()) {
                    result = userZoneModelArrayList;
                } else {
                    ArrayList<UserZoneModel> filteredList = new ArrayList<>();

                    // A person matches if the query appears in the name, or in first+last or
                    // last+first with spaces removed, or in the badge number. For example, the
                    // query "doe ja" becomes "doeja", which is found in "doejane" (last name Doe,
                    // first name Jane). The badge check uses the raw query and is case-sensitive.
                    for (UserZoneModel userZoneModel : userZoneModelArrayList) {
                        String firstNameLastName = userZoneModel.getFirstName().toLowerCase() + userZoneModel.getLastName().toLowerCase();
                        String lastNameFirstName = userZoneModel.getLastName().toLowerCase() + userZoneModel.getFirstName().toLowerCase();

                        if (userZoneModel.getName().toLowerCase().contains(charString.toLowerCase())
                                || firstNameLastName.trim().contains(charString.toLowerCase().replace(" ", ""))
                                || lastNameFirstName.trim().contains(charString.trim().toLowerCase().replace(" ", ""))
                                || userZoneModel.getBadgeNo().contains(charSequence)
                        ) {
                            filteredList.add(userZoneModel);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // The new list replaces the displayed reference, and every row is redrawn because
                // no finer change notice is sent.
                userZoneModelArrayListFiltered = (ArrayList<UserZoneModel>) filterResults.values;
                notifyDataSetChanged();

            }
        };
    }

    /**
     * Toggles a view between gone and a fixed height. The target height comes from the view's tag,
     * and if that is absent or zero it is 80dp converted to pixels, for example 160px at density
     * 2. Showing makes the view visible and grows it from 0; hiding shrinks it to 0 while a 200ms
     * fade runs, and the view is set to GONE only when the fade ends.
     */
    private void animateVisibility(final View myCustomView) {
        int finalHeight = 0;
        ValueAnimator valueAnimator;

        if (myCustomView.getTag() != null) {
            finalHeight = (int) myCustomView.getTag();
        }

        if (finalHeight == 0) {
            finalHeight = (int) (80 * context.getResources().getDisplayMetrics().density);
        }

        if (myCustomView.getVisibility() == View.GONE) {
            myCustomView.setVisibility(View.VISIBLE);
            myCustomView.setEnabled(true);
            valueAnimator = ValueAnimator.ofInt(0, finalHeight);
        } else {
            valueAnimator = ValueAnimator.ofInt(finalHeight, 0);
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myCustomView.setVisibility(View.GONE);
                    myCustomView.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            myCustomView.startAnimation(fadeOut);
        }
        valueAnimator.setDuration(200L);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Each frame writes the animated value into the layout height and asks for a new
                // layout so the parent resizes with it.
                myCustomView.getLayoutParams().height = value.intValue();
                myCustomView.requestLayout();
            }
        });

        valueAnimator.start();
        // Storing the height lets the next call reuse it without measuring again.
        myCustomView.setTag(finalHeight);

    }


    /**
     * Turns the view a further half turn from the angle saved in its tag. For example, a tag of
     * 180 animates from 180 to 360 degrees and saves 0, so the next call runs from 0 to 180.
     */
    private void rotateViewBy180(View view) {
        int currentRotation = 0;
        if (view.getTag() != null) {
            currentRotation = (int) view.getTag();
        }
        float fromDegrees = currentRotation;
        currentRotation += 180;
        float toDegrees = currentRotation;
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, toDegrees);
        rotateAnimator.setDuration(500);
        rotateAnimator.start();
        currentRotation %= 360;
        view.setTag(currentRotation);
    }

    /**
     * Holds both layouts of a row. Views ending in 2 show the same data a second time, and the
     * small and big image views are sized apart in setViewSizes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        ImageView ivUserImage, ivArrow, ivUserImage2, ivArrow2;
        TextView tvBadgeNumber, tvTimeInZone1, tvTimeInZone2, tvName, tvName2;
        LinearLayout llMain, llUserChild, llUserMain;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivUserImage = itemView.findViewById(R.id.ivUserImage);
            ivUserImage2 = itemView.findViewById(R.id.ivUserImage2);
            tvBadgeNumber = itemView.findViewById(R.id.tvBadgeNumber);
            tvTimeInZone1 = itemView.findViewById(R.id.tvTimeInZone1);
            tvTimeInZone2 = itemView.findViewById(R.id.tvTimeInZone2);
            llMain = itemView.findViewById(R.id.llMain);
            llUserMain = itemView.findViewById(R.id.llUserMain);
            llUserChild = itemView.findViewById(R.id.llUserChild);
            tvName = itemView.findViewById(R.id.tvName);
            tvName2 = itemView.findViewById(R.id.tvName2);
            ivArrow = itemView.findViewById(R.id.ivArrow);
            ivArrow2 = itemView.findViewById(R.id.ivArrow2);
        }

    }

    /**
     * Text sizes go through TextView.setTextSize, which treats the value as scaled pixels. The
     * image and arrow sizes are written into the layout params as pixel widths and heights.
     */
    private void setViewSizes(@NonNull UserZoneAdapter.ViewHolder holder) {
        holder.tvName.setTextSize(ViewSizeModel.getTextSize());
        holder.tvName2.setTextSize(ViewSizeModel.getTextSize());
        holder.tvBadgeNumber.setTextSize(ViewSizeModel.getTextSize());
        holder.tvTimeInZone2.setTextSize(ViewSizeModel.getTextSize());
        holder.tvTimeInZone1.setTextSize(ViewSizeModel.getTextSize());

        holder.ivUserImage.getLayoutParams().height=ViewSizeModel.getSmallImageSize();
        holder.ivUserImage.getLayoutParams().width=ViewSizeModel.getSmallImageSize();

        holder.ivUserImage2.getLayoutParams().height=ViewSizeModel.getBigImageSize();
        holder.ivUserImage2.getLayoutParams().width=ViewSizeModel.getBigImageSize();

        holder.ivArrow.getLayoutParams().height=ViewSizeModel.getArrowSize();
        holder.ivArrow.getLayoutParams().width=ViewSizeModel.getArrowSize();
        holder.ivArrow2.getLayoutParams().height=ViewSizeModel.getArrowSize();
        holder.ivArrow2.getLayoutParams().width=ViewSizeModel.getArrowSize();
    }
}
