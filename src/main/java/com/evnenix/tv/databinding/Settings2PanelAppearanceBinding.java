/*
 * Holds typed references to the views of the appearance settings panel and builds them from an
 * inflated view tree. Callers can inflate through one of the two inflate overloads, which load
 * R.layout.settings2_panel_appearance and pass the result to bind. They can also call bind
 * directly on a tree they already have. bind looks up each required child by id in a fixed order.
 * It then either builds the binding from all of them or throws, naming the first id it could not
 * find. Once built, the binding only exposes its final fields and the root and never looks views
 * up again, so a view later replaced in the tree is not reflected here.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evnenix.tv.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. The constructor is
 * private, so instances come only from bind, and every instance has passed the full set of
 * lookups.
 */
public final class Settings2PanelAppearanceBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot. bind passes the same
   * object here and to settings2AppearancePanel.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Same ScrollView instance as the root, not a descendant. bind gets it by casting the root
   * rather than by looking up an id.
   */
  @NonNull
  public final ScrollView settings2AppearancePanel;

  /**
   * Like every public field here, it is final and assigned once in the constructor. The reference
   * cannot be swapped, but callers can still change the view itself.
   */
  @NonNull
  public final LinearLayout settings2AppearanceTiles;

  /**
   * One of three FrameLayouts numbered 0 to 2 in the background group. Only numbers 1 and 2 have a
   * matching image field, so code that indexes these by number cannot assume an image exists for
   * index 0.
   */
  @NonNull
  public final FrameLayout settings2BackgroundArt0;

  @NonNull
  public final FrameLayout settings2BackgroundArt1;

  @NonNull
  public final FrameLayout settings2BackgroundArt2;

  /**
   * ShapeableImageView from the Material library. bind requires it like every other child, so a
   * layout without it fails binding whether or not any caller uses it.
   */
  @NonNull
  public final ShapeableImageView settings2BackgroundArtImage1;

  @NonNull
  public final ShapeableImageView settings2BackgroundArtImage2;

  @NonNull
  public final LinearLayout settings2BackgroundOptionsRow;

  /**
   * The options scroll and the options row are bound separately by id. Whatever nesting they have
   * in the layout is neither checked nor expressed by this class.
   */
  @NonNull
  public final HorizontalScrollView settings2BackgroundOptionsScroll;

  @NonNull
  public final LinearLayout settings2BackgroundRow;

  /**
   * Settings here come as a row container plus a TextView for the value. The binding keeps them as
   * separate fields and links a text to its row only through the shared name prefix.
   */
  @NonNull
  public final TextView settings2BackgroundValueText;

  /**
   * Two FrameLayouts, numbered 0 and 1, form the browse layout group, against three in the
   * background group.
   */
  @NonNull
  public final FrameLayout settings2BrowseLayoutArt0;

  @NonNull
  public final FrameLayout settings2BrowseLayoutArt1;

  @NonNull
  public final LinearLayout settings2BrowseLayoutRow;

  @NonNull
  public final TextView settings2BrowseLayoutValueText;

  @NonNull
  public final LinearLayout settings2FontColorOptionsRow;

  @NonNull
  public final HorizontalScrollView settings2FontColorOptionsScroll;

  @NonNull
  public final LinearLayout settings2FontColorRow;

  @NonNull
  public final TextView settings2FontColorValueText;

  @NonNull
  public final LinearLayout settings2FontRow;

  @NonNull
  public final LinearLayout settings2FontSizeRow;

  @NonNull
  public final TextView settings2FontSizeValueText;

  @NonNull
  public final TextView settings2FontValueText;

  /**
   * Highlight color has only a row and a value text, while font color also has an options scroll
   * and an options row.
   */
  @NonNull
  public final LinearLayout settings2HighlightColorRow;

  @NonNull
  public final TextView settings2HighlightColorValueText;

  /**
   * The two home layout cards differ in type: the classic card is a LinearLayout, while the grid
   * card is bound as a plain View.
   */
  @NonNull
  public final LinearLayout settings2HomeLayoutClassicCard;

  /**
   * Typed as View, so callers get only View methods without a cast. The lookup in bind accepts any
   * view class that carries this id.
   */
  @NonNull
  public final View settings2HomeLayoutGridCard;

  @NonNull
  public final TextView settings2HomeLayoutValueText;

  /**
   * Language has only a row and a value text, with no art or options fields.
   */
  @NonNull
  public final LinearLayout settings2LanguageRow;

  @NonNull
  public final TextView settings2LanguageValueText;

  /**
   * Poster settings span three rows: corner, labels and size. Corner and size each carry a value
   * text, while labels carries a switch instead.
   */
  @NonNull
  public final LinearLayout settings2PosterCornerRow;

  @NonNull
  public final TextView settings2PosterCornerValueText;

  @NonNull
  public final LinearLayout settings2PosterLabelsRow;

  /**
   * The only SwitchMaterial in the binding. A view of another class under this id fails in bind
   * with ClassCastException rather than with the missing-view message.
   */
  @NonNull
  public final SwitchMaterial settings2PosterLabelsSwitch;

  @NonNull
  public final LinearLayout settings2PosterSizeRow;

  @NonNull
  public final TextView settings2PosterSizeValueText;

  /**
   * First of four style art views, numbered 0 to 3. Like the grid card, they are bound as plain
   * View.
   */
  @NonNull
  public final View settings2StyleArt0;

  @NonNull
  public final View settings2StyleArt1;

  @NonNull
  public final View settings2StyleArt2;

  @NonNull
  public final View settings2StyleArt3;

  @NonNull
  public final LinearLayout settings2StyleOptionsRow;

  @NonNull
  public final HorizontalScrollView settings2StyleOptionsScroll;

  @NonNull
  public final LinearLayout settings2StyleRow;

  @NonNull
  public final TextView settings2StyleValueText;

  /**
   * Theme badges and cards come in seven named pairs: Amber, Crimson, Emerald, Ocean, Rose, Violet
   * and White. Each pair is a TextView badge plus a LinearLayout card, declared in alphabetical
   * order of the name.
   */
  @NonNull
  public final TextView settings2ThemeAmberBadge;

  @NonNull
  public final LinearLayout settings2ThemeAmberCard;

  /**
   * First of seven theme art views, numbered 0 to 6, the same count as the named theme cards. This
   * class keeps no mapping between an art index and a card.
   */
  @NonNull
  public final View settings2ThemeArt0;

  @NonNull
  public final View settings2ThemeArt1;

  @NonNull
  public final View settings2ThemeArt2;

  @NonNull
  public final View settings2ThemeArt3;

  @NonNull
  public final View settings2ThemeArt4;

  @NonNull
  public final View settings2ThemeArt5;

  @NonNull
  public final View settings2ThemeArt6;

  @NonNull
  public final TextView settings2ThemeCrimsonBadge;

  @NonNull
  public final LinearLayout settings2ThemeCrimsonCard;

  @NonNull
  public final TextView settings2ThemeEmeraldBadge;

  @NonNull
  public final LinearLayout settings2ThemeEmeraldCard;

  @NonNull
  public final TextView settings2ThemeOceanBadge;

  @NonNull
  public final LinearLayout settings2ThemeOceanCard;

  /**
   * Each of the four option groups (background, font color, style and theme) has the same pair of
   * fields: a HorizontalScrollView and a LinearLayout row.
   */
  @NonNull
  public final LinearLayout settings2ThemeOptionsRow;

  @NonNull
  public final HorizontalScrollView settings2ThemeOptionsScroll;

  @NonNull
  public final TextView settings2ThemeRoseBadge;

  @NonNull
  public final LinearLayout settings2ThemeRoseCard;

  /**
   * The theme row is a separate field from the theme options row and the theme cards, so callers
   * reach each one directly instead of walking the tree.
   */
  @NonNull
  public final LinearLayout settings2ThemeRow;

  @NonNull
  public final TextView settings2ThemeValueText;

  @NonNull
  public final TextView settings2ThemeVioletBadge;

  @NonNull
  public final LinearLayout settings2ThemeVioletCard;

  @NonNull
  public final TextView settings2ThemeWhiteBadge;

  @NonNull
  public final LinearLayout settings2ThemeWhiteCard;

  /**
   * The view size art items are TextViews, unlike the View or FrameLayout art items of the other
   * groups, so callers can set text on them without a cast.
   */
  @NonNull
  public final TextView settings2ViewSizeArt0;

  @NonNull
  public final TextView settings2ViewSizeArt1;

  @NonNull
  public final TextView settings2ViewSizeArt2;

  @NonNull
  public final TextView settings2ViewSizeArt3;

  @NonNull
  public final LinearLayout settings2ViewSizeRow;

  @NonNull
  public final TextView settings2ViewSizeValueText;

  /**
   * Private, so bind is the only way to build an instance. It does no null checks of its own and
   * relies on bind breaking out before this call whenever a lookup returns null.
   */
  private Settings2PanelAppearanceBinding(@NonNull ScrollView rootView,
      @NonNull ScrollView settings2AppearancePanel,
      @NonNull LinearLayout settings2AppearanceTiles, @NonNull FrameLayout settings2BackgroundArt0,
      @NonNull FrameLayout settings2BackgroundArt1, @NonNull FrameLayout settings2BackgroundArt2,
      @NonNull ShapeableImageView settings2BackgroundArtImage1,
      @NonNull ShapeableImageView settings2BackgroundArtImage2,
      @NonNull LinearLayout settings2BackgroundOptionsRow,
      @NonNull HorizontalScrollView settings2BackgroundOptionsScroll,
      @NonNull LinearLayout settings2BackgroundRow, @NonNull TextView settings2BackgroundValueText,
      @NonNull FrameLayout settings2BrowseLayoutArt0,
      @NonNull FrameLayout settings2BrowseLayoutArt1,
      @NonNull LinearLayout settings2BrowseLayoutRow,
      @NonNull TextView settings2BrowseLayoutValueText,
      @NonNull LinearLayout settings2FontColorOptionsRow,
      @NonNull HorizontalScrollView settings2FontColorOptionsScroll,
      @NonNull LinearLayout settings2FontColorRow,
      @NonNull TextView settings2FontColorValueText, @NonNull LinearLayout settings2FontRow,
      @NonNull LinearLayout settings2FontSizeRow, @NonNull TextView settings2FontSizeValueText,
      @NonNull TextView settings2FontValueText,
      @NonNull LinearLayout settings2HighlightColorRow,
      @NonNull TextView settings2HighlightColorValueText,
      @NonNull LinearLayout settings2HomeLayoutClassicCard,
      @NonNull View settings2HomeLayoutGridCard,
      @NonNull TextView settings2HomeLayoutValueText,
      @NonNull LinearLayout settings2LanguageRow, @NonNull TextView settings2LanguageValueText,
      @NonNull LinearLayout settings2PosterCornerRow,
      @NonNull TextView settings2PosterCornerValueText,
      @NonNull LinearLayout settings2PosterLabelsRow,
      @NonNull SwitchMaterial settings2PosterLabelsSwitch,
      @NonNull LinearLayout settings2PosterSizeRow,
      @NonNull TextView settings2PosterSizeValueText, @NonNull View settings2StyleArt0,
      @NonNull View settings2StyleArt1, @NonNull View settings2StyleArt2,
      @NonNull View settings2StyleArt3, @NonNull LinearLayout settings2StyleOptionsRow,
      @NonNull HorizontalScrollView settings2StyleOptionsScroll,
      @NonNull LinearLayout settings2StyleRow, @NonNull TextView settings2StyleValueText,
      @NonNull TextView settings2ThemeAmberBadge, @NonNull LinearLayout settings2ThemeAmberCard,
      @NonNull View settings2ThemeArt0, @NonNull View settings2ThemeArt1,
      @NonNull View settings2ThemeArt2, @NonNull View settings2ThemeArt3,
      @NonNull View settings2ThemeArt4, @NonNull View settings2ThemeArt5,
      @NonNull View settings2ThemeArt6, @NonNull TextView settings2ThemeCrimsonBadge,
      @NonNull LinearLayout settings2ThemeCrimsonCard,
      @NonNull TextView settings2ThemeEmeraldBadge,
      @NonNull LinearLayout settings2ThemeEmeraldCard,
      @NonNull TextView settings2ThemeOceanBadge, @NonNull LinearLayout settings2ThemeOceanCard,
      @NonNull LinearLayout settings2ThemeOptionsRow,
      @NonNull HorizontalScrollView settings2ThemeOptionsScroll,
      @NonNull TextView settings2ThemeRoseBadge, @NonNull LinearLayout settings2ThemeRoseCard,
      @NonNull LinearLayout settings2ThemeRow, @NonNull TextView settings2ThemeValueText,
      @NonNull TextView settings2ThemeVioletBadge, @NonNull LinearLayout settings2ThemeVioletCard,
      @NonNull TextView settings2ThemeWhiteBadge, @NonNull LinearLayout settings2ThemeWhiteCard,
      @NonNull TextView settings2ViewSizeArt0, @NonNull TextView settings2ViewSizeArt1,
      @NonNull TextView settings2ViewSizeArt2, @NonNull TextView settings2ViewSizeArt3,
      @NonNull LinearLayout settings2ViewSizeRow,
      @NonNull TextView settings2ViewSizeValueText) {
    // Stored as the root that getRoot returns. bind passes this same reference again as
    // settings2AppearancePanel.
    this.rootView = rootView;
    this.settings2AppearancePanel = settings2AppearancePanel;
    this.settings2AppearanceTiles = settings2AppearanceTiles;
    this.settings2BackgroundArt0 = settings2BackgroundArt0;
    this.settings2BackgroundArt1 = settings2BackgroundArt1;
    this.settings2BackgroundArt2 = settings2BackgroundArt2;
    this.settings2BackgroundArtImage1 = settings2BackgroundArtImage1;
    this.settings2BackgroundArtImage2 = settings2BackgroundArtImage2;
    this.settings2BackgroundOptionsRow = settings2BackgroundOptionsRow;
    this.settings2BackgroundOptionsScroll = settings2BackgroundOptionsScroll;
    this.settings2BackgroundRow = settings2BackgroundRow;
    this.settings2BackgroundValueText = settings2BackgroundValueText;
    this.settings2BrowseLayoutArt0 = settings2BrowseLayoutArt0;
    this.settings2BrowseLayoutArt1 = settings2BrowseLayoutArt1;
    this.settings2BrowseLayoutRow = settings2BrowseLayoutRow;
    this.settings2BrowseLayoutValueText = settings2BrowseLayoutValueText;
    this.settings2FontColorOptionsRow = settings2FontColorOptionsRow;
    this.settings2FontColorOptionsScroll = settings2FontColorOptionsScroll;
    this.settings2FontColorRow = settings2FontColorRow;
    this.settings2FontColorValueText = settings2FontColorValueText;
    this.settings2FontRow = settings2FontRow;
    this.settings2FontSizeRow = settings2FontSizeRow;
    this.settings2FontSizeValueText = settings2FontSizeValueText;
    this.settings2FontValueText = settings2FontValueText;
    this.settings2HighlightColorRow = settings2HighlightColorRow;
    this.settings2HighlightColorValueText = settings2HighlightColorValueText;
    this.settings2HomeLayoutClassicCard = settings2HomeLayoutClassicCard;
    this.settings2HomeLayoutGridCard = settings2HomeLayoutGridCard;
    this.settings2HomeLayoutValueText = settings2HomeLayoutValueText;
    this.settings2LanguageRow = settings2LanguageRow;
    this.settings2LanguageValueText = settings2LanguageValueText;
    this.settings2PosterCornerRow = settings2PosterCornerRow;
    this.settings2PosterCornerValueText = settings2PosterCornerValueText;
    this.settings2PosterLabelsRow = settings2PosterLabelsRow;
    this.settings2PosterLabelsSwitch = settings2PosterLabelsSwitch;
    this.settings2PosterSizeRow = settings2PosterSizeRow;
    this.settings2PosterSizeValueText = settings2PosterSizeValueText;
    this.settings2StyleArt0 = settings2StyleArt0;
    this.settings2StyleArt1 = settings2StyleArt1;
    this.settings2StyleArt2 = settings2StyleArt2;
    this.settings2StyleArt3 = settings2StyleArt3;
    this.settings2StyleOptionsRow = settings2StyleOptionsRow;
    this.settings2StyleOptionsScroll = settings2StyleOptionsScroll;
    this.settings2StyleRow = settings2StyleRow;
    this.settings2StyleValueText = settings2StyleValueText;
    this.settings2ThemeAmberBadge = settings2ThemeAmberBadge;
    this.settings2ThemeAmberCard = settings2ThemeAmberCard;
    this.settings2ThemeArt0 = settings2ThemeArt0;
    this.settings2ThemeArt1 = settings2ThemeArt1;
    this.settings2ThemeArt2 = settings2ThemeArt2;
    this.settings2ThemeArt3 = settings2ThemeArt3;
    this.settings2ThemeArt4 = settings2ThemeArt4;
    this.settings2ThemeArt5 = settings2ThemeArt5;
    this.settings2ThemeArt6 = settings2ThemeArt6;
    this.settings2ThemeCrimsonBadge = settings2ThemeCrimsonBadge;
    this.settings2ThemeCrimsonCard = settings2ThemeCrimsonCard;
    this.settings2ThemeEmeraldBadge = settings2ThemeEmeraldBadge;
    this.settings2ThemeEmeraldCard = settings2ThemeEmeraldCard;
    this.settings2ThemeOceanBadge = settings2ThemeOceanBadge;
    this.settings2ThemeOceanCard = settings2ThemeOceanCard;
    this.settings2ThemeOptionsRow = settings2ThemeOptionsRow;
    this.settings2ThemeOptionsScroll = settings2ThemeOptionsScroll;
    this.settings2ThemeRoseBadge = settings2ThemeRoseBadge;
    this.settings2ThemeRoseCard = settings2ThemeRoseCard;
    this.settings2ThemeRow = settings2ThemeRow;
    this.settings2ThemeValueText = settings2ThemeValueText;
    this.settings2ThemeVioletBadge = settings2ThemeVioletBadge;
    this.settings2ThemeVioletCard = settings2ThemeVioletCard;
    this.settings2ThemeWhiteBadge = settings2ThemeWhiteBadge;
    this.settings2ThemeWhiteCard = settings2ThemeWhiteCard;
    this.settings2ViewSizeArt0 = settings2ViewSizeArt0;
    this.settings2ViewSizeArt1 = settings2ViewSizeArt1;
    this.settings2ViewSizeArt2 = settings2ViewSizeArt2;
    this.settings2ViewSizeArt3 = settings2ViewSizeArt3;
    this.settings2ViewSizeRow = settings2ViewSizeRow;
    this.settings2ViewSizeValueText = settings2ViewSizeValueText;
  }

  /**
   * Returns ScrollView rather than View, which the ViewBinding interface allows through a
   * covariant return, so callers can use scroll methods without a cast. It is the same object as
   * settings2AppearancePanel.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflater cannot build layout params for the root from its layout
   * attributes. The returned root has no layout params until it is added somewhere.
   */
  @NonNull
  public static Settings2PanelAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the panel layout, optionally adds it to parent, then binds it. The parent is passed
   * to the inflater even when not attaching, so that layout params for the root can be generated
   * from the layout's attributes. Passing attachToParent as true needs a non-null parent, because
   * addView is called on it.
   */
  @NonNull
  public static Settings2PanelAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater would return parent instead of
    // the inflated root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.settings2_panel_appearance, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind then throws for a missing view, root stays added
      // to parent.
      parent.addView(root);
    }
    // The same bind used by callers that already have a tree, so both paths apply identical
    // lookups and failure rules.
    return bind(root);
  }

  /**
   * Takes a view whose class is ScrollView or a subclass; any other class throws
   * ClassCastException at the first cast, before any lookup. A null root passes that cast, but
   * every lookup then returns null. The method then ends in a NullPointerException from
   * getResources while building the message, not with the missing-view message.
   */
  @NonNull
  public static Settings2PanelAppearanceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the lookup
    // and its resource name is reported.
    int id;
    // The labeled block works like a jump target: every failed check breaks out of it, and the
    // success path returns from inside. So the lines after the block run only when a view is
    // missing.
    missingId: {
      // The root is taken by cast, not by id. ViewBindings.findChildViewById searches only within
      // the root's direct children and their descendants, so it would not find the root itself.
      ScrollView settings2AppearancePanel = (ScrollView) rootView;

      // id is set before each lookup so that, after a break, it still holds the id just searched
      // for. For example, if this first lookup fails, id equals R.id.settings2AppearanceTiles, and
      // the message ends with that resource's name in package:id/entry form.
      id = R.id.settings2AppearanceTiles;
      // The generic return type is inferred from the variable. A view with this id but another
      // class therefore fails with ClassCastException on this line, not with the missing-view
      // message. If several views share the id, the first match found under the root's children is
      // taken.
      LinearLayout settings2AppearanceTiles = ViewBindings.findChildViewById(rootView, id);
      if (settings2AppearanceTiles == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of the id names, which matches the field order. The
      // order matters only for which id is reported when several are missing, since the search
      // stops at the first.
      id = R.id.settings2BackgroundArt0;
      FrameLayout settings2BackgroundArt0 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundArt0 == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundArt1;
      FrameLayout settings2BackgroundArt1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundArt1 == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundArt2;
      FrameLayout settings2BackgroundArt2 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundArt2 == null) {
        break missingId;
      }

      // The layout must hold a ShapeableImageView or a subclass under this id; a plain ImageView
      // would fail the implicit cast here.
      id = R.id.settings2BackgroundArtImage1;
      ShapeableImageView settings2BackgroundArtImage1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundArtImage1 == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundArtImage2;
      ShapeableImageView settings2BackgroundArtImage2 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundArtImage2 == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundOptionsRow;
      LinearLayout settings2BackgroundOptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundOptionsRow == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundOptionsScroll;
      HorizontalScrollView settings2BackgroundOptionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundOptionsScroll == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundRow;
      LinearLayout settings2BackgroundRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundRow == null) {
        break missingId;
      }

      id = R.id.settings2BackgroundValueText;
      TextView settings2BackgroundValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2BackgroundValueText == null) {
        break missingId;
      }

      id = R.id.settings2BrowseLayoutArt0;
      FrameLayout settings2BrowseLayoutArt0 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BrowseLayoutArt0 == null) {
        break missingId;
      }

      id = R.id.settings2BrowseLayoutArt1;
      FrameLayout settings2BrowseLayoutArt1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2BrowseLayoutArt1 == null) {
        break missingId;
      }

      id = R.id.settings2BrowseLayoutRow;
      LinearLayout settings2BrowseLayoutRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2BrowseLayoutRow == null) {
        break missingId;
      }

      id = R.id.settings2BrowseLayoutValueText;
      TextView settings2BrowseLayoutValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2BrowseLayoutValueText == null) {
        break missingId;
      }

      id = R.id.settings2FontColorOptionsRow;
      LinearLayout settings2FontColorOptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontColorOptionsRow == null) {
        break missingId;
      }

      id = R.id.settings2FontColorOptionsScroll;
      HorizontalScrollView settings2FontColorOptionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontColorOptionsScroll == null) {
        break missingId;
      }

      id = R.id.settings2FontColorRow;
      LinearLayout settings2FontColorRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontColorRow == null) {
        break missingId;
      }

      id = R.id.settings2FontColorValueText;
      TextView settings2FontColorValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontColorValueText == null) {
        break missingId;
      }

      // Font, font size and font color each have their own row. Of the three, only font color also
      // has an options scroll and an options row.
      id = R.id.settings2FontRow;
      LinearLayout settings2FontRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontRow == null) {
        break missingId;
      }

      id = R.id.settings2FontSizeRow;
      LinearLayout settings2FontSizeRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontSizeRow == null) {
        break missingId;
      }

      id = R.id.settings2FontSizeValueText;
      TextView settings2FontSizeValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontSizeValueText == null) {
        break missingId;
      }

      id = R.id.settings2FontValueText;
      TextView settings2FontValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2FontValueText == null) {
        break missingId;
      }

      id = R.id.settings2HighlightColorRow;
      LinearLayout settings2HighlightColorRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2HighlightColorRow == null) {
        break missingId;
      }

      id = R.id.settings2HighlightColorValueText;
      TextView settings2HighlightColorValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2HighlightColorValueText == null) {
        break missingId;
      }

      id = R.id.settings2HomeLayoutClassicCard;
      LinearLayout settings2HomeLayoutClassicCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2HomeLayoutClassicCard == null) {
        break missingId;
      }

      // Required like the rest, but typed as View, so any view class passes the implicit cast.
      // Only the view's absence can fail this step.
      id = R.id.settings2HomeLayoutGridCard;
      View settings2HomeLayoutGridCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2HomeLayoutGridCard == null) {
        break missingId;
      }

      id = R.id.settings2HomeLayoutValueText;
      TextView settings2HomeLayoutValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2HomeLayoutValueText == null) {
        break missingId;
      }

      id = R.id.settings2LanguageRow;
      LinearLayout settings2LanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2LanguageRow == null) {
        break missingId;
      }

      id = R.id.settings2LanguageValueText;
      TextView settings2LanguageValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2LanguageValueText == null) {
        break missingId;
      }

      id = R.id.settings2PosterCornerRow;
      LinearLayout settings2PosterCornerRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterCornerRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterCornerValueText;
      TextView settings2PosterCornerValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterCornerValueText == null) {
        break missingId;
      }

      id = R.id.settings2PosterLabelsRow;
      LinearLayout settings2PosterLabelsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterLabelsRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterLabelsSwitch;
      SwitchMaterial settings2PosterLabelsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterLabelsSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PosterSizeRow;
      LinearLayout settings2PosterSizeRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterSizeRow == null) {
        break missingId;
      }

      id = R.id.settings2PosterSizeValueText;
      TextView settings2PosterSizeValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2PosterSizeValueText == null) {
        break missingId;
      }

      // The four style art lookups return plain View, so, like the grid card, they can fail only
      // when the view is absent, never because of its type.
      id = R.id.settings2StyleArt0;
      View settings2StyleArt0 = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleArt0 == null) {
        break missingId;
      }

      id = R.id.settings2StyleArt1;
      View settings2StyleArt1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleArt1 == null) {
        break missingId;
      }

      id = R.id.settings2StyleArt2;
      View settings2StyleArt2 = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleArt2 == null) {
        break missingId;
      }

      id = R.id.settings2StyleArt3;
      View settings2StyleArt3 = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleArt3 == null) {
        break missingId;
      }

      id = R.id.settings2StyleOptionsRow;
      LinearLayout settings2StyleOptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleOptionsRow == null) {
        break missingId;
      }

      id = R.id.settings2StyleOptionsScroll;
      HorizontalScrollView settings2StyleOptionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleOptionsScroll == null) {
        break missingId;
      }

      id = R.id.settings2StyleRow;
      LinearLayout settings2StyleRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleRow == null) {
        break missingId;
      }

      id = R.id.settings2StyleValueText;
      TextView settings2StyleValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2StyleValueText == null) {
        break missingId;
      }

      id = R.id.settings2ThemeAmberBadge;
      TextView settings2ThemeAmberBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeAmberBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeAmberCard;
      LinearLayout settings2ThemeAmberCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeAmberCard == null) {
        break missingId;
      }

      // Seven theme art lookups, numbered 0 to 6, each required. A further art view added to the
      // layout would not be bound unless a field, lookup and constructor argument are added here
      // too.
      id = R.id.settings2ThemeArt0;
      View settings2ThemeArt0 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt0 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt1;
      View settings2ThemeArt1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt1 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt2;
      View settings2ThemeArt2 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt2 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt3;
      View settings2ThemeArt3 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt3 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt4;
      View settings2ThemeArt4 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt4 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt5;
      View settings2ThemeArt5 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt5 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeArt6;
      View settings2ThemeArt6 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeArt6 == null) {
        break missingId;
      }

      id = R.id.settings2ThemeCrimsonBadge;
      TextView settings2ThemeCrimsonBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeCrimsonBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeCrimsonCard;
      LinearLayout settings2ThemeCrimsonCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeCrimsonCard == null) {
        break missingId;
      }

      id = R.id.settings2ThemeEmeraldBadge;
      TextView settings2ThemeEmeraldBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeEmeraldBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeEmeraldCard;
      LinearLayout settings2ThemeEmeraldCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeEmeraldCard == null) {
        break missingId;
      }

      id = R.id.settings2ThemeOceanBadge;
      TextView settings2ThemeOceanBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeOceanBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeOceanCard;
      LinearLayout settings2ThemeOceanCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeOceanCard == null) {
        break missingId;
      }

      id = R.id.settings2ThemeOptionsRow;
      LinearLayout settings2ThemeOptionsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeOptionsRow == null) {
        break missingId;
      }

      id = R.id.settings2ThemeOptionsScroll;
      HorizontalScrollView settings2ThemeOptionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeOptionsScroll == null) {
        break missingId;
      }

      id = R.id.settings2ThemeRoseBadge;
      TextView settings2ThemeRoseBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeRoseBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeRoseCard;
      LinearLayout settings2ThemeRoseCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeRoseCard == null) {
        break missingId;
      }

      id = R.id.settings2ThemeRow;
      LinearLayout settings2ThemeRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeRow == null) {
        break missingId;
      }

      id = R.id.settings2ThemeValueText;
      TextView settings2ThemeValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeValueText == null) {
        break missingId;
      }

      id = R.id.settings2ThemeVioletBadge;
      TextView settings2ThemeVioletBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeVioletBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeVioletCard;
      LinearLayout settings2ThemeVioletCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeVioletCard == null) {
        break missingId;
      }

      id = R.id.settings2ThemeWhiteBadge;
      TextView settings2ThemeWhiteBadge = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeWhiteBadge == null) {
        break missingId;
      }

      id = R.id.settings2ThemeWhiteCard;
      LinearLayout settings2ThemeWhiteCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2ThemeWhiteCard == null) {
        break missingId;
      }

      // View size art lookups are typed TextView, so each of the four must be a TextView or a
      // subclass in the layout.
      id = R.id.settings2ViewSizeArt0;
      TextView settings2ViewSizeArt0 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeArt0 == null) {
        break missingId;
      }

      id = R.id.settings2ViewSizeArt1;
      TextView settings2ViewSizeArt1 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeArt1 == null) {
        break missingId;
      }

      id = R.id.settings2ViewSizeArt2;
      TextView settings2ViewSizeArt2 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeArt2 == null) {
        break missingId;
      }

      id = R.id.settings2ViewSizeArt3;
      TextView settings2ViewSizeArt3 = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeArt3 == null) {
        break missingId;
      }

      id = R.id.settings2ViewSizeRow;
      LinearLayout settings2ViewSizeRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeRow == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means all 74 looked-up views were found with the
      // expected types.
      id = R.id.settings2ViewSizeValueText;
      TextView settings2ViewSizeValueText = ViewBindings.findChildViewById(rootView, id);
      if (settings2ViewSizeValueText == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
      // type (runs of TextView, LinearLayout and View), so a swapped pair would still compile and
      // bind the wrong views. The root is passed twice, as the root and as
      // settings2AppearancePanel.
      return new Settings2PanelAppearanceBinding((ScrollView) rootView, settings2AppearancePanel,
          settings2AppearanceTiles, settings2BackgroundArt0, settings2BackgroundArt1,
          settings2BackgroundArt2, settings2BackgroundArtImage1, settings2BackgroundArtImage2,
          settings2BackgroundOptionsRow, settings2BackgroundOptionsScroll,
          settings2BackgroundRow, settings2BackgroundValueText, settings2BrowseLayoutArt0,
          settings2BrowseLayoutArt1, settings2BrowseLayoutRow, settings2BrowseLayoutValueText,
          settings2FontColorOptionsRow, settings2FontColorOptionsScroll, settings2FontColorRow,
          settings2FontColorValueText, settings2FontRow, settings2FontSizeRow,
          settings2FontSizeValueText, settings2FontValueText, settings2HighlightColorRow,
          settings2HighlightColorValueText, settings2HomeLayoutClassicCard,
          settings2HomeLayoutGridCard, settings2HomeLayoutValueText, settings2LanguageRow,
          settings2LanguageValueText, settings2PosterCornerRow, settings2PosterCornerValueText,
          settings2PosterLabelsRow, settings2PosterLabelsSwitch, settings2PosterSizeRow,
          settings2PosterSizeValueText, settings2StyleArt0, settings2StyleArt1, settings2StyleArt2,
          settings2StyleArt3, settings2StyleOptionsRow, settings2StyleOptionsScroll,
          settings2StyleRow, settings2StyleValueText, settings2ThemeAmberBadge,
          settings2ThemeAmberCard, settings2ThemeArt0, settings2ThemeArt1, settings2ThemeArt2,
          settings2ThemeArt3, settings2ThemeArt4, settings2ThemeArt5, settings2ThemeArt6,
          settings2ThemeCrimsonBadge, settings2ThemeCrimsonCard, settings2ThemeEmeraldBadge,
          settings2ThemeEmeraldCard, settings2ThemeOceanBadge, settings2ThemeOceanCard,
          settings2ThemeOptionsRow, settings2ThemeOptionsScroll, settings2ThemeRoseBadge,
          settings2ThemeRoseCard, settings2ThemeRow, settings2ThemeValueText,
          settings2ThemeVioletBadge, settings2ThemeVioletCard, settings2ThemeWhiteBadge,
          settings2ThemeWhiteCard, settings2ViewSizeArt0, settings2ViewSizeArt1,
          settings2ViewSizeArt2, settings2ViewSizeArt3, settings2ViewSizeRow,
          settings2ViewSizeValueText);
    }
    // Reached only through a break. id holds the id of the first missing view, and getResourceName
    // turns it into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException with the resource name appended. No partial binding is
    // returned, so callers get either every view or none.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
