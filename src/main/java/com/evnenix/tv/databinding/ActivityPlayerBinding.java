/*
 * Binds the views of the player screen layout to typed final fields, so activity code can reach
 * each widget without its own lookups. Callers either inflate the layout through one of the two
 * inflate methods or pass an already inflated root to bind. Both paths end in bind, which looks up
 * every id, checks that it was found, casts it to the field's type and hands the results to the
 * private constructor. The binding holds references into that one view tree, so it stays useful
 * only while that tree is the one shown. A layout that lacks any of the ids makes bind throw
 * rather than return a partial binding.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Only bind creates
 * instances, since the constructor is private, and each instance holds a non-null reference in
 * every field because bind returns only after every lookup has succeeded.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the view it receives to FrameLayout, so a root of any other
   * class makes bind throw ClassCastException, even after every child lookup has passed.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The liveControls views, like every field below, are public and final: callers may change a
   * widget's state freely but cannot point the field at another view.
   */
  @NonNull
  public final TextView liveControlsNextText;

  @NonNull
  public final FrameLayout liveControlsOverlay;

  @NonNull
  public final TextView liveControlsPictureText;

  @NonNull
  public final TextView liveControlsPreviousText;

  @NonNull
  public final TextView liveControlsScheduleText;

  /**
   * bind looks up the liveEpg fields in the same alphabetical order as they are declared, so a
   * missing one among them is reported before any movie or player view is checked.
   */
  @NonNull
  public final LinearLayout liveEpgBody;

  @NonNull
  public final LinearLayout liveEpgChannelBlock;

  @NonNull
  public final TextView liveEpgChannelChip;

  @NonNull
  public final TextView liveEpgChannelText;

  /**
   * Typed as ImageView rather than as a button; a click listener can still be set because
   * ImageView is a View, but button-specific methods would need a cast.
   */
  @NonNull
  public final ImageView liveEpgClose;

  @NonNull
  public final LinearLayout liveEpgDays;

  /**
   * A HorizontalScrollView, which is a different class from the ScrollView bound as
   * liveEpgListScroll, so swapping the two in the layout makes bind throw ClassCastException at
   * the matching lookup.
   */
  @NonNull
  public final HorizontalScrollView liveEpgDaysScroll;

  /**
   * liveEpgDaysSlotStacked and liveEpgDaysSlotWide are both required: bind throws if either id is
   * missing from the layout, so both must stay in it.
   */
  @NonNull
  public final FrameLayout liveEpgDaysSlotStacked;

  @NonNull
  public final FrameLayout liveEpgDaysSlotWide;

  @NonNull
  public final LinearLayout liveEpgHero;

  @NonNull
  public final LinearLayout liveEpgHeroBar;

  /**
   * liveEpgHeroBarFill and liveEpgHeroBarRest are plain View fields, so whatever concrete class
   * the layout gives them, callers see only View methods without a cast.
   */
  @NonNull
  public final View liveEpgHeroBarFill;

  @NonNull
  public final View liveEpgHeroBarRest;

  @NonNull
  public final TextView liveEpgHeroDesc;

  @NonNull
  public final LinearLayout liveEpgHeroPane;

  @NonNull
  public final TextView liveEpgHeroStatus;

  @NonNull
  public final LinearLayout liveEpgHeroStatusRow;

  @NonNull
  public final TextView liveEpgHeroTime;

  @NonNull
  public final TextView liveEpgHeroTitle;

  @NonNull
  public final TextView liveEpgHeroWatch;

  @NonNull
  public final LinearLayout liveEpgList;

  @NonNull
  public final TextView liveEpgListHeader;

  @NonNull
  public final LinearLayout liveEpgListPane;

  @NonNull
  public final ScrollView liveEpgListScroll;

  @NonNull
  public final FrameLayout liveEpgOverlay;

  /**
   * liveEpgRoot is a LinearLayout inside the tree and is not the binding root; getRoot returns the
   * FrameLayout held in rootView.
   */
  @NonNull
  public final LinearLayout liveEpgRoot;

  @NonNull
  public final TextView liveEpgSubtitle;

  @NonNull
  public final LinearLayout liveEpgTopBar;

  @NonNull
  public final LinearLayout liveEpgTopRow;

  @NonNull
  public final LinearLayout liveEpgUpNext;

  @NonNull
  public final TextView liveEpgUpNextCaption;

  @NonNull
  public final TextView liveEpgUpNextTime;

  @NonNull
  public final TextView liveEpgUpNextTitle;

  @NonNull
  public final TextView movieClockText;

  @NonNull
  public final LinearLayout movieControlStrip;

  @NonNull
  public final LinearLayout movieControlsOverlay;

  /**
   * The movie buttons here are AppCompatImageButton fields, while movieResumeButton and
   * movieStartOverButton are plain Button. Changing a widget's class in the layout means changing
   * its field type, constructor parameter and lookup variable together.
   */
  @NonNull
  public final AppCompatImageButton movieDownloadButton;

  @NonNull
  public final TextView movieDurationText;

  @NonNull
  public final AppCompatImageButton movieForwardButton;

  @NonNull
  public final AppCompatImageButton movieNextEpisodeButton;

  @NonNull
  public final AppCompatImageButton moviePlayPauseButton;

  @NonNull
  public final TextView moviePlaybackTitleText;

  @NonNull
  public final TextView moviePositionText;

  @NonNull
  public final AppCompatImageButton moviePrevEpisodeButton;

  @NonNull
  public final TextView movieRemainingText;

  @NonNull
  public final Button movieResumeButton;

  @NonNull
  public final FrameLayout movieResumeDialog;

  @NonNull
  public final TextView movieResumeTimeText;

  @NonNull
  public final AppCompatImageButton movieRewindButton;

  @NonNull
  public final Button movieStartOverButton;

  @NonNull
  public final AppCompatImageButton movieSubtitleButton;

  @NonNull
  public final FrameLayout movieSubtitleDialog;

  @NonNull
  public final TextView movieSubtitleDialogHintText;

  @NonNull
  public final LinearLayout movieSubtitleOptionsContainer;

  /**
   * A media3 DefaultTimeBar. The view under this id must be that class or a subclass, not just any
   * View, or bind throws ClassCastException.
   */
  @NonNull
  public final DefaultTimeBar movieTimeBar;

  @NonNull
  public final TextView movieTopClockText;

  @NonNull
  public final TextView playerMetaText;

  @NonNull
  public final LinearLayout playerOverlay;

  @NonNull
  public final TextView playerTitleText;

  /**
   * A media3 PlayerView. The binding only holds the reference; connecting a player to it is left
   * to the code that uses the binding.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final FrameLayout seriesEpisodeSwitchOverlay;

  @NonNull
  public final ProgressBar seriesEpisodeSwitchProgress;

  @NonNull
  public final TextView seriesEpisodeSwitchText;

  @NonNull
  public final FrameLayout videoSurfaceContainer;

  /**
   * Last field in both declaration and lookup order, so its absence is reported only when every
   * other id was found.
   */
  @NonNull
  public final FrameLayout vlcVideoContainer;

  /**
   * Stores each found view as it is. Parameter order must match the argument list in bind exactly.
   * Many neighbouring parameters share a type, so two swapped TextViews would still compile but
   * would bind each field to the other's view.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView liveControlsNextText, @NonNull FrameLayout liveControlsOverlay,
      @NonNull TextView liveControlsPictureText, @NonNull TextView liveControlsPreviousText,
      @NonNull TextView liveControlsScheduleText, @NonNull LinearLayout liveEpgBody,
      @NonNull LinearLayout liveEpgChannelBlock, @NonNull TextView liveEpgChannelChip,
      @NonNull TextView liveEpgChannelText, @NonNull ImageView liveEpgClose,
      @NonNull LinearLayout liveEpgDays, @NonNull HorizontalScrollView liveEpgDaysScroll,
      @NonNull FrameLayout liveEpgDaysSlotStacked, @NonNull FrameLayout liveEpgDaysSlotWide,
      @NonNull LinearLayout liveEpgHero, @NonNull LinearLayout liveEpgHeroBar,
      @NonNull View liveEpgHeroBarFill, @NonNull View liveEpgHeroBarRest,
      @NonNull TextView liveEpgHeroDesc, @NonNull LinearLayout liveEpgHeroPane,
      @NonNull TextView liveEpgHeroStatus, @NonNull LinearLayout liveEpgHeroStatusRow,
      @NonNull TextView liveEpgHeroTime, @NonNull TextView liveEpgHeroTitle,
      @NonNull TextView liveEpgHeroWatch, @NonNull LinearLayout liveEpgList,
      @NonNull TextView liveEpgListHeader, @NonNull LinearLayout liveEpgListPane,
      @NonNull ScrollView liveEpgListScroll, @NonNull FrameLayout liveEpgOverlay,
      @NonNull LinearLayout liveEpgRoot, @NonNull TextView liveEpgSubtitle,
      @NonNull LinearLayout liveEpgTopBar, @NonNull LinearLayout liveEpgTopRow,
      @NonNull LinearLayout liveEpgUpNext, @NonNull TextView liveEpgUpNextCaption,
      @NonNull TextView liveEpgUpNextTime, @NonNull TextView liveEpgUpNextTitle,
      @NonNull TextView movieClockText, @NonNull LinearLayout movieControlStrip,
      @NonNull LinearLayout movieControlsOverlay, @NonNull AppCompatImageButton movieDownloadButton,
      @NonNull TextView movieDurationText, @NonNull AppCompatImageButton movieForwardButton,
      @NonNull AppCompatImageButton movieNextEpisodeButton,
      @NonNull AppCompatImageButton moviePlayPauseButton,
      @NonNull TextView moviePlaybackTitleText, @NonNull TextView moviePositionText,
      @NonNull AppCompatImageButton moviePrevEpisodeButton, @NonNull TextView movieRemainingText,
      @NonNull Button movieResumeButton, @NonNull FrameLayout movieResumeDialog,
      @NonNull TextView movieResumeTimeText, @NonNull AppCompatImageButton movieRewindButton,
      @NonNull Button movieStartOverButton, @NonNull AppCompatImageButton movieSubtitleButton,
      @NonNull FrameLayout movieSubtitleDialog, @NonNull TextView movieSubtitleDialogHintText,
      @NonNull LinearLayout movieSubtitleOptionsContainer, @NonNull DefaultTimeBar movieTimeBar,
      @NonNull TextView movieTopClockText, @NonNull TextView playerMetaText,
      @NonNull LinearLayout playerOverlay, @NonNull TextView playerTitleText,
      @NonNull PlayerView playerView, @NonNull FrameLayout seriesEpisodeSwitchOverlay,
      @NonNull ProgressBar seriesEpisodeSwitchProgress, @NonNull TextView seriesEpisodeSwitchText,
      @NonNull FrameLayout videoSurfaceContainer, @NonNull FrameLayout vlcVideoContainer) {
    this.rootView = rootView;
    this.liveControlsNextText = liveControlsNextText;
    this.liveControlsOverlay = liveControlsOverlay;
    this.liveControlsPictureText = liveControlsPictureText;
    this.liveControlsPreviousText = liveControlsPreviousText;
    this.liveControlsScheduleText = liveControlsScheduleText;
    this.liveEpgBody = liveEpgBody;
    this.liveEpgChannelBlock = liveEpgChannelBlock;
    this.liveEpgChannelChip = liveEpgChannelChip;
    this.liveEpgChannelText = liveEpgChannelText;
    this.liveEpgClose = liveEpgClose;
    this.liveEpgDays = liveEpgDays;
    this.liveEpgDaysScroll = liveEpgDaysScroll;
    this.liveEpgDaysSlotStacked = liveEpgDaysSlotStacked;
    this.liveEpgDaysSlotWide = liveEpgDaysSlotWide;
    this.liveEpgHero = liveEpgHero;
    this.liveEpgHeroBar = liveEpgHeroBar;
    this.liveEpgHeroBarFill = liveEpgHeroBarFill;
    this.liveEpgHeroBarRest = liveEpgHeroBarRest;
    this.liveEpgHeroDesc = liveEpgHeroDesc;
    this.liveEpgHeroPane = liveEpgHeroPane;
    this.liveEpgHeroStatus = liveEpgHeroStatus;
    this.liveEpgHeroStatusRow = liveEpgHeroStatusRow;
    this.liveEpgHeroTime = liveEpgHeroTime;
    this.liveEpgHeroTitle = liveEpgHeroTitle;
    this.liveEpgHeroWatch = liveEpgHeroWatch;
    this.liveEpgList = liveEpgList;
    this.liveEpgListHeader = liveEpgListHeader;
    this.liveEpgListPane = liveEpgListPane;
    this.liveEpgListScroll = liveEpgListScroll;
    this.liveEpgOverlay = liveEpgOverlay;
    this.liveEpgRoot = liveEpgRoot;
    this.liveEpgSubtitle = liveEpgSubtitle;
    this.liveEpgTopBar = liveEpgTopBar;
    this.liveEpgTopRow = liveEpgTopRow;
    this.liveEpgUpNext = liveEpgUpNext;
    this.liveEpgUpNextCaption = liveEpgUpNextCaption;
    this.liveEpgUpNextTime = liveEpgUpNextTime;
    this.liveEpgUpNextTitle = liveEpgUpNextTitle;
    this.movieClockText = movieClockText;
    this.movieControlStrip = movieControlStrip;
    this.movieControlsOverlay = movieControlsOverlay;
    this.movieDownloadButton = movieDownloadButton;
    this.movieDurationText = movieDurationText;
    this.movieForwardButton = movieForwardButton;
    this.movieNextEpisodeButton = movieNextEpisodeButton;
    this.moviePlayPauseButton = moviePlayPauseButton;
    this.moviePlaybackTitleText = moviePlaybackTitleText;
    this.moviePositionText = moviePositionText;
    this.moviePrevEpisodeButton = moviePrevEpisodeButton;
    this.movieRemainingText = movieRemainingText;
    this.movieResumeButton = movieResumeButton;
    this.movieResumeDialog = movieResumeDialog;
    this.movieResumeTimeText = movieResumeTimeText;
    this.movieRewindButton = movieRewindButton;
    this.movieStartOverButton = movieStartOverButton;
    this.movieSubtitleButton = movieSubtitleButton;
    this.movieSubtitleDialog = movieSubtitleDialog;
    this.movieSubtitleDialogHintText = movieSubtitleDialogHintText;
    this.movieSubtitleOptionsContainer = movieSubtitleOptionsContainer;
    this.movieTimeBar = movieTimeBar;
    this.movieTopClockText = movieTopClockText;
    this.playerMetaText = playerMetaText;
    this.playerOverlay = playerOverlay;
    this.playerTitleText = playerTitleText;
    this.playerView = playerView;
    this.seriesEpisodeSwitchOverlay = seriesEpisodeSwitchOverlay;
    this.seriesEpisodeSwitchProgress = seriesEpisodeSwitchProgress;
    this.seriesEpisodeSwitchText = seriesEpisodeSwitchText;
    this.videoSurfaceContainer = videoSurfaceContainer;
    this.vlcVideoContainer = vlcVideoContainer;
  }

  /**
   * Returns the same FrameLayout that bind received, which is the inflated root, never the parent
   * passed to inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere. The caller must place the returned root itself, for example as an activity's content
   * view.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. If it is true and parent is null, the
   * addView call throws NullPointerException after inflation has already run.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attaching. With true, LayoutInflater returns the parent
    // rather than the inflated root, and bind needs the root. Passing parent still lets the
    // inflater build layout params suited to it.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // The root is added only after inflation has set its layout params, so the parent lays it out
    // with the sizes the layout declares.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing an id fails the same way whether it was
    // just inflated or bound later.
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, not only one made by inflate, but rootView
   * must itself be a FrameLayout. It never returns null: it either returns a full binding or
   * throws.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block; id then names it in the error below.
    int id;
    // Java keeps labels apart from variable names, so this label and the String missingId declared
    // after the block do not clash.
    missingId: {
      // Each step stores the id in the shared variable before searching, so when a search fails,
      // id still names the view that could not be found.
      id = R.id.liveControlsNextText;
      // Null means no view with this id was found under rootView. The assignment casts the result
      // to TextView, so a view of an unrelated class under this id throws ClassCastException here
      // instead of producing null.
      TextView liveControlsNextText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsNextText == null) {
        break missingId;
      }

      // The first FrameLayout lookup. A LinearLayout under this id would fail the cast, even
      // though both are ViewGroups.
      id = R.id.liveControlsOverlay;
      FrameLayout liveControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsOverlay == null) {
        break missingId;
      }

      id = R.id.liveControlsPictureText;
      TextView liveControlsPictureText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsPictureText == null) {
        break missingId;
      }

      id = R.id.liveControlsPreviousText;
      TextView liveControlsPreviousText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsPreviousText == null) {
        break missingId;
      }

      id = R.id.liveControlsScheduleText;
      TextView liveControlsScheduleText = ViewBindings.findChildViewById(rootView, id);
      if (liveControlsScheduleText == null) {
        break missingId;
      }

      // Start of the liveEpg lookups; reaching this step means all five liveControls views were
      // found.
      id = R.id.liveEpgBody;
      LinearLayout liveEpgBody = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgBody == null) {
        break missingId;
      }

      id = R.id.liveEpgChannelBlock;
      LinearLayout liveEpgChannelBlock = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgChannelBlock == null) {
        break missingId;
      }

      id = R.id.liveEpgChannelChip;
      TextView liveEpgChannelChip = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgChannelChip == null) {
        break missingId;
      }

      id = R.id.liveEpgChannelText;
      TextView liveEpgChannelText = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgChannelText == null) {
        break missingId;
      }

      id = R.id.liveEpgClose;
      ImageView liveEpgClose = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgClose == null) {
        break missingId;
      }

      id = R.id.liveEpgDays;
      LinearLayout liveEpgDays = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgDays == null) {
        break missingId;
      }

      id = R.id.liveEpgDaysScroll;
      // Needs a HorizontalScrollView or a subclass. A vertical ScrollView would not pass, because
      // neither class extends the other.
      HorizontalScrollView liveEpgDaysScroll = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgDaysScroll == null) {
        break missingId;
      }

      id = R.id.liveEpgDaysSlotStacked;
      FrameLayout liveEpgDaysSlotStacked = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgDaysSlotStacked == null) {
        break missingId;
      }

      id = R.id.liveEpgDaysSlotWide;
      FrameLayout liveEpgDaysSlotWide = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgDaysSlotWide == null) {
        break missingId;
      }

      id = R.id.liveEpgHero;
      LinearLayout liveEpgHero = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHero == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroBar;
      LinearLayout liveEpgHeroBar = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroBar == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroBarFill;
      // Typed as View, so this lookup and the one for liveEpgHeroBarRest can fail only when the id
      // is absent, never on the cast.
      View liveEpgHeroBarFill = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroBarFill == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroBarRest;
      View liveEpgHeroBarRest = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroBarRest == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroDesc;
      TextView liveEpgHeroDesc = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroDesc == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroPane;
      LinearLayout liveEpgHeroPane = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroPane == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroStatus;
      TextView liveEpgHeroStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroStatus == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroStatusRow;
      LinearLayout liveEpgHeroStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroStatusRow == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroTime;
      TextView liveEpgHeroTime = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroTime == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroTitle;
      TextView liveEpgHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroTitle == null) {
        break missingId;
      }

      id = R.id.liveEpgHeroWatch;
      TextView liveEpgHeroWatch = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgHeroWatch == null) {
        break missingId;
      }

      id = R.id.liveEpgList;
      LinearLayout liveEpgList = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgList == null) {
        break missingId;
      }

      id = R.id.liveEpgListHeader;
      TextView liveEpgListHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgListHeader == null) {
        break missingId;
      }

      id = R.id.liveEpgListPane;
      LinearLayout liveEpgListPane = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgListPane == null) {
        break missingId;
      }

      id = R.id.liveEpgListScroll;
      // Needs a ScrollView or a subclass; a HorizontalScrollView under this id would throw
      // ClassCastException.
      ScrollView liveEpgListScroll = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgListScroll == null) {
        break missingId;
      }

      id = R.id.liveEpgOverlay;
      FrameLayout liveEpgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgOverlay == null) {
        break missingId;
      }

      id = R.id.liveEpgRoot;
      LinearLayout liveEpgRoot = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgRoot == null) {
        break missingId;
      }

      id = R.id.liveEpgSubtitle;
      TextView liveEpgSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgSubtitle == null) {
        break missingId;
      }

      id = R.id.liveEpgTopBar;
      LinearLayout liveEpgTopBar = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgTopBar == null) {
        break missingId;
      }

      id = R.id.liveEpgTopRow;
      LinearLayout liveEpgTopRow = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgTopRow == null) {
        break missingId;
      }

      id = R.id.liveEpgUpNext;
      LinearLayout liveEpgUpNext = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgUpNext == null) {
        break missingId;
      }

      id = R.id.liveEpgUpNextCaption;
      TextView liveEpgUpNextCaption = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgUpNextCaption == null) {
        break missingId;
      }

      id = R.id.liveEpgUpNextTime;
      TextView liveEpgUpNextTime = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgUpNextTime == null) {
        break missingId;
      }

      id = R.id.liveEpgUpNextTitle;
      TextView liveEpgUpNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveEpgUpNextTitle == null) {
        break missingId;
      }

      // First movie lookup. Reaching it means every liveControls and liveEpg view was found.
      id = R.id.movieClockText;
      TextView movieClockText = ViewBindings.findChildViewById(rootView, id);
      if (movieClockText == null) {
        break missingId;
      }

      id = R.id.movieControlStrip;
      LinearLayout movieControlStrip = ViewBindings.findChildViewById(rootView, id);
      if (movieControlStrip == null) {
        break missingId;
      }

      id = R.id.movieControlsOverlay;
      LinearLayout movieControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (movieControlsOverlay == null) {
        break missingId;
      }

      id = R.id.movieDownloadButton;
      // Each AppCompatImageButton lookup needs that class or a subclass under the id. A plain
      // ImageButton would fail the cast.
      AppCompatImageButton movieDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (movieDownloadButton == null) {
        break missingId;
      }

      id = R.id.movieDurationText;
      TextView movieDurationText = ViewBindings.findChildViewById(rootView, id);
      if (movieDurationText == null) {
        break missingId;
      }

      id = R.id.movieForwardButton;
      AppCompatImageButton movieForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (movieForwardButton == null) {
        break missingId;
      }

      id = R.id.movieNextEpisodeButton;
      AppCompatImageButton movieNextEpisodeButton = ViewBindings.findChildViewById(rootView, id);
      if (movieNextEpisodeButton == null) {
        break missingId;
      }

      id = R.id.moviePlayPauseButton;
      AppCompatImageButton moviePlayPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (moviePlayPauseButton == null) {
        break missingId;
      }

      id = R.id.moviePlaybackTitleText;
      TextView moviePlaybackTitleText = ViewBindings.findChildViewById(rootView, id);
      if (moviePlaybackTitleText == null) {
        break missingId;
      }

      id = R.id.moviePositionText;
      TextView moviePositionText = ViewBindings.findChildViewById(rootView, id);
      if (moviePositionText == null) {
        break missingId;
      }

      id = R.id.moviePrevEpisodeButton;
      AppCompatImageButton moviePrevEpisodeButton = ViewBindings.findChildViewById(rootView, id);
      if (moviePrevEpisodeButton == null) {
        break missingId;
      }

      id = R.id.movieRemainingText;
      TextView movieRemainingText = ViewBindings.findChildViewById(rootView, id);
      if (movieRemainingText == null) {
        break missingId;
      }

      id = R.id.movieResumeButton;
      // Typed as Button, so any Button subclass under this id passes the cast.
      Button movieResumeButton = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeButton == null) {
        break missingId;
      }

      id = R.id.movieResumeDialog;
      FrameLayout movieResumeDialog = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeDialog == null) {
        break missingId;
      }

      id = R.id.movieResumeTimeText;
      TextView movieResumeTimeText = ViewBindings.findChildViewById(rootView, id);
      if (movieResumeTimeText == null) {
        break missingId;
      }

      id = R.id.movieRewindButton;
      AppCompatImageButton movieRewindButton = ViewBindings.findChildViewById(rootView, id);
      if (movieRewindButton == null) {
        break missingId;
      }

      id = R.id.movieStartOverButton;
      Button movieStartOverButton = ViewBindings.findChildViewById(rootView, id);
      if (movieStartOverButton == null) {
        break missingId;
      }

      id = R.id.movieSubtitleButton;
      AppCompatImageButton movieSubtitleButton = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleButton == null) {
        break missingId;
      }

      id = R.id.movieSubtitleDialog;
      FrameLayout movieSubtitleDialog = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleDialog == null) {
        break missingId;
      }

      id = R.id.movieSubtitleDialogHintText;
      TextView movieSubtitleDialogHintText = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleDialogHintText == null) {
        break missingId;
      }

      id = R.id.movieSubtitleOptionsContainer;
      LinearLayout movieSubtitleOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieSubtitleOptionsContainer == null) {
        break missingId;
      }

      id = R.id.movieTimeBar;
      // Requires the media3 DefaultTimeBar class or a subclass, matching the field type.
      DefaultTimeBar movieTimeBar = ViewBindings.findChildViewById(rootView, id);
      if (movieTimeBar == null) {
        break missingId;
      }

      id = R.id.movieTopClockText;
      TextView movieTopClockText = ViewBindings.findChildViewById(rootView, id);
      if (movieTopClockText == null) {
        break missingId;
      }

      // The player lookups follow the movie ones, so a missing playerView is reported only when
      // all movie views exist.
      id = R.id.playerMetaText;
      TextView playerMetaText = ViewBindings.findChildViewById(rootView, id);
      if (playerMetaText == null) {
        break missingId;
      }

      id = R.id.playerOverlay;
      LinearLayout playerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerOverlay == null) {
        break missingId;
      }

      id = R.id.playerTitleText;
      TextView playerTitleText = ViewBindings.findChildViewById(rootView, id);
      if (playerTitleText == null) {
        break missingId;
      }

      id = R.id.playerView;
      // Requires a media3 PlayerView or a subclass under this id.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // The seriesEpisodeSwitch views come next in the same alphabetical order.
      id = R.id.seriesEpisodeSwitchOverlay;
      FrameLayout seriesEpisodeSwitchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchOverlay == null) {
        break missingId;
      }

      id = R.id.seriesEpisodeSwitchProgress;
      ProgressBar seriesEpisodeSwitchProgress = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchProgress == null) {
        break missingId;
      }

      id = R.id.seriesEpisodeSwitchText;
      TextView seriesEpisodeSwitchText = ViewBindings.findChildViewById(rootView, id);
      if (seriesEpisodeSwitchText == null) {
        break missingId;
      }

      id = R.id.videoSurfaceContainer;
      FrameLayout videoSurfaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoSurfaceContainer == null) {
        break missingId;
      }

      id = R.id.vlcVideoContainer;
      // The final lookup. Passing it means every required id was found with a compatible class.
      FrameLayout vlcVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoContainer == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The cast of rootView runs last, so a root that is
      // not a FrameLayout is found out only after every child id was found. Arguments follow the
      // constructor's parameter order.
      return new ActivityPlayerBinding((FrameLayout) rootView, liveControlsNextText,
          liveControlsOverlay, liveControlsPictureText, liveControlsPreviousText,
          liveControlsScheduleText, liveEpgBody, liveEpgChannelBlock, liveEpgChannelChip,
          liveEpgChannelText, liveEpgClose, liveEpgDays, liveEpgDaysScroll, liveEpgDaysSlotStacked,
          liveEpgDaysSlotWide, liveEpgHero, liveEpgHeroBar, liveEpgHeroBarFill, liveEpgHeroBarRest,
          liveEpgHeroDesc, liveEpgHeroPane, liveEpgHeroStatus, liveEpgHeroStatusRow, liveEpgHeroTime,
          liveEpgHeroTitle, liveEpgHeroWatch, liveEpgList, liveEpgListHeader, liveEpgListPane,
          liveEpgListScroll, liveEpgOverlay, liveEpgRoot, liveEpgSubtitle, liveEpgTopBar,
          liveEpgTopRow, liveEpgUpNext, liveEpgUpNextCaption, liveEpgUpNextTime, liveEpgUpNextTitle,
          movieClockText, movieControlStrip, movieControlsOverlay, movieDownloadButton,
          movieDurationText, movieForwardButton, movieNextEpisodeButton, moviePlayPauseButton,
          moviePlaybackTitleText, moviePositionText, moviePrevEpisodeButton, movieRemainingText,
          movieResumeButton, movieResumeDialog, movieResumeTimeText, movieRewindButton,
          movieStartOverButton, movieSubtitleButton, movieSubtitleDialog,
          movieSubtitleDialogHintText, movieSubtitleOptionsContainer, movieTimeBar, movieTopClockText,
          playerMetaText, playerOverlay, playerTitleText, playerView, seriesEpisodeSwitchOverlay,
          seriesEpisodeSwitchProgress, seriesEpisodeSwitchText, videoSurfaceContainer,
          vlcVideoContainer);
    }
    // Reached only through a break, so id holds the first missing id in lookup order.
    // getResourceName returns the full name in package:type/entry form, ending in id/liveEpgClose
    // if that view was absent. If liveEpgClose and movieTimeBar were both missing, only
    // liveEpgClose is named, because the search stops at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException instead of returning null, so callers never get a binding
    // with null fields. Dropping an id from the layout means removing its field, parameter and
    // lookup together, or every bind call will throw here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
