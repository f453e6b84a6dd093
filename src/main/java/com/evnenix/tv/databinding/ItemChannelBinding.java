package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * Holds the nine required child views of one item_channel row. Every field is non-null once bind
 * returns.
 */
public final class ItemChannelBinding implements ViewBinding {
    public final ImageView channelFavouriteButton;
    public final TextView channelLiveBadge;
    public final TextView channelLogoTile;
    public final TextView channelNumberText;
    public final TextView channelProgrammeText;
    public final View channelProgressFill;
    public final FrameLayout channelProgressTrack;
    public final TextView channelTimeText;
    public final TextView channelTitleText;
    private final LinearLayout rootView;

    private ItemChannelBinding(LinearLayout rootView, ImageView channelFavouriteButton, TextView channelLiveBadge, TextView channelLogoTile, TextView channelNumberText, TextView channelProgrammeText, View channelProgressFill, FrameLayout channelProgressTrack, TextView channelTimeText, TextView channelTitleText) {
        this.rootView = rootView;
        this.channelFavouriteButton = channelFavouriteButton;
        this.channelLiveBadge = channelLiveBadge;
        this.channelLogoTile = channelLogoTile;
        this.channelNumberText = channelNumberText;
        this.channelProgrammeText = channelProgrammeText;
        this.channelProgressFill = channelProgressFill;
        this.channelProgressTrack = channelProgressTrack;
        this.channelTimeText = channelTimeText;
        this.channelTitleText = channelTitleText;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemChannelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is always false here, so the return is the row itself. parent must be non-null
     * when attachToParent is true, or addView throws.
     */
    public static ItemChannelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemChannelBinding bind(View rootView) {
        String missingId;
        // Views are looked up in field order, and the first absent one ends the search. id keeps
        // that view's ID for the error message.
        int id = R.id.channelFavouriteButton;
        ImageView favouriteButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (favouriteButton != null) {
            id = R.id.channelLiveBadge;
            TextView liveBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (liveBadge != null) {
                id = R.id.channelLogoTile;
                TextView logoTileView = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (logoTileView != null) {
                    id = R.id.channelNumberText;
                    TextView numberView = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (numberView != null) {
                        id = R.id.channelProgrammeText;
                        TextView programmeView = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (programmeView != null) {
                            id = R.id.channelProgressFill;
                            // The progress fill is kept as a plain View, so a view of any type
                            // with this ID binds without a cast.
                            View progressFillView = ViewBindings.findChildViewById(rootView, id);
                            if (progressFillView != null) {
                                id = R.id.channelProgressTrack;
                                // The track must be a FrameLayout. A view of another type with
                                // this ID throws ClassCastException.
                                FrameLayout progressTrackView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                if (progressTrackView != null) {
                                    id = R.id.channelTimeText;
                                    TextView timeView = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (timeView != null) {
                                        id = R.id.channelTitleText;
                                        TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (titleView != null) {
                                            // The root is cast to LinearLayout. A root of another
                                            // type throws ClassCastException here rather than
                                            // later.
                                            ItemChannelBinding itemChannelBinding = new ItemChannelBinding((LinearLayout) rootView, favouriteButton, liveBadge, logoTileView, numberView, programmeView, progressFillView, progressTrackView, timeView, titleView);
                                            return itemChannelBinding;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the package:type/entry form, so the message carries the full
        // resource name.
        missingId = rootView.getResources().getResourceName(id);
        String str = "Missing required view with ID: ";
        throw new NullPointerException(str.concat(missingId));
    }
}
