/*
 * Holds typed references to the views of the settings2_panel_manage_categories layout: a group
 * switch, two RecyclerViews, three TextViews, and the LinearLayouts around them. The inflate
 * overloads create the tree and pass it to bind, which finds each child by id in a fixed order and
 * throws NullPointerException for the first one missing. Only when every lookup succeeds does bind
 * call the private constructor. The root LinearLayout is kept both as rootView and as
 * settings2ManageCategoriesPanel.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evnenix.tv.R;

public final class Settings2PanelManageCategoriesBinding implements ViewBinding {

    /**
     * Same object as settings2ManageCategoriesPanel; getRoot hands it back as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout settings2ManageCategoriesColumns;

    @NonNull
    public final LinearLayout settings2ManageCategoriesGroupRow;

    @NonNull
    public final SwitchMaterial settings2ManageCategoriesGroupSwitch;

    @NonNull
    public final TextView settings2ManageCategoriesMovieCountText;

    @NonNull
    public final RecyclerView settings2ManageCategoriesMovieRecycler;

    @NonNull
    public final TextView settings2ManageCategoriesNoteText;

    /**
     * Not found by id: bind fills it by casting the root.
     */
    @NonNull
    public final LinearLayout settings2ManageCategoriesPanel;

    @NonNull
    public final TextView settings2ManageCategoriesTvCountText;

    @NonNull
    public final RecyclerView settings2ManageCategoriesTvRecycler;

    /**
     * Private, so every instance comes from bind with all children already checked non-null.
     */
    private Settings2PanelManageCategoriesBinding(@NonNull LinearLayout rootView,
        @NonNull LinearLayout settings2ManageCategoriesColumns,
        @NonNull LinearLayout settings2ManageCategoriesGroupRow,
        @NonNull SwitchMaterial settings2ManageCategoriesGroupSwitch,
        @NonNull TextView settings2ManageCategoriesMovieCountText,
        @NonNull RecyclerView settings2ManageCategoriesMovieRecycler,
        @NonNull TextView settings2ManageCategoriesNoteText,
        @NonNull LinearLayout settings2ManageCategoriesPanel,
        @NonNull TextView settings2ManageCategoriesTvCountText,
        @NonNull RecyclerView settings2ManageCategoriesTvRecycler) {
        this.rootView = rootView;
        this.settings2ManageCategoriesColumns = settings2ManageCategoriesColumns;
        this.settings2ManageCategoriesGroupRow = settings2ManageCategoriesGroupRow;
        this.settings2ManageCategoriesGroupSwitch = settings2ManageCategoriesGroupSwitch;
        this.settings2ManageCategoriesMovieCountText = settings2ManageCategoriesMovieCountText;
        this.settings2ManageCategoriesMovieRecycler = settings2ManageCategoriesMovieRecycler;
        this.settings2ManageCategoriesNoteText = settings2ManageCategoriesNoteText;
        this.settings2ManageCategoriesPanel = settings2ManageCategoriesPanel;
        this.settings2ManageCategoriesTvCountText = settings2ManageCategoriesTvCountText;
        this.settings2ManageCategoriesTvRecycler = settings2ManageCategoriesTvRecycler;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Settings2PanelManageCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root is neither given parent layout params nor attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Settings2PanelManageCategoriesBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false, so a non-null parent only informs the root's layout
        // params; the explicit addView below does any attaching.
        View root = inflater.inflate(R.layout.settings2_panel_manage_categories, parent, false);
        // Requires a non-null parent when true; otherwise addView on null throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Settings2PanelManageCategoriesBinding bind(@NonNull View rootView) {
        // On a missing view, id holds the one that was not found.
        int id;
        // id is set just before each lookup, so a break leaves it naming the view not found. For
        // example, with no settings2ManageCategoriesGroupSwitch, the columns and group row lookups
        // pass, the third breaks, and id equals R.id.settings2ManageCategoriesGroupSwitch. The
        // movie, note and TV views are never searched.
        missingId: {
            id = R.id.settings2ManageCategoriesColumns;
            LinearLayout settings2ManageCategoriesColumns = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesColumns == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesGroupRow;
            LinearLayout settings2ManageCategoriesGroupRow = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesGroupRow == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesGroupSwitch;
            // Declared as the Material switch type, so the layout must hold that class, or a
            // subclass, under this id to match the declared type.
            SwitchMaterial settings2ManageCategoriesGroupSwitch = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesGroupSwitch == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesMovieCountText;
            TextView settings2ManageCategoriesMovieCountText = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesMovieCountText == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesMovieRecycler;
            // The movie and TV lists are separate RecyclerViews, each found by its own id.
            RecyclerView settings2ManageCategoriesMovieRecycler = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesMovieRecycler == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesNoteText;
            TextView settings2ManageCategoriesNoteText = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesNoteText == null) {
                break missingId;
            }

            // The root doubles as the panel. A root that is not a LinearLayout throws
            // ClassCastException here, after six successful lookups.
            LinearLayout settings2ManageCategoriesPanel = (LinearLayout) rootView;

            id = R.id.settings2ManageCategoriesTvCountText;
            TextView settings2ManageCategoriesTvCountText = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesTvCountText == null) {
                break missingId;
            }

            id = R.id.settings2ManageCategoriesTvRecycler;
            RecyclerView settings2ManageCategoriesTvRecycler = ViewBindings.findChildViewById(rootView, id);
            if (settings2ManageCategoriesTvRecycler == null) {
                break missingId;
            }

            // The first argument and settings2ManageCategoriesPanel are the same LinearLayout,
            // cast twice.
            return new Settings2PanelManageCategoriesBinding((LinearLayout) rootView,
                    settings2ManageCategoriesColumns, settings2ManageCategoriesGroupRow,
                    settings2ManageCategoriesGroupSwitch, settings2ManageCategoriesMovieCountText,
                    settings2ManageCategoriesMovieRecycler, settings2ManageCategoriesNoteText,
                    settings2ManageCategoriesPanel, settings2ManageCategoriesTvCountText,
                    settings2ManageCategoriesTvRecycler);
        }
        // Reached only by a break. getResourceName turns the numeric id into a package:type/entry
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
