/*
 * Holds typed references to views of the activity_main layout, taken once from an inflated tree
 * and then read by callers through public final fields. Callers either use inflate, which inflates
 * the layout, optionally adds the root to a parent and hands it to bind, or call bind directly
 * with a tree inflated elsewhere. bind looks up each id below the root in a fixed sequence, stops
 * at the first id it cannot find and throws with that id's resource name. Only when every lookup
 * succeeds does it pass the views to the private constructor in one fixed order. The binding keeps
 * no state besides these references and never changes the views it finds.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;
import com.evnenix.tv.RightAlignedCropImageView;
import com.evnenix.tv.ui.GrowingRecyclerView;
import com.evnenix.tv.ui.LaunchSplashView;
import com.evnenix.tv.ui.SafeVerticalGridView;

/**
 * Implements ViewBinding, so getRoot exposes the outermost view, and every other member is a
 * reference into that same tree. All fields are final, so none is ever reassigned after
 * construction. The class is final and its constructor private, so bind is the only way to get an
 * instance, and every instance has passed all of bind's null checks.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private, unlike the other fields, and read only through getRoot. bind casts the view it is
   * given to FrameLayout before storing it here, so a root of any other class fails with
   * ClassCastException inside bind rather than later.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelPortalButton;

  /**
   * The generic lookup in bind is cast to TextView where its result is assigned, so the layout
   * must put a TextView or a subclass of it, such as Button or EditText, at this id.
   */
  @NonNull
  public final TextView categoriesCountText;

  @NonNull
  public final TextView categoriesEmptyText;

  @NonNull
  public final TextView categoriesHeader;

  /**
   * Typed as the library RecyclerView, so any RecyclerView subclass declared at this id in the
   * layout also passes the cast in bind.
   */
  @NonNull
  public final RecyclerView categoriesRecycler;

  @NonNull
  public final TextView channelsEmptyText;

  @NonNull
  public final TextView channelsHeader;

  /**
   * A separate RecyclerView instance from categoriesRecycler; a RecyclerView holds one adapter at
   * a time, so each of these lists is configured on its own.
   */
  @NonNull
  public final RecyclerView channelsRecycler;

  /**
   * Declared as Button, the narrower type; a layout element that is only a TextView at this id
   * would make the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final Button connectButton;

  /**
   * The cast in bind accepts a LinearLayout or any subclass of it; RadioGroup, itself a
   * LinearLayout subclass, would also pass at this id.
   */
  @NonNull
  public final LinearLayout contentColumn;

  /**
   * A FrameLayout found below the root, so it is never the same object as rootView even though
   * both are FrameLayout: bind's search looks only at the root's descendants.
   */
  @NonNull
  public final FrameLayout contentStageFrame;

  @NonNull
  public final Button deletePortalButton;

  @NonNull
  public final Button disconnectPortalButton;

  @NonNull
  public final FrameLayout favoritesContentView;

  @NonNull
  public final FrameLayout homeContentView;

  @NonNull
  public final LinearLayout homeDemoPortalNoticePanel;

  /**
   * Typed as TextView even though the id ends in Button, so callers get only TextView methods from
   * this field without a further cast; a Button in the layout still passes, being a TextView
   * subclass.
   */
  @NonNull
  public final TextView homeDisplayButton;

  @NonNull
  public final TextView homeMacBadge;

  @NonNull
  public final TextView homeMovieHistoryEmptyText;

  @NonNull
  public final LinearLayout homeMovieHistoryPanel;

  @NonNull
  public final RecyclerView homeMovieHistoryRecycler;

  @NonNull
  public final TextView homeMovieHistoryTitleText;

  @NonNull
  public final TextView homeStageBodyText;

  @NonNull
  public final LinearLayout homeStageButtons;

  @NonNull
  public final Button homeStageCancelButton;

  @NonNull
  public final FrameLayout homeStagePanel;

  /**
   * Only the reference is stored; whether it shows a spinner or a bar comes from its style in the
   * layout, which bind does not touch.
   */
  @NonNull
  public final ProgressBar homeStageProgress;

  @NonNull
  public final Button homeStageRetryButton;

  @NonNull
  public final LinearLayout homeStageTable;

  @NonNull
  public final TextView homeStageTitleText;

  @NonNull
  public final TextView homeTvHistoryEmptyText;

  @NonNull
  public final LinearLayout homeTvHistoryPanel;

  @NonNull
  public final RecyclerView homeTvHistoryRecycler;

  @NonNull
  public final TextView homeTvHistoryTitleText;

  /**
   * Typed with the app's LaunchSplashView, so bind's assignment checks that the view at this id is
   * that class or a subclass; a view of any other class there throws ClassCastException.
   */
  @NonNull
  public final LaunchSplashView launchSplashImage;

  /**
   * A LinearLayout, not a Button, although the id ends in Button; any click listener is set on
   * this layout, and View.setOnClickListener also marks it clickable.
   */
  @NonNull
  public final LinearLayout liveBrowseFavouriteButton;

  /**
   * bind checks only that this id exists and that its class fits ImageView; it does not check or
   * set any drawable.
   */
  @NonNull
  public final ImageView liveBrowseFavouriteIcon;

  @NonNull
  public final TextView liveBrowseFavouriteText;

  @NonNull
  public final LinearLayout liveBrowseInlineSearchButton;

  @NonNull
  public final ImageView liveBrowseInlineSearchIcon;

  @NonNull
  public final TextView liveBrowseInlineSearchText;

  @NonNull
  public final LinearLayout liveBrowsePreviewActionRow;

  @NonNull
  public final LinearLayout liveBrowsePreviewInfoPanel;

  @NonNull
  public final ProgressBar liveBrowsePreviewLoading;

  @NonNull
  public final TextView liveBrowsePreviewMetaText;

  @NonNull
  public final LinearLayout liveBrowsePreviewOverlay;

  @NonNull
  public final LinearLayout liveBrowsePreviewPanel;

  /**
   * A media3 PlayerView; the binding only stores it, so it renders nothing until some caller
   * attaches a Player to it with setPlayer.
   */
  @NonNull
  public final PlayerView liveBrowsePreviewPlayerView;

  /**
   * Space is a View subclass that draws nothing, so only its size and visibility affect the
   * screen; the field lets callers change those at run time.
   */
  @NonNull
  public final Space liveBrowsePreviewSpacer;

  @NonNull
  public final TextView liveBrowsePreviewStatusText;

  @NonNull
  public final TextView liveBrowsePreviewTitleText;

  @NonNull
  public final FrameLayout liveBrowsePreviewVideoPanel;

  /**
   * Another LinearLayout under an id ending in Button; like liveBrowseFavouriteButton it gets no
   * listener from the binding.
   */
  @NonNull
  public final LinearLayout liveBrowseSortButton;

  @NonNull
  public final ImageView liveBrowseSortIcon;

  @NonNull
  public final TextView liveBrowseSortText;

  @NonNull
  public final LinearLayout liveCategoriesPanel;

  @NonNull
  public final TextView liveChannelCountText;

  @NonNull
  public final LinearLayout liveChannelsContentView;

  @NonNull
  public final LinearLayout liveContentView;

  /**
   * Distinct from liveChannelCountText; both are TextView and both are required, so a layout
   * variant that drops either one fails bind.
   */
  @NonNull
  public final TextView liveEmbeddedChannelCountText;

  @NonNull
  public final TextView liveEmbeddedChannelsEmptyText;

  @NonNull
  public final TextView liveEmbeddedChannelsHeader;

  @NonNull
  public final LinearLayout liveEmbeddedChannelsPanel;

  @NonNull
  public final RecyclerView liveEmbeddedChannelsRecycler;

  @NonNull
  public final TextView liveEmbeddedHistoryHintText;

  /**
   * A different view from liveBrowseFavouriteButton; the two ids differ only by Browse, and both
   * LinearLayouts must be present.
   */
  @NonNull
  public final LinearLayout liveFavouriteButton;

  @NonNull
  public final ImageView liveFavouriteIcon;

  @NonNull
  public final TextView liveFavouriteText;

  @NonNull
  public final TextView liveHistoryHintText;

  @NonNull
  public final ProgressBar livePreviewLoading;

  @NonNull
  public final TextView livePreviewMetaText;

  @NonNull
  public final LinearLayout livePreviewOverlay;

  /**
   * A second PlayerView, separate from liveBrowsePreviewPlayerView; each has its own id and bind
   * requires both to exist at once.
   */
  @NonNull
  public final PlayerView livePreviewPlayerView;

  @NonNull
  public final TextView livePreviewStatusText;

  @NonNull
  public final TextView livePreviewTitleText;

  @NonNull
  public final LinearLayout liveSearchButton;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * getText on an EditText returns its live Editable, so a caller reading it later sees whatever
   * the user has typed since the binding was made.
   */
  @NonNull
  public final EditText macAddressEdit;

  @NonNull
  public final LinearLayout mainShell;

  @NonNull
  public final ImageView movieBrowseBackdropImage;

  /**
   * Typed only as View, so any view class at this id passes the cast in bind; callers get only
   * View methods such as setAlpha or setVisibility.
   */
  @NonNull
  public final View movieBrowseBackdropScrim;

  @NonNull
  public final LinearLayout movieBrowseView;

  @NonNull
  public final TextView movieCategoriesEmptyText;

  @NonNull
  public final TextView movieCategoriesHeader;

  @NonNull
  public final LinearLayout movieCategoriesPanel;

  @NonNull
  public final RecyclerView movieCategoriesRecycler;

  @NonNull
  public final LinearLayout movieClearHistoryButton;

  @NonNull
  public final TextView movieClearHistoryButtonLabel;

  @NonNull
  public final TextView movieCountText;

  @NonNull
  public final LinearLayout movieDetailActionRow;

  /**
   * Typed with the app's RightAlignedCropImageView, so the view at this id must be that class or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final RightAlignedCropImageView movieDetailBackdropImage;

  /**
   * Typed as plain View, like movieBrowseBackdropScrim, so the layout may declare any view class
   * here.
   */
  @NonNull
  public final View movieDetailBackdropScrim;

  @NonNull
  public final ImageView movieDetailCompactPosterImage;

  @NonNull
  public final FrameLayout movieDetailContentView;

  @NonNull
  public final TextView movieDetailDescriptionText;

  /**
   * Declared as AppCompatImageButton, so the view created for this id must be that class or a
   * subclass; a plain framework ImageButton would not pass the cast.
   */
  @NonNull
  public final AppCompatImageButton movieDetailFavoriteButton;

  @NonNull
  public final TextView movieDetailMetaText;

  @NonNull
  public final TextView movieDetailOverviewLabelText;

  @NonNull
  public final Button movieDetailPlayButton;

  @NonNull
  public final TextView movieDetailRatingBadgeText;

  /**
   * ScrollView accepts at most one direct child and the framework throws IllegalStateException on
   * a second addView, so any content added at run time goes into that child rather than into this
   * view.
   */
  @NonNull
  public final ScrollView movieDetailScrollView;

  /**
   * Uses the app's GrowingRecyclerView class, unlike movieDetailSeriesSeasonRecycler below, so the
   * two fields expose different types to callers.
   */
  @NonNull
  public final GrowingRecyclerView movieDetailSeriesRecycler;

  /**
   * Plain RecyclerView; the cast in bind accepts RecyclerView or any subclass at this id.
   */
  @NonNull
  public final RecyclerView movieDetailSeriesSeasonRecycler;

  @NonNull
  public final LinearLayout movieDetailSeriesSection;

  @NonNull
  public final TextView movieDetailSeriesSubtitleText;

  @NonNull
  public final TextView movieDetailSeriesTitleText;

  @NonNull
  public final TextView movieDetailTitleText;

  @NonNull
  public final TextView movieDetailTypeText;

  @NonNull
  public final TextView movieDetailWatchFeedbackText;

  /**
   * Differs from movieDetailDescriptionText by one letter in its id; both exist, both are TextView
   * and both are looked up separately, so swapping them in the constructor call would still
   * compile.
   */
  @NonNull
  public final TextView movieDetailsDescriptionText;

  @NonNull
  public final TextView movieDetailsMetaText;

  @NonNull
  public final LinearLayout movieDetailsPanel;

  @NonNull
  public final TextView movieDetailsTitleText;

  @NonNull
  public final LinearLayout movieGridPanel;

  @NonNull
  public final LinearLayout movieHeaderRow;

  @NonNull
  public final TextView movieHistoryHintText;

  @NonNull
  public final TextView movieListEmptyText;

  @NonNull
  public final TextView movieListHeader;

  @NonNull
  public final TextView movieModernHeroDescriptionText;

  @NonNull
  public final TextView movieModernHeroMetaText;

  @NonNull
  public final LinearLayout movieModernHeroPanel;

  @NonNull
  public final TextView movieModernHeroPosterFallbackText;

  @NonNull
  public final ImageView movieModernHeroPosterImage;

  @NonNull
  public final TextView movieModernHeroTitleText;

  @NonNull
  public final LinearLayout movieOptionsButton;

  @NonNull
  public final TextView movieOptionsButtonLabel;

  @NonNull
  public final TextView moviePosterFallbackText;

  @NonNull
  public final ImageView moviePosterImage;

  /**
   * The id reads movieRecycler, but the field is typed as the app's SafeVerticalGridView, so
   * callers reach that class's own methods without a cast.
   */
  @NonNull
  public final SafeVerticalGridView movieRecycler;

  @NonNull
  public final LinearLayout movieSearchButton;

  @NonNull
  public final FrameLayout moviesContentView;

  /**
   * First of the navigation LinearLayouts; each rail entry is its own required field, so adding or
   * removing an entry means changing this class and the layout together.
   */
  @NonNull
  public final LinearLayout navFavoritesButton;

  @NonNull
  public final LinearLayout navHomeButton;

  @NonNull
  public final LinearLayout navLiveButton;

  @NonNull
  public final LinearLayout navMoviesButton;

  @NonNull
  public final FrameLayout navRailFrame;

  @NonNull
  public final ScrollView navRailScroll;

  /**
   * Typed as plain View, so no class check can fail for it in bind; only a missing id can.
   */
  @NonNull
  public final View navRailStartupScrim;

  @NonNull
  public final LinearLayout navRailView;

  @NonNull
  public final LinearLayout navRefreshButton;

  @NonNull
  public final LinearLayout navServerButton;

  /**
   * Looked up just before navSettingsButton; the two ids differ only by the 2, and both must be
   * present.
   */
  @NonNull
  public final LinearLayout navSettings2Button;

  @NonNull
  public final LinearLayout navSettingsButton;

  /**
   * bind sets no attributes on this EditText, so its input type, hint and starting text all come
   * from the layout.
   */
  @NonNull
  public final EditText portalUrlEdit;

  /**
   * One of several ScrollView panels; bind needs every one of them in the tree at the same time,
   * whichever one is on screen.
   */
  @NonNull
  public final ScrollView serverAboutPanel;

  @NonNull
  public final LinearLayout serverActivationExpiredBanner;

  @NonNull
  public final TextView serverActivationExpiredText;

  @NonNull
  public final TextView serverActivationQrHintText;

  /**
   * bind assigns no image, so this ImageView shows only what the layout declares until a caller
   * sets one.
   */
  @NonNull
  public final ImageView serverActivationQrImage;

  @NonNull
  public final TextView serverActivePortalMetaText;

  @NonNull
  public final TextView serverActivePortalNameText;

  @NonNull
  public final LinearLayout serverContentView;

  @NonNull
  public final TextView serverDeviceAppText;

  @NonNull
  public final ScrollView serverDeviceInfoPanel;

  @NonNull
  public final TextView serverDeviceMacText;

  @NonNull
  public final TextView serverDeviceModelText;

  @NonNull
  public final TextView serverDevicePortalText;

  @NonNull
  public final LinearLayout serverDeviceVerifyBanner;

  @NonNull
  public final Button serverDeviceVerifyButton;

  @NonNull
  public final TextView serverDeviceVerifyText;

  @NonNull
  public final TextView serverHeaderMacText;

  @NonNull
  public final TextView serverHeaderTimeText;

  /**
   * Unlike the LinearLayout navigation entries, this and the other menu fields are real Button
   * views, so setText works on them directly.
   */
  @NonNull
  public final Button serverMenuAboutButton;

  @NonNull
  public final Button serverMenuDeviceInfoButton;

  @NonNull
  public final Button serverMenuPlaybackButton;

  @NonNull
  public final Button serverMenuServerButton;

  @NonNull
  public final TextView serverPageSubtitleText;

  @NonNull
  public final TextView serverPageTitleText;

  @NonNull
  public final ScrollView serverPlaybackPanel;

  @NonNull
  public final TextView serverPortalEditorBodyText;

  @NonNull
  public final LinearLayout serverPortalEditorPanel;

  @NonNull
  public final TextView serverPortalEditorTitleText;

  /**
   * Second field typed with the app's GrowingRecyclerView, after movieDetailSeriesRecycler; both
   * lookups cast to the same class.
   */
  @NonNull
  public final GrowingRecyclerView serverPortalRecycler;

  @NonNull
  public final ScrollView serverSetupPanel;

  @NonNull
  public final Button settingsActivationActivateButton;

  @NonNull
  public final EditText settingsActivationCodeEdit;

  /**
   * bind attaches no listener to this ImageView or to any other view.
   */
  @NonNull
  public final ImageView settingsActivationDeviceCodeCopy;

  @NonNull
  public final LinearLayout settingsActivationDeviceCodeRow;

  @NonNull
  public final TextView settingsActivationDeviceCodeValueText;

  @NonNull
  public final ImageView settingsActivationDeviceIdCopy;

  @NonNull
  public final TextView settingsActivationDeviceIdValueText;

  @NonNull
  public final TextView settingsActivationExpiryValueText;

  @NonNull
  public final TextView settingsActivationMessageText;

  @NonNull
  public final TextView settingsActivationQrHintText;

  /**
   * A different view from serverActivationQrImage; both ImageViews live in the same tree and both
   * are required.
   */
  @NonNull
  public final ImageView settingsActivationQrImage;

  @NonNull
  public final TextView settingsActivationResellerNoteText;

  @NonNull
  public final TextView settingsActivationStatusValueText;

  @NonNull
  public final LinearLayout settingsActivationStepsPanel;

  @NonNull
  public final TextView settingsApiInfoText;

  @NonNull
  public final ScrollView settingsApiPanel;

  @NonNull
  public final LinearLayout settingsApplicationInfoPanel;

  @NonNull
  public final TextView settingsApplicationInfoText;

  @NonNull
  public final ScrollView settingsComingSoonPanel;

  @NonNull
  public final TextView settingsComingSoonText;

  @NonNull
  public final LinearLayout settingsContentView;

  @NonNull
  public final TextView settingsCurrentMacText;

  @NonNull
  public final ScrollView settingsDeviceInfoPanel;

  @NonNull
  public final TextView settingsDeviceInfoText;

  @NonNull
  public final TextView settingsHeaderTimeText;

  /**
   * Separate from macAddressEdit; each EditText keeps its own independent text.
   */
  @NonNull
  public final EditText settingsMacAddressEdit;

  @NonNull
  public final RecyclerView settingsManageCategoriesMovieRecycler;

  @NonNull
  public final LinearLayout settingsManageCategoriesPanel;

  @NonNull
  public final RecyclerView settingsManageCategoriesTvRecycler;

  @NonNull
  public final Button settingsMenuApiButton;

  @NonNull
  public final Button settingsMenuApplicationInfoButton;

  @NonNull
  public final Button settingsMenuComingSoonButton;

  @NonNull
  public final Button settingsMenuDeviceInfoButton;

  @NonNull
  public final Button settingsMenuManageCategoriesButton;

  @NonNull
  public final Button settingsMenuSupportButton;

  @NonNull
  public final Button settingsMenuThemeButton;

  @NonNull
  public final Button settingsMenuUpdateMacButton;

  @NonNull
  public final FrameLayout settingsPageContentFrame;

  @NonNull
  public final TextView settingsPageInlineNoteText;

  @NonNull
  public final TextView settingsPageSubtitleText;

  @NonNull
  public final TextView settingsPageTitleText;

  @NonNull
  public final TextView settingsSupportBodyText;

  @NonNull
  public final TextView settingsSupportIntroText;

  /**
   * Typed as TextView although the id ends in Button; a Button or any other TextView subclass
   * declared in the layout passes the cast.
   */
  @NonNull
  public final TextView settingsSupportJoinButton;

  @NonNull
  public final TextView settingsSupportOptionalText;

  @NonNull
  public final ScrollView settingsSupportPanel;

  @NonNull
  public final ImageView settingsSupportQrImage;

  @NonNull
  public final Button settingsThemeApplyButton;

  /**
   * Bound separately from settingsThemeRadioGroup, so callers can read either this button's
   * checked state or the group's checked id.
   */
  @NonNull
  public final RadioButton settingsThemeCinematicRadio;

  @NonNull
  public final RadioButton settingsThemeNativeDarkRadio;

  @NonNull
  public final ScrollView settingsThemePanel;

  /**
   * RadioGroup extends LinearLayout, so this field also offers LinearLayout methods; the view at
   * this id must be a RadioGroup or a subclass.
   */
  @NonNull
  public final RadioGroup settingsThemeRadioGroup;

  @NonNull
  public final RadioButton settingsThemeSimpleBottomRadio;

  @NonNull
  public final Button settingsUpdateMacActionButton;

  @NonNull
  public final ScrollView settingsUpdateMacPanel;

  @NonNull
  public final ImageView settingsUpdateMacQrImage;

  @NonNull
  public final LinearLayout settingsUpdateMacQrPanel;

  @NonNull
  public final ProgressBar settingsUpdateMacQrProgress;

  @NonNull
  public final TextView settingsUpdateMacQrStatusText;

  @NonNull
  public final TextView settingsUpdateMacQrTitleText;

  @NonNull
  public final TextView stageBusyMessageText;

  @NonNull
  public final FrameLayout stageBusyOverlay;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView systemTimeText;

  @NonNull
  public final ImageView wifiStatusIcon;

  /**
   * Last field. A new view added to the binding needs a field, a constructor parameter, an
   * assignment, a lookup and an argument in the return call, and keeping the same position in each
   * keeps the long positional argument list aligned with the constructor.
   */
  @NonNull
  public final TextView wifiStatusText;

  /**
   * Private and called only from bind, after every lookup has succeeded. It takes the root plus
   * each view by position, and many neighbouring parameters share a type (categoriesEmptyText and
   * categoriesHeader are both TextView), so an out-of-order argument in bind would compile and
   * bind the wrong view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button cancelPortalButton,
      @NonNull TextView categoriesCountText, @NonNull TextView categoriesEmptyText,
      @NonNull TextView categoriesHeader, @NonNull RecyclerView categoriesRecycler,
      @NonNull TextView channelsEmptyText, @NonNull TextView channelsHeader,
      @NonNull RecyclerView channelsRecycler, @NonNull Button connectButton,
      @NonNull LinearLayout contentColumn, @NonNull FrameLayout contentStageFrame,
      @NonNull Button deletePortalButton, @NonNull Button disconnectPortalButton,
      @NonNull FrameLayout favoritesContentView, @NonNull FrameLayout homeContentView,
      @NonNull LinearLayout homeDemoPortalNoticePanel, @NonNull TextView homeDisplayButton,
      @NonNull TextView homeMacBadge, @NonNull TextView homeMovieHistoryEmptyText,
      @NonNull LinearLayout homeMovieHistoryPanel, @NonNull RecyclerView homeMovieHistoryRecycler,
      @NonNull TextView homeMovieHistoryTitleText, @NonNull TextView homeStageBodyText,
      @NonNull LinearLayout homeStageButtons, @NonNull Button homeStageCancelButton,
      @NonNull FrameLayout homeStagePanel, @NonNull ProgressBar homeStageProgress,
      @NonNull Button homeStageRetryButton, @NonNull LinearLayout homeStageTable,
      @NonNull TextView homeStageTitleText, @NonNull TextView homeTvHistoryEmptyText,
      @NonNull LinearLayout homeTvHistoryPanel, @NonNull RecyclerView homeTvHistoryRecycler,
      @NonNull TextView homeTvHistoryTitleText, @NonNull LaunchSplashView launchSplashImage,
      @NonNull LinearLayout liveBrowseFavouriteButton,
      @NonNull ImageView liveBrowseFavouriteIcon, @NonNull TextView liveBrowseFavouriteText,
      @NonNull LinearLayout liveBrowseInlineSearchButton,
      @NonNull ImageView liveBrowseInlineSearchIcon,
      @NonNull TextView liveBrowseInlineSearchText,
      @NonNull LinearLayout liveBrowsePreviewActionRow,
      @NonNull LinearLayout liveBrowsePreviewInfoPanel,
      @NonNull ProgressBar liveBrowsePreviewLoading, @NonNull TextView liveBrowsePreviewMetaText,
      @NonNull LinearLayout liveBrowsePreviewOverlay, @NonNull LinearLayout liveBrowsePreviewPanel,
      @NonNull PlayerView liveBrowsePreviewPlayerView, @NonNull Space liveBrowsePreviewSpacer,
      @NonNull TextView liveBrowsePreviewStatusText, @NonNull TextView liveBrowsePreviewTitleText,
      @NonNull FrameLayout liveBrowsePreviewVideoPanel,
      @NonNull LinearLayout liveBrowseSortButton, @NonNull ImageView liveBrowseSortIcon,
      @NonNull TextView liveBrowseSortText, @NonNull LinearLayout liveCategoriesPanel,
      @NonNull TextView liveChannelCountText, @NonNull LinearLayout liveChannelsContentView,
      @NonNull LinearLayout liveContentView, @NonNull TextView liveEmbeddedChannelCountText,
      @NonNull TextView liveEmbeddedChannelsEmptyText,
      @NonNull TextView liveEmbeddedChannelsHeader,
      @NonNull LinearLayout liveEmbeddedChannelsPanel,
      @NonNull RecyclerView liveEmbeddedChannelsRecycler,
      @NonNull TextView liveEmbeddedHistoryHintText, @NonNull LinearLayout liveFavouriteButton,
      @NonNull ImageView liveFavouriteIcon, @NonNull TextView liveFavouriteText,
      @NonNull TextView liveHistoryHintText, @NonNull ProgressBar livePreviewLoading,
      @NonNull TextView livePreviewMetaText, @NonNull LinearLayout livePreviewOverlay,
      @NonNull PlayerView livePreviewPlayerView, @NonNull TextView livePreviewStatusText,
      @NonNull TextView livePreviewTitleText, @NonNull LinearLayout liveSearchButton,
      @NonNull ProgressBar loadingProgress, @NonNull EditText macAddressEdit,
      @NonNull LinearLayout mainShell, @NonNull ImageView movieBrowseBackdropImage,
      @NonNull View movieBrowseBackdropScrim, @NonNull LinearLayout movieBrowseView,
      @NonNull TextView movieCategoriesEmptyText, @NonNull TextView movieCategoriesHeader,
      @NonNull LinearLayout movieCategoriesPanel, @NonNull RecyclerView movieCategoriesRecycler,
      @NonNull LinearLayout movieClearHistoryButton,
      @NonNull TextView movieClearHistoryButtonLabel, @NonNull TextView movieCountText,
      @NonNull LinearLayout movieDetailActionRow,
      @NonNull RightAlignedCropImageView movieDetailBackdropImage,
      @NonNull View movieDetailBackdropScrim, @NonNull ImageView movieDetailCompactPosterImage,
      @NonNull FrameLayout movieDetailContentView, @NonNull TextView movieDetailDescriptionText,
      @NonNull AppCompatImageButton movieDetailFavoriteButton,
      @NonNull TextView movieDetailMetaText, @NonNull TextView movieDetailOverviewLabelText,
      @NonNull Button movieDetailPlayButton, @NonNull TextView movieDetailRatingBadgeText,
      @NonNull ScrollView movieDetailScrollView,
      @NonNull GrowingRecyclerView movieDetailSeriesRecycler,
      @NonNull RecyclerView movieDetailSeriesSeasonRecycler,
      @NonNull LinearLayout movieDetailSeriesSection,
      @NonNull TextView movieDetailSeriesSubtitleText,
      @NonNull TextView movieDetailSeriesTitleText, @NonNull TextView movieDetailTitleText,
      @NonNull TextView movieDetailTypeText, @NonNull TextView movieDetailWatchFeedbackText,
      @NonNull TextView movieDetailsDescriptionText, @NonNull TextView movieDetailsMetaText,
      @NonNull LinearLayout movieDetailsPanel, @NonNull TextView movieDetailsTitleText,
      @NonNull LinearLayout movieGridPanel, @NonNull LinearLayout movieHeaderRow,
      @NonNull TextView movieHistoryHintText, @NonNull TextView movieListEmptyText,
      @NonNull TextView movieListHeader, @NonNull TextView movieModernHeroDescriptionText,
      @NonNull TextView movieModernHeroMetaText, @NonNull LinearLayout movieModernHeroPanel,
      @NonNull TextView movieModernHeroPosterFallbackText,
      @NonNull ImageView movieModernHeroPosterImage,
      @NonNull TextView movieModernHeroTitleText, @NonNull LinearLayout movieOptionsButton,
      @NonNull TextView movieOptionsButtonLabel, @NonNull TextView moviePosterFallbackText,
      @NonNull ImageView moviePosterImage, @NonNull SafeVerticalGridView movieRecycler,
      @NonNull LinearLayout movieSearchButton, @NonNull FrameLayout moviesContentView,
      @NonNull LinearLayout navFavoritesButton, @NonNull LinearLayout navHomeButton,
      @NonNull LinearLayout navLiveButton, @NonNull LinearLayout navMoviesButton,
      @NonNull FrameLayout navRailFrame, @NonNull ScrollView navRailScroll,
      @NonNull View navRailStartupScrim, @NonNull LinearLayout navRailView,
      @NonNull LinearLayout navRefreshButton, @NonNull LinearLayout navServerButton,
      @NonNull LinearLayout navSettings2Button, @NonNull LinearLayout navSettingsButton,
      @NonNull EditText portalUrlEdit, @NonNull ScrollView serverAboutPanel,
      @NonNull LinearLayout serverActivationExpiredBanner,
      @NonNull TextView serverActivationExpiredText,
      @NonNull TextView serverActivationQrHintText,
      @NonNull ImageView serverActivationQrImage,
      @NonNull TextView serverActivePortalMetaText,
      @NonNull TextView serverActivePortalNameText, @NonNull LinearLayout serverContentView,
      @NonNull TextView serverDeviceAppText, @NonNull ScrollView serverDeviceInfoPanel,
      @NonNull TextView serverDeviceMacText, @NonNull TextView serverDeviceModelText,
      @NonNull TextView serverDevicePortalText,
      @NonNull LinearLayout serverDeviceVerifyBanner,
      @NonNull Button serverDeviceVerifyButton, @NonNull TextView serverDeviceVerifyText,
      @NonNull TextView serverHeaderMacText, @NonNull TextView serverHeaderTimeText,
      @NonNull Button serverMenuAboutButton, @NonNull Button serverMenuDeviceInfoButton,
      @NonNull Button serverMenuPlaybackButton, @NonNull Button serverMenuServerButton,
      @NonNull TextView serverPageSubtitleText, @NonNull TextView serverPageTitleText,
      @NonNull ScrollView serverPlaybackPanel, @NonNull TextView serverPortalEditorBodyText,
      @NonNull LinearLayout serverPortalEditorPanel,
      @NonNull TextView serverPortalEditorTitleText,
      @NonNull GrowingRecyclerView serverPortalRecycler, @NonNull ScrollView serverSetupPanel,
      @NonNull Button settingsActivationActivateButton,
      @NonNull EditText settingsActivationCodeEdit,
      @NonNull ImageView settingsActivationDeviceCodeCopy,
      @NonNull LinearLayout settingsActivationDeviceCodeRow,
      @NonNull TextView settingsActivationDeviceCodeValueText,
      @NonNull ImageView settingsActivationDeviceIdCopy,
      @NonNull TextView settingsActivationDeviceIdValueText,
      @NonNull TextView settingsActivationExpiryValueText,
      @NonNull TextView settingsActivationMessageText,
      @NonNull TextView settingsActivationQrHintText,
      @NonNull ImageView settingsActivationQrImage,
      @NonNull TextView settingsActivationResellerNoteText,
      @NonNull TextView settingsActivationStatusValueText,
      @NonNull LinearLayout settingsActivationStepsPanel,
      @NonNull TextView settingsApiInfoText, @NonNull ScrollView settingsApiPanel,
      @NonNull LinearLayout settingsApplicationInfoPanel,
      @NonNull TextView settingsApplicationInfoText,
      @NonNull ScrollView settingsComingSoonPanel, @NonNull TextView settingsComingSoonText,
      @NonNull LinearLayout settingsContentView, @NonNull TextView settingsCurrentMacText,
      @NonNull ScrollView settingsDeviceInfoPanel, @NonNull TextView settingsDeviceInfoText,
      @NonNull TextView settingsHeaderTimeText, @NonNull EditText settingsMacAddressEdit,
      @NonNull RecyclerView settingsManageCategoriesMovieRecycler,
      @NonNull LinearLayout settingsManageCategoriesPanel,
      @NonNull RecyclerView settingsManageCategoriesTvRecycler,
      @NonNull Button settingsMenuApiButton,
      @NonNull Button settingsMenuApplicationInfoButton,
      @NonNull Button settingsMenuComingSoonButton,
      @NonNull Button settingsMenuDeviceInfoButton,
      @NonNull Button settingsMenuManageCategoriesButton,
      @NonNull Button settingsMenuSupportButton, @NonNull Button settingsMenuThemeButton,
      @NonNull Button settingsMenuUpdateMacButton,
      @NonNull FrameLayout settingsPageContentFrame,
      @NonNull TextView settingsPageInlineNoteText,
      @NonNull TextView settingsPageSubtitleText, @NonNull TextView settingsPageTitleText,
      @NonNull TextView settingsSupportBodyText, @NonNull TextView settingsSupportIntroText,
      @NonNull TextView settingsSupportJoinButton,
      @NonNull TextView settingsSupportOptionalText,
      @NonNull ScrollView settingsSupportPanel, @NonNull ImageView settingsSupportQrImage,
      @NonNull Button settingsThemeApplyButton,
      @NonNull RadioButton settingsThemeCinematicRadio,
      @NonNull RadioButton settingsThemeNativeDarkRadio,
      @NonNull ScrollView settingsThemePanel, @NonNull RadioGroup settingsThemeRadioGroup,
      @NonNull RadioButton settingsThemeSimpleBottomRadio,
      @NonNull Button settingsUpdateMacActionButton,
      @NonNull ScrollView settingsUpdateMacPanel, @NonNull ImageView settingsUpdateMacQrImage,
      @NonNull LinearLayout settingsUpdateMacQrPanel,
      @NonNull ProgressBar settingsUpdateMacQrProgress,
      @NonNull TextView settingsUpdateMacQrStatusText,
      @NonNull TextView settingsUpdateMacQrTitleText,
      @NonNull TextView stageBusyMessageText, @NonNull FrameLayout stageBusyOverlay,
      @NonNull LinearLayout statusRow, @NonNull TextView statusText,
      @NonNull TextView systemTimeText, @NonNull ImageView wifiStatusIcon,
      @NonNull TextView wifiStatusText) {
    // Stores the same object bind received, only cast to FrameLayout, so getRoot returns exactly
    // the view the caller passed in.
    this.rootView = rootView;
    // Each assignment stores a reference to a view that remains part of the view tree; the binding
    // detaches nothing, so a view later removed from the tree stays reachable through its field.
    this.cancelPortalButton = cancelPortalButton;
    this.categoriesCountText = categoriesCountText;
    this.categoriesEmptyText = categoriesEmptyText;
    this.categoriesHeader = categoriesHeader;
    this.categoriesRecycler = categoriesRecycler;
    this.channelsEmptyText = channelsEmptyText;
    this.channelsHeader = channelsHeader;
    this.channelsRecycler = channelsRecycler;
    this.connectButton = connectButton;
    this.contentColumn = contentColumn;
    this.contentStageFrame = contentStageFrame;
    this.deletePortalButton = deletePortalButton;
    this.disconnectPortalButton = disconnectPortalButton;
    this.favoritesContentView = favoritesContentView;
    this.homeContentView = homeContentView;
    this.homeDemoPortalNoticePanel = homeDemoPortalNoticePanel;
    this.homeDisplayButton = homeDisplayButton;
    this.homeMacBadge = homeMacBadge;
    this.homeMovieHistoryEmptyText = homeMovieHistoryEmptyText;
    this.homeMovieHistoryPanel = homeMovieHistoryPanel;
    this.homeMovieHistoryRecycler = homeMovieHistoryRecycler;
    this.homeMovieHistoryTitleText = homeMovieHistoryTitleText;
    this.homeStageBodyText = homeStageBodyText;
    this.homeStageButtons = homeStageButtons;
    this.homeStageCancelButton = homeStageCancelButton;
    this.homeStagePanel = homeStagePanel;
    this.homeStageProgress = homeStageProgress;
    this.homeStageRetryButton = homeStageRetryButton;
    this.homeStageTable = homeStageTable;
    this.homeStageTitleText = homeStageTitleText;
    this.homeTvHistoryEmptyText = homeTvHistoryEmptyText;
    this.homeTvHistoryPanel = homeTvHistoryPanel;
    this.homeTvHistoryRecycler = homeTvHistoryRecycler;
    this.homeTvHistoryTitleText = homeTvHistoryTitleText;
    // Keeps the LaunchSplashView type of the parameter, so callers reach that class's own methods
    // through the field without casting.
    this.launchSplashImage = launchSplashImage;
    this.liveBrowseFavouriteButton = liveBrowseFavouriteButton;
    this.liveBrowseFavouriteIcon = liveBrowseFavouriteIcon;
    this.liveBrowseFavouriteText = liveBrowseFavouriteText;
    this.liveBrowseInlineSearchButton = liveBrowseInlineSearchButton;
    this.liveBrowseInlineSearchIcon = liveBrowseInlineSearchIcon;
    this.liveBrowseInlineSearchText = liveBrowseInlineSearchText;
    this.liveBrowsePreviewActionRow = liveBrowsePreviewActionRow;
    this.liveBrowsePreviewInfoPanel = liveBrowsePreviewInfoPanel;
    this.liveBrowsePreviewLoading = liveBrowsePreviewLoading;
    this.liveBrowsePreviewMetaText = liveBrowsePreviewMetaText;
    this.liveBrowsePreviewOverlay = liveBrowsePreviewOverlay;
    this.liveBrowsePreviewPanel = liveBrowsePreviewPanel;
    this.liveBrowsePreviewPlayerView = liveBrowsePreviewPlayerView;
    this.liveBrowsePreviewSpacer = liveBrowsePreviewSpacer;
    this.liveBrowsePreviewStatusText = liveBrowsePreviewStatusText;
    this.liveBrowsePreviewTitleText = liveBrowsePreviewTitleText;
    this.liveBrowsePreviewVideoPanel = liveBrowsePreviewVideoPanel;
    this.liveBrowseSortButton = liveBrowseSortButton;
    this.liveBrowseSortIcon = liveBrowseSortIcon;
    this.liveBrowseSortText = liveBrowseSortText;
    this.liveCategoriesPanel = liveCategoriesPanel;
    this.liveChannelCountText = liveChannelCountText;
    this.liveChannelsContentView = liveChannelsContentView;
    this.liveContentView = liveContentView;
    this.liveEmbeddedChannelCountText = liveEmbeddedChannelCountText;
    this.liveEmbeddedChannelsEmptyText = liveEmbeddedChannelsEmptyText;
    this.liveEmbeddedChannelsHeader = liveEmbeddedChannelsHeader;
    this.liveEmbeddedChannelsPanel = liveEmbeddedChannelsPanel;
    this.liveEmbeddedChannelsRecycler = liveEmbeddedChannelsRecycler;
    this.liveEmbeddedHistoryHintText = liveEmbeddedHistoryHintText;
    this.liveFavouriteButton = liveFavouriteButton;
    this.liveFavouriteIcon = liveFavouriteIcon;
    this.liveFavouriteText = liveFavouriteText;
    this.liveHistoryHintText = liveHistoryHintText;
    this.livePreviewLoading = livePreviewLoading;
    this.livePreviewMetaText = livePreviewMetaText;
    this.livePreviewOverlay = livePreviewOverlay;
    this.livePreviewPlayerView = livePreviewPlayerView;
    this.livePreviewStatusText = livePreviewStatusText;
    this.livePreviewTitleText = livePreviewTitleText;
    this.liveSearchButton = liveSearchButton;
    this.loadingProgress = loadingProgress;
    this.macAddressEdit = macAddressEdit;
    this.mainShell = mainShell;
    this.movieBrowseBackdropImage = movieBrowseBackdropImage;
    this.movieBrowseBackdropScrim = movieBrowseBackdropScrim;
    this.movieBrowseView = movieBrowseView;
    this.movieCategoriesEmptyText = movieCategoriesEmptyText;
    this.movieCategoriesHeader = movieCategoriesHeader;
    this.movieCategoriesPanel = movieCategoriesPanel;
    this.movieCategoriesRecycler = movieCategoriesRecycler;
    this.movieClearHistoryButton = movieClearHistoryButton;
    this.movieClearHistoryButtonLabel = movieClearHistoryButtonLabel;
    this.movieCountText = movieCountText;
    this.movieDetailActionRow = movieDetailActionRow;
    this.movieDetailBackdropImage = movieDetailBackdropImage;
    this.movieDetailBackdropScrim = movieDetailBackdropScrim;
    this.movieDetailCompactPosterImage = movieDetailCompactPosterImage;
    this.movieDetailContentView = movieDetailContentView;
    this.movieDetailDescriptionText = movieDetailDescriptionText;
    this.movieDetailFavoriteButton = movieDetailFavoriteButton;
    this.movieDetailMetaText = movieDetailMetaText;
    this.movieDetailOverviewLabelText = movieDetailOverviewLabelText;
    this.movieDetailPlayButton = movieDetailPlayButton;
    this.movieDetailRatingBadgeText = movieDetailRatingBadgeText;
    this.movieDetailScrollView = movieDetailScrollView;
    this.movieDetailSeriesRecycler = movieDetailSeriesRecycler;
    this.movieDetailSeriesSeasonRecycler = movieDetailSeriesSeasonRecycler;
    this.movieDetailSeriesSection = movieDetailSeriesSection;
    this.movieDetailSeriesSubtitleText = movieDetailSeriesSubtitleText;
    this.movieDetailSeriesTitleText = movieDetailSeriesTitleText;
    this.movieDetailTitleText = movieDetailTitleText;
    this.movieDetailTypeText = movieDetailTypeText;
    this.movieDetailWatchFeedbackText = movieDetailWatchFeedbackText;
    this.movieDetailsDescriptionText = movieDetailsDescriptionText;
    this.movieDetailsMetaText = movieDetailsMetaText;
    this.movieDetailsPanel = movieDetailsPanel;
    this.movieDetailsTitleText = movieDetailsTitleText;
    this.movieGridPanel = movieGridPanel;
    this.movieHeaderRow = movieHeaderRow;
    this.movieHistoryHintText = movieHistoryHintText;
    this.movieListEmptyText = movieListEmptyText;
    this.movieListHeader = movieListHeader;
    this.movieModernHeroDescriptionText = movieModernHeroDescriptionText;
    this.movieModernHeroMetaText = movieModernHeroMetaText;
    this.movieModernHeroPanel = movieModernHeroPanel;
    this.movieModernHeroPosterFallbackText = movieModernHeroPosterFallbackText;
    this.movieModernHeroPosterImage = movieModernHeroPosterImage;
    this.movieModernHeroTitleText = movieModernHeroTitleText;
    this.movieOptionsButton = movieOptionsButton;
    this.movieOptionsButtonLabel = movieOptionsButtonLabel;
    this.moviePosterFallbackText = moviePosterFallbackText;
    this.moviePosterImage = moviePosterImage;
    // Assigned from the SafeVerticalGridView parameter, so the field keeps that narrower type.
    this.movieRecycler = movieRecycler;
    this.movieSearchButton = movieSearchButton;
    this.moviesContentView = moviesContentView;
    this.navFavoritesButton = navFavoritesButton;
    this.navHomeButton = navHomeButton;
    this.navLiveButton = navLiveButton;
    this.navMoviesButton = navMoviesButton;
    this.navRailFrame = navRailFrame;
    this.navRailScroll = navRailScroll;
    this.navRailStartupScrim = navRailStartupScrim;
    this.navRailView = navRailView;
    this.navRefreshButton = navRefreshButton;
    this.navServerButton = navServerButton;
    this.navSettings2Button = navSettings2Button;
    this.navSettingsButton = navSettingsButton;
    this.portalUrlEdit = portalUrlEdit;
    this.serverAboutPanel = serverAboutPanel;
    this.serverActivationExpiredBanner = serverActivationExpiredBanner;
    this.serverActivationExpiredText = serverActivationExpiredText;
    this.serverActivationQrHintText = serverActivationQrHintText;
    this.serverActivationQrImage = serverActivationQrImage;
    this.serverActivePortalMetaText = serverActivePortalMetaText;
    this.serverActivePortalNameText = serverActivePortalNameText;
    this.serverContentView = serverContentView;
    this.serverDeviceAppText = serverDeviceAppText;
    this.serverDeviceInfoPanel = serverDeviceInfoPanel;
    this.serverDeviceMacText = serverDeviceMacText;
    this.serverDeviceModelText = serverDeviceModelText;
    this.serverDevicePortalText = serverDevicePortalText;
    this.serverDeviceVerifyBanner = serverDeviceVerifyBanner;
    this.serverDeviceVerifyButton = serverDeviceVerifyButton;
    this.serverDeviceVerifyText = serverDeviceVerifyText;
    this.serverHeaderMacText = serverHeaderMacText;
    this.serverHeaderTimeText = serverHeaderTimeText;
    this.serverMenuAboutButton = serverMenuAboutButton;
    this.serverMenuDeviceInfoButton = serverMenuDeviceInfoButton;
    this.serverMenuPlaybackButton = serverMenuPlaybackButton;
    this.serverMenuServerButton = serverMenuServerButton;
    this.serverPageSubtitleText = serverPageSubtitleText;
    this.serverPageTitleText = serverPageTitleText;
    this.serverPlaybackPanel = serverPlaybackPanel;
    this.serverPortalEditorBodyText = serverPortalEditorBodyText;
    this.serverPortalEditorPanel = serverPortalEditorPanel;
    this.serverPortalEditorTitleText = serverPortalEditorTitleText;
    this.serverPortalRecycler = serverPortalRecycler;
    this.serverSetupPanel = serverSetupPanel;
    this.settingsActivationActivateButton = settingsActivationActivateButton;
    this.settingsActivationCodeEdit = settingsActivationCodeEdit;
    this.settingsActivationDeviceCodeCopy = settingsActivationDeviceCodeCopy;
    this.settingsActivationDeviceCodeRow = settingsActivationDeviceCodeRow;
    this.settingsActivationDeviceCodeValueText = settingsActivationDeviceCodeValueText;
    this.settingsActivationDeviceIdCopy = settingsActivationDeviceIdCopy;
    this.settingsActivationDeviceIdValueText = settingsActivationDeviceIdValueText;
    this.settingsActivationExpiryValueText = settingsActivationExpiryValueText;
    this.settingsActivationMessageText = settingsActivationMessageText;
    this.settingsActivationQrHintText = settingsActivationQrHintText;
    this.settingsActivationQrImage = settingsActivationQrImage;
    this.settingsActivationResellerNoteText = settingsActivationResellerNoteText;
    this.settingsActivationStatusValueText = settingsActivationStatusValueText;
    this.settingsActivationStepsPanel = settingsActivationStepsPanel;
    this.settingsApiInfoText = settingsApiInfoText;
    this.settingsApiPanel = settingsApiPanel;
    this.settingsApplicationInfoPanel = settingsApplicationInfoPanel;
    this.settingsApplicationInfoText = settingsApplicationInfoText;
    this.settingsComingSoonPanel = settingsComingSoonPanel;
    this.settingsComingSoonText = settingsComingSoonText;
    this.settingsContentView = settingsContentView;
    this.settingsCurrentMacText = settingsCurrentMacText;
    this.settingsDeviceInfoPanel = settingsDeviceInfoPanel;
    this.settingsDeviceInfoText = settingsDeviceInfoText;
    this.settingsHeaderTimeText = settingsHeaderTimeText;
    this.settingsMacAddressEdit = settingsMacAddressEdit;
    this.settingsManageCategoriesMovieRecycler = settingsManageCategoriesMovieRecycler;
    this.settingsManageCategoriesPanel = settingsManageCategoriesPanel;
    this.settingsManageCategoriesTvRecycler = settingsManageCategoriesTvRecycler;
    this.settingsMenuApiButton = settingsMenuApiButton;
    this.settingsMenuApplicationInfoButton = settingsMenuApplicationInfoButton;
    this.settingsMenuComingSoonButton = settingsMenuComingSoonButton;
    this.settingsMenuDeviceInfoButton = settingsMenuDeviceInfoButton;
    this.settingsMenuManageCategoriesButton = settingsMenuManageCategoriesButton;
    this.settingsMenuSupportButton = settingsMenuSupportButton;
    this.settingsMenuThemeButton = settingsMenuThemeButton;
    this.settingsMenuUpdateMacButton = settingsMenuUpdateMacButton;
    this.settingsPageContentFrame = settingsPageContentFrame;
    this.settingsPageInlineNoteText = settingsPageInlineNoteText;
    this.settingsPageSubtitleText = settingsPageSubtitleText;
    this.settingsPageTitleText = settingsPageTitleText;
    this.settingsSupportBodyText = settingsSupportBodyText;
    this.settingsSupportIntroText = settingsSupportIntroText;
    this.settingsSupportJoinButton = settingsSupportJoinButton;
    this.settingsSupportOptionalText = settingsSupportOptionalText;
    this.settingsSupportPanel = settingsSupportPanel;
    this.settingsSupportQrImage = settingsSupportQrImage;
    this.settingsThemeApplyButton = settingsThemeApplyButton;
    this.settingsThemeCinematicRadio = settingsThemeCinematicRadio;
    this.settingsThemeNativeDarkRadio = settingsThemeNativeDarkRadio;
    this.settingsThemePanel = settingsThemePanel;
    this.settingsThemeRadioGroup = settingsThemeRadioGroup;
    this.settingsThemeSimpleBottomRadio = settingsThemeSimpleBottomRadio;
    this.settingsUpdateMacActionButton = settingsUpdateMacActionButton;
    this.settingsUpdateMacPanel = settingsUpdateMacPanel;
    this.settingsUpdateMacQrImage = settingsUpdateMacQrImage;
    this.settingsUpdateMacQrPanel = settingsUpdateMacQrPanel;
    this.settingsUpdateMacQrProgress = settingsUpdateMacQrProgress;
    this.settingsUpdateMacQrStatusText = settingsUpdateMacQrStatusText;
    this.settingsUpdateMacQrTitleText = settingsUpdateMacQrTitleText;
    this.stageBusyMessageText = stageBusyMessageText;
    this.stageBusyOverlay = stageBusyOverlay;
    this.statusRow = statusRow;
    this.statusText = statusText;
    this.systemTimeText = systemTimeText;
    this.wifiStatusIcon = wifiStatusIcon;
    // Java requires each blank final field to be assigned exactly once in the constructor, so a
    // field added without an assignment fails to compile instead of staying null.
    this.wifiStatusText = wifiStatusText;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower return type FrameLayout, which Java allows as
   * a covariant return; callers needing a FrameLayout get one without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is inflated standalone: with no parent,
   * LayoutInflater builds no layout params for the root, and whoever later adds it to a container
   * supplies them.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent serves only as a source of layout params unless attachToParent is true, in which
   * case the root is added to it here. parent must be non-null when attachToParent is true,
   * because addView is called on it directly; with false, parent may be null.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching the view; with a non-null parent it still
    // generates layout params from the root's layout attributes, so the later addView uses them.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so if a required view cannot be found, bind's
      // NullPointerException leaves the root already attached to parent.
      parent.addView(root);
    }
    // inflate returns the very binding bind builds; all lookups and checks happen there.
    return bind(root);
  }

  /**
   * Works with any tree inflated from this layout, whether from inflate or elsewhere. The search
   * covers only the root's descendants, so the root's own id is never matched; if the root is not
   * a ViewGroup at all, the first lookup returns null and the message names cancelPortalButton.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found ends the lookup with its id.
    int id;
    // The label missingId and the String missingId declared after the block do not clash, since
    // Java keeps labels and variables in separate namespaces. id is declared without a value, and
    // every break follows an assignment to it, which satisfies definite assignment for the code
    // after the block.
    missingId: {
      // id is set before every lookup so that a break still holds the id that failed; a lookup
      // added without its own id line would make a failure name the view looked up before it.
      id = R.id.cancelPortalButton;
      // findChildViewById is generic, so the cast to Button is inserted at this assignment: a view
      // of an unrelated class at this id throws ClassCastException here, before the null test can
      // run.
      Button cancelPortalButton = ViewBindings.findChildViewById(rootView, id);
      // Null means the id was not found under the root; it is also what every lookup returns when
      // the root has no children, so such a tree always fails at this first test.
      if (cancelPortalButton == null) {
        // Leaves the labeled block at once; the views already found go out of scope unused, and
        // none of them has been changed, since the lookups only read the tree.
        break missingId;
      }

      // Worked example: if cancelPortalButton is found but this view is not, id was last set on
      // this line, so the thrown message ends with id/categoriesCountText.
      id = R.id.categoriesCountText;
      TextView categoriesCountText = ViewBindings.findChildViewById(rootView, id);
      if (categoriesCountText == null) {
        break missingId;
      }

      id = R.id.categoriesEmptyText;
      TextView categoriesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (categoriesEmptyText == null) {
        break missingId;
      }

      id = R.id.categoriesHeader;
      TextView categoriesHeader = ViewBindings.findChildViewById(rootView, id);
      if (categoriesHeader == null) {
        break missingId;
      }

      // RecyclerView lookups work like the rest: the layout may declare RecyclerView or any
      // subclass at this id, and the cast on the next line accepts either.
      id = R.id.categoriesRecycler;
      RecyclerView categoriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (categoriesRecycler == null) {
        break missingId;
      }

      id = R.id.channelsEmptyText;
      TextView channelsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (channelsEmptyText == null) {
        break missingId;
      }

      id = R.id.channelsHeader;
      TextView channelsHeader = ViewBindings.findChildViewById(rootView, id);
      if (channelsHeader == null) {
        break missingId;
      }

      id = R.id.channelsRecycler;
      RecyclerView channelsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (channelsRecycler == null) {
        break missingId;
      }

      // If two views in the tree share this id, the first match wins: the root's children are
      // searched in index order, each child's whole subtree before the next child.
      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.contentColumn;
      LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
      if (contentColumn == null) {
        break missingId;
      }

      // Found even though it is a FrameLayout like the root, because the search compares ids
      // rather than classes; the class matters only to the cast.
      id = R.id.contentStageFrame;
      FrameLayout contentStageFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentStageFrame == null) {
        break missingId;
      }

      // The order of lookups decides only which id is reported when several are absent; each
      // lookup searches the tree again from the root, so its result does not depend on the lookups
      // before it.
      id = R.id.deletePortalButton;
      Button deletePortalButton = ViewBindings.findChildViewById(rootView, id);
      if (deletePortalButton == null) {
        break missingId;
      }

      id = R.id.disconnectPortalButton;
      Button disconnectPortalButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectPortalButton == null) {
        break missingId;
      }

      // Each lookup is a fresh search from the root, so the cost is paid per id: with N ids over a
      // tree of M views the worst case is N times M id checks, for example 10 ids over 50 views is
      // up to 500 checks, once per bind.
      id = R.id.favoritesContentView;
      FrameLayout favoritesContentView = ViewBindings.findChildViewById(rootView, id);
      if (favoritesContentView == null) {
        break missingId;
      }

      id = R.id.homeContentView;
      FrameLayout homeContentView = ViewBindings.findChildViewById(rootView, id);
      if (homeContentView == null) {
        break missingId;
      }

      id = R.id.homeDemoPortalNoticePanel;
      LinearLayout homeDemoPortalNoticePanel = ViewBindings.findChildViewById(rootView, id);
      if (homeDemoPortalNoticePanel == null) {
        break missingId;
      }

      id = R.id.homeDisplayButton;
      // Assigned to TextView, so a Button declared here in the layout passes the cast as a
      // TextView subclass, while an ImageButton, which is not a TextView, would not.
      TextView homeDisplayButton = ViewBindings.findChildViewById(rootView, id);
      if (homeDisplayButton == null) {
        break missingId;
      }

      id = R.id.homeMacBadge;
      TextView homeMacBadge = ViewBindings.findChildViewById(rootView, id);
      if (homeMacBadge == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryEmptyText;
      TextView homeMovieHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryPanel;
      LinearLayout homeMovieHistoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryPanel == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryRecycler;
      RecyclerView homeMovieHistoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryRecycler == null) {
        break missingId;
      }

      id = R.id.homeMovieHistoryTitleText;
      TextView homeMovieHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieHistoryTitleText == null) {
        break missingId;
      }

      id = R.id.homeStageBodyText;
      TextView homeStageBodyText = ViewBindings.findChildViewById(rootView, id);
      if (homeStageBodyText == null) {
        break missingId;
      }

      id = R.id.homeStageButtons;
      LinearLayout homeStageButtons = ViewBindings.findChildViewById(rootView, id);
      if (homeStageButtons == null) {
        break missingId;
      }

      // Looked up before homeStageRetryButton, so if both are absent the message names this id,
      // not the retry button's.
      id = R.id.homeStageCancelButton;
      Button homeStageCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (homeStageCancelButton == null) {
        break missingId;
      }

      id = R.id.homeStagePanel;
      FrameLayout homeStagePanel = ViewBindings.findChildViewById(rootView, id);
      if (homeStagePanel == null) {
        break missingId;
      }

      id = R.id.homeStageProgress;
      // The lookup neither starts nor stops any progress animation; it only returns the reference.
      ProgressBar homeStageProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeStageProgress == null) {
        break missingId;
      }

      id = R.id.homeStageRetryButton;
      Button homeStageRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (homeStageRetryButton == null) {
        break missingId;
      }

      id = R.id.homeStageTable;
      LinearLayout homeStageTable = ViewBindings.findChildViewById(rootView, id);
      if (homeStageTable == null) {
        break missingId;
      }

      id = R.id.homeStageTitleText;
      TextView homeStageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeStageTitleText == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryEmptyText;
      TextView homeTvHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryPanel;
      LinearLayout homeTvHistoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryPanel == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryRecycler;
      RecyclerView homeTvHistoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryRecycler == null) {
        break missingId;
      }

      id = R.id.homeTvHistoryTitleText;
      TextView homeTvHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeTvHistoryTitleText == null) {
        break missingId;
      }

      id = R.id.launchSplashImage;
      // The cast to the app's LaunchSplashView happens here; any other class at this id throws
      // ClassCastException, which bind does not catch, so the caller gets that exception instead
      // of the NullPointerException at the end.
      LaunchSplashView launchSplashImage = ViewBindings.findChildViewById(rootView, id);
      if (launchSplashImage == null) {
        break missingId;
      }

      id = R.id.liveBrowseFavouriteButton;
      // Assigned to LinearLayout although the id ends in Button; the layout element must be a
      // LinearLayout or a subclass for this cast to pass.
      LinearLayout liveBrowseFavouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseFavouriteIcon;
      ImageView liveBrowseFavouriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseFavouriteText;
      TextView liveBrowseFavouriteText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseFavouriteText == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchButton;
      // Same LinearLayout cast as the favourite entry above; the icon and text lookups that follow
      // are separate, and each can fail on its own.
      LinearLayout liveBrowseInlineSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchIcon;
      ImageView liveBrowseInlineSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseInlineSearchText;
      TextView liveBrowseInlineSearchText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseInlineSearchText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewActionRow;
      LinearLayout liveBrowsePreviewActionRow = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewActionRow == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewInfoPanel;
      LinearLayout liveBrowsePreviewInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewInfoPanel == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewLoading;
      ProgressBar liveBrowsePreviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewLoading == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewMetaText;
      TextView liveBrowsePreviewMetaText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewMetaText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewOverlay;
      LinearLayout liveBrowsePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewOverlay == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewPanel;
      LinearLayout liveBrowsePreviewPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewPanel == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewPlayerView;
      // PlayerView comes from media3's UI library, so that library must be present at run time for
      // this class to load, and the view at this id must be a PlayerView.
      PlayerView liveBrowsePreviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewPlayerView == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewSpacer;
      // The cast requires a Space or a subclass, so a plain View declared at this id would fail
      // even though Space draws nothing.
      Space liveBrowsePreviewSpacer = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewSpacer == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewStatusText;
      TextView liveBrowsePreviewStatusText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewStatusText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewTitleText;
      TextView liveBrowsePreviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewTitleText == null) {
        break missingId;
      }

      id = R.id.liveBrowsePreviewVideoPanel;
      FrameLayout liveBrowsePreviewVideoPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowsePreviewVideoPanel == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortButton;
      LinearLayout liveBrowseSortButton = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortButton == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortIcon;
      ImageView liveBrowseSortIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortIcon == null) {
        break missingId;
      }

      id = R.id.liveBrowseSortText;
      TextView liveBrowseSortText = ViewBindings.findChildViewById(rootView, id);
      if (liveBrowseSortText == null) {
        break missingId;
      }

      id = R.id.liveCategoriesPanel;
      LinearLayout liveCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.liveChannelCountText;
      TextView liveChannelCountText = ViewBindings.findChildViewById(rootView, id);
      if (liveChannelCountText == null) {
        break missingId;
      }

      id = R.id.liveChannelsContentView;
      LinearLayout liveChannelsContentView = ViewBindings.findChildViewById(rootView, id);
      if (liveChannelsContentView == null) {
        break missingId;
      }

      // Looked up after liveChannelsContentView; the two ids are distinct, and both views must be
      // in the tree.
      id = R.id.liveContentView;
      LinearLayout liveContentView = ViewBindings.findChildViewById(rootView, id);
      if (liveContentView == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelCountText;
      TextView liveEmbeddedChannelCountText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelCountText == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsEmptyText;
      TextView liveEmbeddedChannelsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsEmptyText == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsHeader;
      TextView liveEmbeddedChannelsHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsHeader == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsPanel;
      LinearLayout liveEmbeddedChannelsPanel = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsPanel == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedChannelsRecycler;
      RecyclerView liveEmbeddedChannelsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedChannelsRecycler == null) {
        break missingId;
      }

      id = R.id.liveEmbeddedHistoryHintText;
      TextView liveEmbeddedHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (liveEmbeddedHistoryHintText == null) {
        break missingId;
      }

      id = R.id.liveFavouriteButton;
      LinearLayout liveFavouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteButton == null) {
        break missingId;
      }

      id = R.id.liveFavouriteIcon;
      ImageView liveFavouriteIcon = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteIcon == null) {
        break missingId;
      }

      id = R.id.liveFavouriteText;
      TextView liveFavouriteText = ViewBindings.findChildViewById(rootView, id);
      if (liveFavouriteText == null) {
        break missingId;
      }

      id = R.id.liveHistoryHintText;
      TextView liveHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryHintText == null) {
        break missingId;
      }

      id = R.id.livePreviewLoading;
      ProgressBar livePreviewLoading = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewLoading == null) {
        break missingId;
      }

      id = R.id.livePreviewMetaText;
      TextView livePreviewMetaText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewMetaText == null) {
        break missingId;
      }

      id = R.id.livePreviewOverlay;
      LinearLayout livePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewOverlay == null) {
        break missingId;
      }

      id = R.id.livePreviewPlayerView;
      // Second PlayerView lookup, under its own id; bind succeeds only if both PlayerViews are
      // present.
      PlayerView livePreviewPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewPlayerView == null) {
        break missingId;
      }

      id = R.id.livePreviewStatusText;
      TextView livePreviewStatusText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewStatusText == null) {
        break missingId;
      }

      id = R.id.livePreviewTitleText;
      TextView livePreviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (livePreviewTitleText == null) {
        break missingId;
      }

      id = R.id.liveSearchButton;
      LinearLayout liveSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchButton == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.macAddressEdit;
      // Any EditText subclass declared here, such as AutoCompleteTextView, also passes this cast.
      EditText macAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (macAddressEdit == null) {
        break missingId;
      }

      id = R.id.mainShell;
      LinearLayout mainShell = ViewBindings.findChildViewById(rootView, id);
      if (mainShell == null) {
        break missingId;
      }

      id = R.id.movieBrowseBackdropImage;
      ImageView movieBrowseBackdropImage = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseBackdropImage == null) {
        break missingId;
      }

      id = R.id.movieBrowseBackdropScrim;
      // Assigned to plain View, so no cast can fail for this id; only its absence stops bind.
      View movieBrowseBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseBackdropScrim == null) {
        break missingId;
      }

      id = R.id.movieBrowseView;
      LinearLayout movieBrowseView = ViewBindings.findChildViewById(rootView, id);
      if (movieBrowseView == null) {
        break missingId;
      }

      id = R.id.movieCategoriesEmptyText;
      TextView movieCategoriesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesEmptyText == null) {
        break missingId;
      }

      id = R.id.movieCategoriesHeader;
      TextView movieCategoriesHeader = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesHeader == null) {
        break missingId;
      }

      id = R.id.movieCategoriesPanel;
      LinearLayout movieCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.movieCategoriesRecycler;
      RecyclerView movieCategoriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoriesRecycler == null) {
        break missingId;
      }

      id = R.id.movieClearHistoryButton;
      LinearLayout movieClearHistoryButton = ViewBindings.findChildViewById(rootView, id);
      if (movieClearHistoryButton == null) {
        break missingId;
      }

      id = R.id.movieClearHistoryButtonLabel;
      TextView movieClearHistoryButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (movieClearHistoryButtonLabel == null) {
        break missingId;
      }

      id = R.id.movieCountText;
      TextView movieCountText = ViewBindings.findChildViewById(rootView, id);
      if (movieCountText == null) {
        break missingId;
      }

      id = R.id.movieDetailActionRow;
      LinearLayout movieDetailActionRow = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailActionRow == null) {
        break missingId;
      }

      id = R.id.movieDetailBackdropImage;
      // Cast to the app's RightAlignedCropImageView; any view at this id that is not that class or
      // a subclass throws ClassCastException here.
      RightAlignedCropImageView movieDetailBackdropImage = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailBackdropImage == null) {
        break missingId;
      }

      id = R.id.movieDetailBackdropScrim;
      // Typed View like movieBrowseBackdropScrim, so the layout may use any view class at this id.
      View movieDetailBackdropScrim = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailBackdropScrim == null) {
        break missingId;
      }

      id = R.id.movieDetailCompactPosterImage;
      ImageView movieDetailCompactPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailCompactPosterImage == null) {
        break missingId;
      }

      id = R.id.movieDetailContentView;
      FrameLayout movieDetailContentView = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailContentView == null) {
        break missingId;
      }

      id = R.id.movieDetailDescriptionText;
      TextView movieDetailDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieDetailFavoriteButton;
      // The view at this id must be an AppCompatImageButton or a subclass; a plain framework
      // ImageButton fails this cast.
      AppCompatImageButton movieDetailFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailFavoriteButton == null) {
        break missingId;
      }

      id = R.id.movieDetailMetaText;
      TextView movieDetailMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailMetaText == null) {
        break missingId;
      }

      id = R.id.movieDetailOverviewLabelText;
      TextView movieDetailOverviewLabelText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailOverviewLabelText == null) {
        break missingId;
      }

      id = R.id.movieDetailPlayButton;
      Button movieDetailPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailPlayButton == null) {
        break missingId;
      }

      id = R.id.movieDetailRatingBadgeText;
      TextView movieDetailRatingBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailRatingBadgeText == null) {
        break missingId;
      }

      id = R.id.movieDetailScrollView;
      // ScrollView and HorizontalScrollView are unrelated classes, so a horizontal scroller at
      // this id would fail this cast.
      ScrollView movieDetailScrollView = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailScrollView == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesRecycler;
      // Cast to the app's GrowingRecyclerView, while movieDetailSeriesSeasonRecycler below is cast
      // to RecyclerView; the layout has to match each declared type separately.
      GrowingRecyclerView movieDetailSeriesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesRecycler == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSeasonRecycler;
      RecyclerView movieDetailSeriesSeasonRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSeasonRecycler == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSection;
      LinearLayout movieDetailSeriesSection = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSection == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesSubtitleText;
      TextView movieDetailSeriesSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesSubtitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailSeriesTitleText;
      TextView movieDetailSeriesTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailSeriesTitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailTitleText;
      TextView movieDetailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailTitleText == null) {
        break missingId;
      }

      id = R.id.movieDetailTypeText;
      TextView movieDetailTypeText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailTypeText == null) {
        break missingId;
      }

      id = R.id.movieDetailWatchFeedbackText;
      TextView movieDetailWatchFeedbackText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailWatchFeedbackText == null) {
        break missingId;
      }

      // A different id from movieDetailDescriptionText looked up earlier; a layout holding only
      // one of the two fails bind at whichever is absent.
      id = R.id.movieDetailsDescriptionText;
      TextView movieDetailsDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieDetailsMetaText;
      TextView movieDetailsMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsMetaText == null) {
        break missingId;
      }

      id = R.id.movieDetailsPanel;
      LinearLayout movieDetailsPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsPanel == null) {
        break missingId;
      }

      id = R.id.movieDetailsTitleText;
      TextView movieDetailsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailsTitleText == null) {
        break missingId;
      }

      id = R.id.movieGridPanel;
      LinearLayout movieGridPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieGridPanel == null) {
        break missingId;
      }

      id = R.id.movieHeaderRow;
      LinearLayout movieHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (movieHeaderRow == null) {
        break missingId;
      }

      id = R.id.movieHistoryHintText;
      TextView movieHistoryHintText = ViewBindings.findChildViewById(rootView, id);
      if (movieHistoryHintText == null) {
        break missingId;
      }

      id = R.id.movieListEmptyText;
      TextView movieListEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (movieListEmptyText == null) {
        break missingId;
      }

      id = R.id.movieListHeader;
      TextView movieListHeader = ViewBindings.findChildViewById(rootView, id);
      if (movieListHeader == null) {
        break missingId;
      }

      id = R.id.movieModernHeroDescriptionText;
      TextView movieModernHeroDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroDescriptionText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroMetaText;
      TextView movieModernHeroMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroMetaText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPanel;
      LinearLayout movieModernHeroPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPanel == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPosterFallbackText;
      TextView movieModernHeroPosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPosterFallbackText == null) {
        break missingId;
      }

      id = R.id.movieModernHeroPosterImage;
      ImageView movieModernHeroPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroPosterImage == null) {
        break missingId;
      }

      id = R.id.movieModernHeroTitleText;
      TextView movieModernHeroTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernHeroTitleText == null) {
        break missingId;
      }

      id = R.id.movieOptionsButton;
      LinearLayout movieOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (movieOptionsButton == null) {
        break missingId;
      }

      id = R.id.movieOptionsButtonLabel;
      TextView movieOptionsButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (movieOptionsButtonLabel == null) {
        break missingId;
      }

      id = R.id.moviePosterFallbackText;
      TextView moviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterFallbackText == null) {
        break missingId;
      }

      id = R.id.moviePosterImage;
      ImageView moviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterImage == null) {
        break missingId;
      }

      id = R.id.movieRecycler;
      // The id reads movieRecycler but the cast is to the app's SafeVerticalGridView, so the view
      // at this id must be that class or a subclass.
      SafeVerticalGridView movieRecycler = ViewBindings.findChildViewById(rootView, id);
      if (movieRecycler == null) {
        break missingId;
      }

      id = R.id.movieSearchButton;
      LinearLayout movieSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (movieSearchButton == null) {
        break missingId;
      }

      id = R.id.moviesContentView;
      FrameLayout moviesContentView = ViewBindings.findChildViewById(rootView, id);
      if (moviesContentView == null) {
        break missingId;
      }

      id = R.id.navFavoritesButton;
      LinearLayout navFavoritesButton = ViewBindings.findChildViewById(rootView, id);
      if (navFavoritesButton == null) {
        break missingId;
      }

      id = R.id.navHomeButton;
      LinearLayout navHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (navHomeButton == null) {
        break missingId;
      }

      id = R.id.navLiveButton;
      LinearLayout navLiveButton = ViewBindings.findChildViewById(rootView, id);
      if (navLiveButton == null) {
        break missingId;
      }

      id = R.id.navMoviesButton;
      LinearLayout navMoviesButton = ViewBindings.findChildViewById(rootView, id);
      if (navMoviesButton == null) {
        break missingId;
      }

      id = R.id.navRailFrame;
      FrameLayout navRailFrame = ViewBindings.findChildViewById(rootView, id);
      if (navRailFrame == null) {
        break missingId;
      }

      id = R.id.navRailScroll;
      ScrollView navRailScroll = ViewBindings.findChildViewById(rootView, id);
      if (navRailScroll == null) {
        break missingId;
      }

      id = R.id.navRailStartupScrim;
      // Typed View, so this is another lookup that cannot fail on class, only on an absent id.
      View navRailStartupScrim = ViewBindings.findChildViewById(rootView, id);
      if (navRailStartupScrim == null) {
        break missingId;
      }

      id = R.id.navRailView;
      LinearLayout navRailView = ViewBindings.findChildViewById(rootView, id);
      if (navRailView == null) {
        break missingId;
      }

      id = R.id.navRefreshButton;
      LinearLayout navRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (navRefreshButton == null) {
        break missingId;
      }

      id = R.id.navServerButton;
      LinearLayout navServerButton = ViewBindings.findChildViewById(rootView, id);
      if (navServerButton == null) {
        break missingId;
      }

      // Looked up before navSettingsButton; if both are absent, the message ends with
      // id/navSettings2Button.
      id = R.id.navSettings2Button;
      LinearLayout navSettings2Button = ViewBindings.findChildViewById(rootView, id);
      if (navSettings2Button == null) {
        break missingId;
      }

      id = R.id.navSettingsButton;
      LinearLayout navSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsButton == null) {
        break missingId;
      }

      id = R.id.portalUrlEdit;
      EditText portalUrlEdit = ViewBindings.findChildViewById(rootView, id);
      if (portalUrlEdit == null) {
        break missingId;
      }

      id = R.id.serverAboutPanel;
      ScrollView serverAboutPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverAboutPanel == null) {
        break missingId;
      }

      id = R.id.serverActivationExpiredBanner;
      LinearLayout serverActivationExpiredBanner = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationExpiredBanner == null) {
        break missingId;
      }

      id = R.id.serverActivationExpiredText;
      TextView serverActivationExpiredText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationExpiredText == null) {
        break missingId;
      }

      id = R.id.serverActivationQrHintText;
      TextView serverActivationQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationQrHintText == null) {
        break missingId;
      }

      id = R.id.serverActivationQrImage;
      ImageView serverActivationQrImage = ViewBindings.findChildViewById(rootView, id);
      if (serverActivationQrImage == null) {
        break missingId;
      }

      id = R.id.serverActivePortalMetaText;
      TextView serverActivePortalMetaText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivePortalMetaText == null) {
        break missingId;
      }

      id = R.id.serverActivePortalNameText;
      TextView serverActivePortalNameText = ViewBindings.findChildViewById(rootView, id);
      if (serverActivePortalNameText == null) {
        break missingId;
      }

      id = R.id.serverContentView;
      LinearLayout serverContentView = ViewBindings.findChildViewById(rootView, id);
      if (serverContentView == null) {
        break missingId;
      }

      id = R.id.serverDeviceAppText;
      TextView serverDeviceAppText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceAppText == null) {
        break missingId;
      }

      id = R.id.serverDeviceInfoPanel;
      ScrollView serverDeviceInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceInfoPanel == null) {
        break missingId;
      }

      id = R.id.serverDeviceMacText;
      TextView serverDeviceMacText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceMacText == null) {
        break missingId;
      }

      id = R.id.serverDeviceModelText;
      TextView serverDeviceModelText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceModelText == null) {
        break missingId;
      }

      id = R.id.serverDevicePortalText;
      TextView serverDevicePortalText = ViewBindings.findChildViewById(rootView, id);
      if (serverDevicePortalText == null) {
        break missingId;
      }

      id = R.id.serverDeviceVerifyBanner;
      LinearLayout serverDeviceVerifyBanner = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceVerifyBanner == null) {
        break missingId;
      }

      id = R.id.serverDeviceVerifyButton;
      Button serverDeviceVerifyButton = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceVerifyButton == null) {
        break missingId;
      }

      id = R.id.serverDeviceVerifyText;
      TextView serverDeviceVerifyText = ViewBindings.findChildViewById(rootView, id);
      if (serverDeviceVerifyText == null) {
        break missingId;
      }

      id = R.id.serverHeaderMacText;
      TextView serverHeaderMacText = ViewBindings.findChildViewById(rootView, id);
      if (serverHeaderMacText == null) {
        break missingId;
      }

      id = R.id.serverHeaderTimeText;
      TextView serverHeaderTimeText = ViewBindings.findChildViewById(rootView, id);
      if (serverHeaderTimeText == null) {
        break missingId;
      }

      id = R.id.serverMenuAboutButton;
      Button serverMenuAboutButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuAboutButton == null) {
        break missingId;
      }

      id = R.id.serverMenuDeviceInfoButton;
      Button serverMenuDeviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuDeviceInfoButton == null) {
        break missingId;
      }

      id = R.id.serverMenuPlaybackButton;
      Button serverMenuPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuPlaybackButton == null) {
        break missingId;
      }

      id = R.id.serverMenuServerButton;
      Button serverMenuServerButton = ViewBindings.findChildViewById(rootView, id);
      if (serverMenuServerButton == null) {
        break missingId;
      }

      id = R.id.serverPageSubtitleText;
      TextView serverPageSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPageSubtitleText == null) {
        break missingId;
      }

      id = R.id.serverPageTitleText;
      TextView serverPageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPageTitleText == null) {
        break missingId;
      }

      id = R.id.serverPlaybackPanel;
      ScrollView serverPlaybackPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPlaybackPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorBodyText;
      TextView serverPortalEditorBodyText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorBodyText == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorPanel;
      LinearLayout serverPortalEditorPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalEditorTitleText;
      TextView serverPortalEditorTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalEditorTitleText == null) {
        break missingId;
      }

      id = R.id.serverPortalRecycler;
      // Second GrowingRecyclerView cast, after movieDetailSeriesRecycler; both must be that app
      // class or a subclass.
      GrowingRecyclerView serverPortalRecycler = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalRecycler == null) {
        break missingId;
      }

      id = R.id.serverSetupPanel;
      ScrollView serverSetupPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverSetupPanel == null) {
        break missingId;
      }

      id = R.id.settingsActivationActivateButton;
      Button settingsActivationActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationActivateButton == null) {
        break missingId;
      }

      id = R.id.settingsActivationCodeEdit;
      EditText settingsActivationCodeEdit = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationCodeEdit == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceCodeCopy;
      ImageView settingsActivationDeviceCodeCopy = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceCodeCopy == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceCodeRow;
      LinearLayout settingsActivationDeviceCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceCodeRow == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceCodeValueText;
      TextView settingsActivationDeviceCodeValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceCodeValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceIdCopy;
      ImageView settingsActivationDeviceIdCopy = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceIdCopy == null) {
        break missingId;
      }

      id = R.id.settingsActivationDeviceIdValueText;
      TextView settingsActivationDeviceIdValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationDeviceIdValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationExpiryValueText;
      TextView settingsActivationExpiryValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationExpiryValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationMessageText;
      TextView settingsActivationMessageText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationMessageText == null) {
        break missingId;
      }

      id = R.id.settingsActivationQrHintText;
      TextView settingsActivationQrHintText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationQrHintText == null) {
        break missingId;
      }

      id = R.id.settingsActivationQrImage;
      ImageView settingsActivationQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationQrImage == null) {
        break missingId;
      }

      id = R.id.settingsActivationResellerNoteText;
      TextView settingsActivationResellerNoteText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationResellerNoteText == null) {
        break missingId;
      }

      id = R.id.settingsActivationStatusValueText;
      TextView settingsActivationStatusValueText = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationStatusValueText == null) {
        break missingId;
      }

      id = R.id.settingsActivationStepsPanel;
      LinearLayout settingsActivationStepsPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsActivationStepsPanel == null) {
        break missingId;
      }

      id = R.id.settingsApiInfoText;
      TextView settingsApiInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsApiInfoText == null) {
        break missingId;
      }

      id = R.id.settingsApiPanel;
      ScrollView settingsApiPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsApiPanel == null) {
        break missingId;
      }

      id = R.id.settingsApplicationInfoPanel;
      LinearLayout settingsApplicationInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsApplicationInfoPanel == null) {
        break missingId;
      }

      id = R.id.settingsApplicationInfoText;
      TextView settingsApplicationInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsApplicationInfoText == null) {
        break missingId;
      }

      id = R.id.settingsComingSoonPanel;
      ScrollView settingsComingSoonPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsComingSoonPanel == null) {
        break missingId;
      }

      id = R.id.settingsComingSoonText;
      TextView settingsComingSoonText = ViewBindings.findChildViewById(rootView, id);
      if (settingsComingSoonText == null) {
        break missingId;
      }

      id = R.id.settingsContentView;
      LinearLayout settingsContentView = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentView == null) {
        break missingId;
      }

      id = R.id.settingsCurrentMacText;
      TextView settingsCurrentMacText = ViewBindings.findChildViewById(rootView, id);
      if (settingsCurrentMacText == null) {
        break missingId;
      }

      id = R.id.settingsDeviceInfoPanel;
      ScrollView settingsDeviceInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeviceInfoPanel == null) {
        break missingId;
      }

      id = R.id.settingsDeviceInfoText;
      TextView settingsDeviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeviceInfoText == null) {
        break missingId;
      }

      id = R.id.settingsHeaderTimeText;
      TextView settingsHeaderTimeText = ViewBindings.findChildViewById(rootView, id);
      if (settingsHeaderTimeText == null) {
        break missingId;
      }

      id = R.id.settingsMacAddressEdit;
      EditText settingsMacAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (settingsMacAddressEdit == null) {
        break missingId;
      }

      id = R.id.settingsManageCategoriesMovieRecycler;
      RecyclerView settingsManageCategoriesMovieRecycler = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesMovieRecycler == null) {
        break missingId;
      }

      id = R.id.settingsManageCategoriesPanel;
      LinearLayout settingsManageCategoriesPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesPanel == null) {
        break missingId;
      }

      id = R.id.settingsManageCategoriesTvRecycler;
      RecyclerView settingsManageCategoriesTvRecycler = ViewBindings.findChildViewById(rootView, id);
      if (settingsManageCategoriesTvRecycler == null) {
        break missingId;
      }

      id = R.id.settingsMenuApiButton;
      Button settingsMenuApiButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuApiButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuApplicationInfoButton;
      Button settingsMenuApplicationInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuApplicationInfoButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuComingSoonButton;
      Button settingsMenuComingSoonButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuComingSoonButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuDeviceInfoButton;
      Button settingsMenuDeviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuDeviceInfoButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuManageCategoriesButton;
      Button settingsMenuManageCategoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuManageCategoriesButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuSupportButton;
      Button settingsMenuSupportButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuSupportButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuThemeButton;
      Button settingsMenuThemeButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuThemeButton == null) {
        break missingId;
      }

      id = R.id.settingsMenuUpdateMacButton;
      Button settingsMenuUpdateMacButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuUpdateMacButton == null) {
        break missingId;
      }

      id = R.id.settingsPageContentFrame;
      FrameLayout settingsPageContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageContentFrame == null) {
        break missingId;
      }

      id = R.id.settingsPageInlineNoteText;
      TextView settingsPageInlineNoteText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageInlineNoteText == null) {
        break missingId;
      }

      id = R.id.settingsPageSubtitleText;
      TextView settingsPageSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageSubtitleText == null) {
        break missingId;
      }

      id = R.id.settingsPageTitleText;
      TextView settingsPageTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageTitleText == null) {
        break missingId;
      }

      id = R.id.settingsSupportBodyText;
      TextView settingsSupportBodyText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportBodyText == null) {
        break missingId;
      }

      id = R.id.settingsSupportIntroText;
      TextView settingsSupportIntroText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportIntroText == null) {
        break missingId;
      }

      id = R.id.settingsSupportJoinButton;
      // Assigned to TextView although the id ends in Button; a Button or any other TextView
      // subclass in the layout passes.
      TextView settingsSupportJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportJoinButton == null) {
        break missingId;
      }

      id = R.id.settingsSupportOptionalText;
      TextView settingsSupportOptionalText = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportOptionalText == null) {
        break missingId;
      }

      id = R.id.settingsSupportPanel;
      ScrollView settingsSupportPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportPanel == null) {
        break missingId;
      }

      id = R.id.settingsSupportQrImage;
      ImageView settingsSupportQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsSupportQrImage == null) {
        break missingId;
      }

      id = R.id.settingsThemeApplyButton;
      Button settingsThemeApplyButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeApplyButton == null) {
        break missingId;
      }

      id = R.id.settingsThemeCinematicRadio;
      // The lookup checks only that this id exists with a RadioButton class, not whether the
      // button sits inside settingsThemeRadioGroup.
      RadioButton settingsThemeCinematicRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeCinematicRadio == null) {
        break missingId;
      }

      id = R.id.settingsThemeNativeDarkRadio;
      RadioButton settingsThemeNativeDarkRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeNativeDarkRadio == null) {
        break missingId;
      }

      id = R.id.settingsThemePanel;
      ScrollView settingsThemePanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemePanel == null) {
        break missingId;
      }

      id = R.id.settingsThemeRadioGroup;
      // A plain LinearLayout at this id would fail the cast, since RadioGroup is the narrower
      // subclass.
      RadioGroup settingsThemeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeRadioGroup == null) {
        break missingId;
      }

      id = R.id.settingsThemeSimpleBottomRadio;
      RadioButton settingsThemeSimpleBottomRadio = ViewBindings.findChildViewById(rootView, id);
      if (settingsThemeSimpleBottomRadio == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacActionButton;
      Button settingsUpdateMacActionButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacActionButton == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacPanel;
      ScrollView settingsUpdateMacPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacPanel == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrImage;
      ImageView settingsUpdateMacQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrImage == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrPanel;
      LinearLayout settingsUpdateMacQrPanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrPanel == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrProgress;
      ProgressBar settingsUpdateMacQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrProgress == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrStatusText;
      TextView settingsUpdateMacQrStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrStatusText == null) {
        break missingId;
      }

      id = R.id.settingsUpdateMacQrTitleText;
      TextView settingsUpdateMacQrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMacQrTitleText == null) {
        break missingId;
      }

      id = R.id.stageBusyMessageText;
      TextView stageBusyMessageText = ViewBindings.findChildViewById(rootView, id);
      if (stageBusyMessageText == null) {
        break missingId;
      }

      id = R.id.stageBusyOverlay;
      FrameLayout stageBusyOverlay = ViewBindings.findChildViewById(rootView, id);
      if (stageBusyOverlay == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Near the end of the sequence: an absent systemTimeText is reported only when every earlier
      // id was found.
      id = R.id.systemTimeText;
      TextView systemTimeText = ViewBindings.findChildViewById(rootView, id);
      if (systemTimeText == null) {
        break missingId;
      }

      id = R.id.wifiStatusIcon;
      ImageView wifiStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (wifiStatusIcon == null) {
        break missingId;
      }

      id = R.id.wifiStatusText;
      // Last lookup; reaching it means every other required view was found, so a failure here
      // reports id/wifiStatusText.
      TextView wifiStatusText = ViewBindings.findChildViewById(rootView, id);
      if (wifiStatusText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The arguments are positional and must follow the
      // constructor's parameter order exactly; the cast of rootView to FrameLayout throws
      // ClassCastException if the root is another class, even after all lookups have passed.
      return new ActivityMainBinding((FrameLayout) rootView, cancelPortalButton, categoriesCountText,
          categoriesEmptyText, categoriesHeader, categoriesRecycler, channelsEmptyText,
          channelsHeader, channelsRecycler, connectButton, contentColumn, contentStageFrame,
          deletePortalButton, disconnectPortalButton, favoritesContentView, homeContentView,
          homeDemoPortalNoticePanel, homeDisplayButton, homeMacBadge, homeMovieHistoryEmptyText,
          homeMovieHistoryPanel, homeMovieHistoryRecycler, homeMovieHistoryTitleText,
          homeStageBodyText, homeStageButtons, homeStageCancelButton, homeStagePanel,
          homeStageProgress, homeStageRetryButton, homeStageTable, homeStageTitleText,
          homeTvHistoryEmptyText, homeTvHistoryPanel, homeTvHistoryRecycler, homeTvHistoryTitleText,
          launchSplashImage, liveBrowseFavouriteButton, liveBrowseFavouriteIcon,
          liveBrowseFavouriteText, liveBrowseInlineSearchButton, liveBrowseInlineSearchIcon,
          liveBrowseInlineSearchText, liveBrowsePreviewActionRow, liveBrowsePreviewInfoPanel,
          liveBrowsePreviewLoading, liveBrowsePreviewMetaText, liveBrowsePreviewOverlay,
          liveBrowsePreviewPanel, liveBrowsePreviewPlayerView, liveBrowsePreviewSpacer,
          liveBrowsePreviewStatusText, liveBrowsePreviewTitleText, liveBrowsePreviewVideoPanel,
          liveBrowseSortButton, liveBrowseSortIcon, liveBrowseSortText, liveCategoriesPanel,
          liveChannelCountText, liveChannelsContentView, liveContentView,
          liveEmbeddedChannelCountText, liveEmbeddedChannelsEmptyText, liveEmbeddedChannelsHeader,
          liveEmbeddedChannelsPanel, liveEmbeddedChannelsRecycler, liveEmbeddedHistoryHintText,
          liveFavouriteButton, liveFavouriteIcon, liveFavouriteText, liveHistoryHintText,
          livePreviewLoading, livePreviewMetaText, livePreviewOverlay, livePreviewPlayerView,
          livePreviewStatusText, livePreviewTitleText, liveSearchButton, loadingProgress,
          macAddressEdit, mainShell, movieBrowseBackdropImage, movieBrowseBackdropScrim,
          movieBrowseView, movieCategoriesEmptyText, movieCategoriesHeader, movieCategoriesPanel,
          movieCategoriesRecycler, movieClearHistoryButton, movieClearHistoryButtonLabel,
          movieCountText, movieDetailActionRow, movieDetailBackdropImage, movieDetailBackdropScrim,
          movieDetailCompactPosterImage, movieDetailContentView, movieDetailDescriptionText,
          movieDetailFavoriteButton, movieDetailMetaText, movieDetailOverviewLabelText,
          movieDetailPlayButton, movieDetailRatingBadgeText, movieDetailScrollView,
          movieDetailSeriesRecycler, movieDetailSeriesSeasonRecycler, movieDetailSeriesSection,
          movieDetailSeriesSubtitleText, movieDetailSeriesTitleText, movieDetailTitleText,
          movieDetailTypeText, movieDetailWatchFeedbackText, movieDetailsDescriptionText,
          movieDetailsMetaText, movieDetailsPanel, movieDetailsTitleText, movieGridPanel,
          movieHeaderRow, movieHistoryHintText, movieListEmptyText, movieListHeader,
          movieModernHeroDescriptionText, movieModernHeroMetaText, movieModernHeroPanel,
          movieModernHeroPosterFallbackText, movieModernHeroPosterImage, movieModernHeroTitleText,
          movieOptionsButton, movieOptionsButtonLabel, moviePosterFallbackText, moviePosterImage,
          movieRecycler, movieSearchButton, moviesContentView, navFavoritesButton, navHomeButton,
          navLiveButton, navMoviesButton, navRailFrame, navRailScroll, navRailStartupScrim,
          navRailView, navRefreshButton, navServerButton, navSettings2Button, navSettingsButton,
          portalUrlEdit, serverAboutPanel, serverActivationExpiredBanner,
          serverActivationExpiredText, serverActivationQrHintText, serverActivationQrImage,
          serverActivePortalMetaText, serverActivePortalNameText, serverContentView,
          serverDeviceAppText, serverDeviceInfoPanel, serverDeviceMacText, serverDeviceModelText,
          serverDevicePortalText, serverDeviceVerifyBanner, serverDeviceVerifyButton,
          serverDeviceVerifyText, serverHeaderMacText, serverHeaderTimeText, serverMenuAboutButton,
          serverMenuDeviceInfoButton, serverMenuPlaybackButton, serverMenuServerButton,
          serverPageSubtitleText, serverPageTitleText, serverPlaybackPanel,
          serverPortalEditorBodyText, serverPortalEditorPanel, serverPortalEditorTitleText,
          serverPortalRecycler, serverSetupPanel, settingsActivationActivateButton,
          settingsActivationCodeEdit, settingsActivationDeviceCodeCopy,
          settingsActivationDeviceCodeRow, settingsActivationDeviceCodeValueText,
          settingsActivationDeviceIdCopy, settingsActivationDeviceIdValueText,
          settingsActivationExpiryValueText, settingsActivationMessageText,
          settingsActivationQrHintText, settingsActivationQrImage,
          settingsActivationResellerNoteText, settingsActivationStatusValueText,
          settingsActivationStepsPanel, settingsApiInfoText, settingsApiPanel,
          settingsApplicationInfoPanel, settingsApplicationInfoText, settingsComingSoonPanel,
          settingsComingSoonText, settingsContentView, settingsCurrentMacText,
          settingsDeviceInfoPanel, settingsDeviceInfoText, settingsHeaderTimeText,
          settingsMacAddressEdit, settingsManageCategoriesMovieRecycler,
          settingsManageCategoriesPanel, settingsManageCategoriesTvRecycler, settingsMenuApiButton,
          settingsMenuApplicationInfoButton, settingsMenuComingSoonButton,
          settingsMenuDeviceInfoButton, settingsMenuManageCategoriesButton, settingsMenuSupportButton,
          settingsMenuThemeButton, settingsMenuUpdateMacButton, settingsPageContentFrame,
          settingsPageInlineNoteText, settingsPageSubtitleText, settingsPageTitleText,
          settingsSupportBodyText, settingsSupportIntroText, settingsSupportJoinButton,
          settingsSupportOptionalText, settingsSupportPanel, settingsSupportQrImage,
          settingsThemeApplyButton, settingsThemeCinematicRadio, settingsThemeNativeDarkRadio,
          settingsThemePanel, settingsThemeRadioGroup, settingsThemeSimpleBottomRadio,
          settingsUpdateMacActionButton, settingsUpdateMacPanel, settingsUpdateMacQrImage,
          settingsUpdateMacQrPanel, settingsUpdateMacQrProgress, settingsUpdateMacQrStatusText,
          settingsUpdateMacQrTitleText, stageBusyMessageText, stageBusyOverlay, statusRow,
          statusText, systemTimeText, wifiStatusIcon, wifiStatusText);
    }
    // Reached only by a break out of the block above, with id holding the failed lookup. The
    // resource name has the form package:type/entry, for example com.evnenix.tv:id/statusText
    // when statusText is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed prefix with that name, giving "Missing required view with ID:
    // com.evnenix.tv:id/statusText". A NullPointerException is thrown rather than returning null,
    // so callers never receive a half-built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
