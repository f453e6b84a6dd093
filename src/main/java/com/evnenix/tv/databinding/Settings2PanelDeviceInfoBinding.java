/*
 * Holds typed references to the views of the settings2_panel_device_info layout: nine TextViews,
 * three LinearLayouts, a FrameLayout with an ImageView, and the ScrollView root. The inflate
 * overloads create the tree from that layout, and bind resolves every child by id before building
 * an instance through the private constructor. A single missing child makes bind throw
 * NullPointerException with that child's resource name, so a binding never holds a partial set of
 * views. Callers that already have an inflated tree can call bind directly.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class Settings2PanelDeviceInfoBinding implements ViewBinding {

    /**
     * Same object as settings2DeviceInfoPanel, because bind passes the root ScrollView for both.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView settings2DeviceInfoAppVersionText;

    @NonNull
    public final LinearLayout settings2DeviceInfoColumns;

    @NonNull
    public final TextView settings2DeviceInfoConnectionText;

    @NonNull
    public final LinearLayout settings2DeviceInfoDeviceCard;

    @NonNull
    public final TextView settings2DeviceInfoDeviceIdText;

    @NonNull
    public final TextView settings2DeviceInfoIpText;

    @NonNull
    public final TextView settings2DeviceInfoModelText;

    @NonNull
    public final LinearLayout settings2DeviceInfoNetworkColumn;

    @NonNull
    public final TextView settings2DeviceInfoNetworkText;

    /**
     * Not found by id: it is the root view cast to ScrollView.
     */
    @NonNull
    public final ScrollView settings2DeviceInfoPanel;

    @NonNull
    public final FrameLayout settings2DeviceInfoRing;

    @NonNull
    public final ImageView settings2DeviceInfoRingIcon;

    @NonNull
    public final TextView settings2DeviceInfoText;

    @NonNull
    public final TextView settings2DeviceInfoWebsiteText;

    /**
     * Private, so instances come only from bind, which has already checked every child argument
     * for null.
     */
    private Settings2PanelDeviceInfoBinding(
        @NonNull ScrollView rootView,
        @NonNull TextView settings2DeviceInfoAppVersionText,
        @NonNull LinearLayout settings2DeviceInfoColumns,
        @NonNull TextView settings2DeviceInfoConnectionText,
        @NonNull LinearLayout settings2DeviceInfoDeviceCard,
        @NonNull TextView settings2DeviceInfoDeviceIdText,
        @NonNull TextView settings2DeviceInfoIpText,
        @NonNull TextView settings2DeviceInfoModelText,
        @NonNull LinearLayout settings2DeviceInfoNetworkColumn,
        @NonNull TextView settings2DeviceInfoNetworkText,
        @NonNull ScrollView settings2DeviceInfoPanel,
        @NonNull FrameLayout settings2DeviceInfoRing,
        @NonNull ImageView settings2DeviceInfoRingIcon,
        @NonNull TextView settings2DeviceInfoText,
        @NonNull TextView settings2DeviceInfoWebsiteText
    ) {
        this.rootView = rootView;
        this.settings2DeviceInfoAppVersionText = settings2DeviceInfoAppVersionText;
        this.settings2DeviceInfoColumns = settings2DeviceInfoColumns;
        this.settings2DeviceInfoConnectionText = settings2DeviceInfoConnectionText;
        this.settings2DeviceInfoDeviceCard = settings2DeviceInfoDeviceCard;
        this.settings2DeviceInfoDeviceIdText = settings2DeviceInfoDeviceIdText;
        this.settings2DeviceInfoIpText = settings2DeviceInfoIpText;
        this.settings2DeviceInfoModelText = settings2DeviceInfoModelText;
        this.settings2DeviceInfoNetworkColumn = settings2DeviceInfoNetworkColumn;
        this.settings2DeviceInfoNetworkText = settings2DeviceInfoNetworkText;
        this.settings2DeviceInfoPanel = settings2DeviceInfoPanel;
        this.settings2DeviceInfoRing = settings2DeviceInfoRing;
        this.settings2DeviceInfoRingIcon = settings2DeviceInfoRingIcon;
        this.settings2DeviceInfoText = settings2DeviceInfoText;
        this.settings2DeviceInfoWebsiteText = settings2DeviceInfoWebsiteText;
    }

    /**
     * Narrows the ViewBinding return type to ScrollView, so callers need no cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static Settings2PanelDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflating with no parent and no attachment. The root then carries only the
        // layout params the layout file itself produces.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Settings2PanelDeviceInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
        boolean attachToParent) {
        // The inflater never attaches the view itself. A non-null parent only shapes the root's
        // layout params, and attaching is left to the branch below.
        View root = inflater.inflate(R.layout.settings2_panel_device_info, parent, false);
        // addView runs only on request. Passing true with a null parent throws
        // NullPointerException before bind is reached.
        if (attachToParent) {
            parent.addView(root);
        }
        // Delegates to bind, so an inflated tree missing a required child fails the same way as a
        // direct bind call.
        return bind(root);
    }

    @NonNull
    public static Settings2PanelDeviceInfoBinding bind(@NonNull View rootView) {
        // On a missing view, id holds the one that was not found.
        int id;
        // The labeled block turns each failed lookup into a jump past the return statement.
        // Because id is assigned just before each search, it still holds the failing id after the
        // break. For example, if settings2DeviceInfoIpText is absent, the five lookups before it
        // succeed, the sixth breaks, and the exception names settings2DeviceInfoIpText. Views
        // after it are not searched.
        missingId: {
            id = R.id.settings2DeviceInfoAppVersionText;
            TextView settings2DeviceInfoAppVersionText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoAppVersionText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoColumns;
            LinearLayout settings2DeviceInfoColumns = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoColumns == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoConnectionText;
            TextView settings2DeviceInfoConnectionText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoConnectionText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoDeviceCard;
            LinearLayout settings2DeviceInfoDeviceCard = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoDeviceCard == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoDeviceIdText;
            TextView settings2DeviceInfoDeviceIdText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoDeviceIdText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoIpText;
            TextView settings2DeviceInfoIpText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoIpText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoModelText;
            TextView settings2DeviceInfoModelText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoModelText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoNetworkColumn;
            LinearLayout settings2DeviceInfoNetworkColumn = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoNetworkColumn == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoNetworkText;
            TextView settings2DeviceInfoNetworkText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoNetworkText == null) {
                break missingId;
            }

            // The root doubles as the panel field. A root of another type throws
            // ClassCastException here, after the nine lookups above have passed.
            ScrollView settings2DeviceInfoPanel = (ScrollView) rootView;

            // The ring container and its icon are looked up separately, each by its own id, like
            // every other child.
            id = R.id.settings2DeviceInfoRing;
            FrameLayout settings2DeviceInfoRing = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoRing == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoRingIcon;
            ImageView settings2DeviceInfoRingIcon = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoRingIcon == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoText;
            TextView settings2DeviceInfoText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoText == null) {
                break missingId;
            }

            id = R.id.settings2DeviceInfoWebsiteText;
            TextView settings2DeviceInfoWebsiteText = ViewBindings.findChildViewById(rootView, id);
            if (settings2DeviceInfoWebsiteText == null) {
                break missingId;
            }

            // Casts rootView again for the first argument instead of reusing
            // settings2DeviceInfoPanel. Both refer to the same object, so rootView and
            // settings2DeviceInfoPanel end up identical.
            return new Settings2PanelDeviceInfoBinding((ScrollView) rootView,
                    settings2DeviceInfoAppVersionText, settings2DeviceInfoColumns,
                    settings2DeviceInfoConnectionText, settings2DeviceInfoDeviceCard,
                    settings2DeviceInfoDeviceIdText, settings2DeviceInfoIpText,
                    settings2DeviceInfoModelText, settings2DeviceInfoNetworkColumn,
                    settings2DeviceInfoNetworkText, settings2DeviceInfoPanel, settings2DeviceInfoRing,
                    settings2DeviceInfoRingIcon, settings2DeviceInfoText,
                    settings2DeviceInfoWebsiteText);
        }
        // This String named missingId does not clash with the label of the same name, since Java
        // keeps labels and variables in separate namespaces. getResourceName turns the int id into
        // a readable package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
