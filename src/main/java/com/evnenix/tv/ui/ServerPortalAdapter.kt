package com.evnenix.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLook
import com.evnenix.tv.R
import com.evnenix.tv.databinding.ItemServerPortalBinding
import com.evnenix.tv.databinding.ItemServerPortalHeroBinding
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.ServerPortalCard
import com.evnenix.tv.resolveThemeColor

/**
 * The hex literal exceeds Int range, so toInt() keeps the same ARGB bits as a negative Int.
 */
private const val PORTAL_ACTIVE_GREEN = 0xFF34D399.toInt()

/**
 * List of configured portals: an optional featured hero card, a section header, then the remaining
 * portals as cards. The hero and the header span the full width of the attached [GridLayoutManager].
 */
class ServerPortalAdapter(
    private val onItemFocused: (ServerPortalCard) -> Unit,
    private val onItemClicked: (ServerPortalCard) -> Unit,
    /** When non-null, a refresh action is shown on the hero card for healthy portals. */
    private val onRefresh: ((ServerPortalCard) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ServerPortalCard> = emptyList()
    private var selectedId: String = ""
    /** When true the hero card uses tighter padding, margins and a smaller name. */
    var compactHero: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // With no RecyclerView attached there is no layout to collide with, so notify right
            // away.
            val rv = attachedRecyclerView ?: run { notifyDataSetChanged(); return }
            if (rv.isComputingLayout) rv.post { notifyDataSetChanged() } else notifyDataSetChanged()
        }

    /** A renderable row: a portal card or the section header. */
    private sealed class Row {
        data class Card(val card: ServerPortalCard) : Row()
        object Header : Row()
    }

    private var rows: List<Row> = emptyList()
    private var heroId: String = ""

    /** The portal with this id (unless it is the add-portal card) is rendered as the hero card at the top. */
    fun setHeroId(id: String) {
        if (heroId == id) return
        applyRows { heroId = id }
    }

    /** Hero first (if present), then a header when other real portals follow, then the remaining portals. */
    private fun rebuildRows() {
        // The add-portal card never becomes the hero. With no matching id there is no hero, so
        // rest is every item and no header is added.
        val hero = items.firstOrNull { !it.isAddPortal && it.id == heroId }
        // Identity filter: only the hero instance is removed, so an equal duplicate card still
        // appears below it.
        val rest = items.filter { it !== hero }
        val newRows = mutableListOf<Row>()
        hero?.let { newRows += Row.Card(it) }
        // Example: hero plus only the add-portal card gives [hero, add] with no header. Hero plus
        // one real portal gives [hero, header, portal].
        if (hero != null && rest.any { !it.isAddPortal }) newRows += Row.Header
        rest.forEach { newRows += Row.Card(it) }
        rows = newRows.toList()
    }

    private var attachedRecyclerView: RecyclerView? = null

    init {
        // Stable ids come from the card id, not the position, so a card keeps its id when the hero
        // or header rows shift the others.
        setHasStableIds(true)
    }

    fun submitItems(nextItems: List<ServerPortalCard>) {
        // The list is copied so later changes to the caller's list cannot alter rows without a
        // notify.
        if (items == nextItems) return
        // Don't mutate the adapter mid-scroll/layout: defer to the draw pass. Otherwise RecyclerView throws
        // "Cannot call this method while RecyclerView is computing a layout or scrolling".
        applyRows { items = nextItems.toList() }
    }

    /** Applies a data change and rebuilds [rows], deferring the rebuild+notify while the RecyclerView is in
     *  layout so they never happen mid-layout/scroll. Shared by [submitItems] and [setHeroId]. */
    private fun applyRows(change: () -> Unit) {
        val rv = attachedRecyclerView
        // Order matters: the change must land before rebuildRows reads items and heroId, and rows
        // must be rebuilt before the notify so getItemCount already reports the new size.
        val apply = { change(); rebuildRows(); notifyDataSetChanged() }
        // When deferred, the change itself is posted too, so items and heroId keep their old
        // values until the posted block runs.
        if (rv != null && rv.isComputingLayout) rv.post { apply() } else apply()
    }

    /** Updates which card is highlighted, re-binding only the affected rows. */
    fun setSelectedId(id: String) {
        if (selectedId == id) return
        val previous = selectedId
        selectedId = id
        val rv = attachedRecyclerView
        // Never notify while a layout/scroll is computing — defer to the draw pass instead of throwing.
        if (rv != null && rv.isComputingLayout) {
            rv.post { notifyDataSetChanged() }
            return
        }
        // Only the old and the new card rows are rebound, with the selection payload. Blank ids
        // are skipped instead of searched.
        previous.takeIf { it.isNotBlank() }?.let { notifySelectionChanged(it) }
        id.takeIf { it.isNotBlank() }?.let { notifySelectionChanged(it) }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        // With any other layout manager no span lookup is installed, and every row gets the
        // manager's default sizing.
        val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The hero card and the section header span the full width.
                return when (getItemViewType(position)) {
                    // Chips take one span while the hero and header take the whole row. With
                    // spanCount 3, the hero fills a row and chips sit three per row below it.
                    TYPE_CHIP -> 1
                    else -> manager.spanCount
                }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared only when the detaching RecyclerView is the one stored, so detaching from a
        // second RecyclerView does not drop the first.
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
    }

    override fun getItemId(position: Int): Long = when (val row = rows.getOrNull(position)) {
        is Row.Card -> row.card.id.hashCode().toLong()
        Row.Header -> HEADER_ID
        null -> RecyclerView.NO_ID
    }

    /**
     * Out-of-range positions fall back to the chip type.
     */
    override fun getItemViewType(position: Int): Int = when (val row = rows.getOrNull(position)) {
        is Row.Card -> if (position == 0 && !row.card.isAddPortal && row.card.id == heroId) TYPE_HERO else TYPE_CHIP
        Row.Header -> TYPE_HEADER
        null -> TYPE_CHIP
    }

    /**
     * Null for the header row and for out-of-range positions, so binds for them do nothing.
     */
    private fun cardAt(position: Int): ServerPortalCard? = (rows.getOrNull(position) as? Row.Card)?.card

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HERO -> HeroViewHolder(ItemServerPortalHeroBinding.inflate(inflater, parent, false))
            TYPE_HEADER -> HeaderViewHolder(
                TextView(parent.context).apply {
                    setText(R.string.server_portal_other_title)
                    setTextColor(parent.context.resolveThemeColor(R.attr.stbColorTextMuted))
                    textSize = 11f
                    isAllCaps = true
                    letterSpacing = 0.08f
                    val d = parent.context.resources.displayMetrics.density
                    setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (2 * d).toInt())
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            )
            else -> ViewHolder(ItemServerPortalBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = cardAt(position)
        when (holder) {
            is HeroViewHolder -> item?.let { holder.bind(it) }
            is ViewHolder -> item?.let { holder.bind(it) }
            // HeaderViewHolder is static text — nothing to bind.
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload list is treated as a selection update, since PAYLOAD_SELECTION is
        // the only payload this adapter sends.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        val item = cardAt(position)
        when (holder) {
            is HeroViewHolder -> item?.let { holder.updateSelectionState(it) }
            is ViewHolder -> item?.let { holder.updateSelectionState(it) }
        }
    }

    override fun getItemCount(): Int = rows.size

    /** Re-skins just the row whose card id is [targetId] instead of rebinding the whole grid. */
    private fun notifySelectionChanged(targetId: String) {
        val position = rows.indexOfFirst { it is Row.Card && it.card.id == targetId }
        // A card that is no longer in rows gives -1, and nothing is notified.
        if (position >= 0) notifyItemChanged(position, PAYLOAD_SELECTION)
    }

    /** Card under [holder], or null while the ViewHolder has no adapter position. */
    private fun itemAt(holder: RecyclerView.ViewHolder): ServerPortalCard? {
        // NO_POSITION occurs while the holder is being removed or before a pending update is laid
        // out. Clicks and focus changes then do nothing.
        val pos = holder.bindingAdapterPosition
        return if (pos == RecyclerView.NO_POSITION) null else cardAt(pos)
    }

    /** Health badge tint: OK → portal green, error → danger, neutral → text colour. */
    private fun badgeColour(context: Context, state: ServerPortalCard.BadgeState): Int = when (state) {
        ServerPortalCard.BadgeState.OK -> ContextCompat.getColor(context, R.color.portal_badge_ok)
        ServerPortalCard.BadgeState.ERROR -> context.resolveThemeColor(R.attr.stbColorDanger)
        // Neutral badges use the text colour, not the muted one.
        ServerPortalCard.BadgeState.NEUTRAL -> context.resolveThemeColor(R.attr.stbColorText)
    }

    /** Pill-styles the health badge text, tint and padding with the colours from [badgeColour]. */
    private fun styleBadge(badge: TextView, state: ServerPortalCard.BadgeState, padH: Int, padV: Int) {
        val ctx = badge.context
        val d = ctx.resources.displayMetrics.density
        val tint = badgeColour(ctx, state)
        badge.setTextColor(tint)
        // Neutral badges use the input background instead of a tinted pill.
        badge.background = if (state == ServerPortalCard.BadgeState.NEUTRAL) {
            ContextCompat.getDrawable(ctx, R.drawable.bg_input)
        } else {
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12 * d
                // Alpha 34 of 255 gives about a 13% fill of the tint behind a full-strength 1dp
                // outline.
                setColor(Color.argb(34, Color.red(tint), Color.green(tint), Color.blue(tint)))
                setStroke((1 * d).toInt(), tint)
            }
        }
        // Padding is given in dp. The hero's 10×4 at density 2 becomes 20×8 px.
        val ph = (padH * d).toInt()
        val pv = (padV * d).toInt()
        badge.setPadding(ph, pv, ph, pv)
        badge.gravity = Gravity.CENTER
    }

    /** Static header row for the section below the hero; its stable id is [HEADER_ID]. */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /** Featured hero card with the portal's name, kind, MAC, URL and expiry. */
    inner class HeroViewHolder(
        private val binding: ItemServerPortalHeroBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnFocusChangeListener { _, has ->
                val item = itemAt(this) ?: return@setOnFocusChangeListener
                if (has) onItemFocused(item)
                updateSelectionState(item)
            }
            binding.root.setOnClickListener {
                val item = itemAt(this) ?: return@setOnClickListener
                onItemClicked(item)
            }
        }

        fun bind(item: ServerPortalCard) {
            // Font scaling is applied on every bind because holders are reused across cards.
            AppFontScaleHelper.applyToViewTree(binding.root)
            val ctx = binding.root.context
            binding.root.background = AppAppearanceHelper.createListItemHighlightBackground(ctx)

            binding.serverPortalHeroBadgeText.text = item.badge
            binding.serverPortalHeroBadgeText.visibility = if (item.badge.isBlank()) View.GONE else View.VISIBLE
            styleBadge(binding.serverPortalHeroBadgeText, item.badgeState, 10, 4)

            binding.serverPortalHeroSlotText.text = if (item.isDefault) {
                "${item.title} · ★ ${ctx.getString(R.string.server_portal_hero_default)}"
            } else {
                item.title
            }
            binding.serverPortalHeroNameText.text = item.name.ifBlank { item.title }

            // The hero name may wrap to two lines.
            binding.serverPortalHeroNameText.maxLines = 2
            // Below 600dp of screen width the detail fields stack vertically.
            val narrow = ctx.resources.configuration.screenWidthDp < 600
            val density = ctx.resources.displayMetrics.density
            val details = binding.serverPortalHeroDetails
            // Compact uses tighter padding, margins and a smaller name than the roomy layout.
            val compact = compactHero
            // At density 2, compact padding is 24px and roomy padding is 36px on every side.
            val padPx = ((if (compact) 12 else 18) * density).toInt()
            binding.root.setPadding(padPx, padPx, padPx, padPx)
            binding.serverPortalHeroNameText.textSize = if (compact) 19f else 24f
            (binding.serverPortalHeroNameText.layoutParams as? LinearLayout.LayoutParams)?.let { np ->
                np.topMargin = ((if (compact) 4 else 8) * density).toInt()
                // Reassigning the params makes the view request a new layout with the changed
                // margin.
                binding.serverPortalHeroNameText.layoutParams = np
            }
            (details.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.topMargin = ((if (compact) 8 else 12) * density).toInt()
                details.layoutParams = lp
            }
            // Top margin of the row holding the expiry text.
            (binding.serverPortalHeroExpiryText.parent as? View)?.let { expiryRow ->
                (expiryRow.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                    lp.topMargin = ((if (compact) 8 else 14) * density).toInt()
                    expiryRow.layoutParams = lp
                }
            }

            details.orientation = if (narrow) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // Narrow screens stack the detail fields; wide screens lay them out in a row with fixed weights.
            val weights = floatArrayOf(0.8f, 1.4f, 1.0f)
            for (i in 0 until details.childCount) {
                val child = details.getChildAt(i)
                (child.layoutParams as LinearLayout.LayoutParams).apply {
                    if (narrow) {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 0f
                        marginStart = 0
                        // The first field sits flush at the top; later ones get 5dp (compact) or
                        // 8dp gaps.
                        topMargin = if (i == 0) 0 else ((if (compact) 5 else 8) * density).toInt()
                    } else {
                        width = 0
                        weight = weights.getOrElse(i) { 1f }
                        marginStart = if (i == 0) 0 else (12 * density).toInt()
                        topMargin = 0
                    }
                }.also { child.layoutParams = it }
            }

            binding.serverPortalHeroKindText.text = item.kind
            binding.serverPortalHeroUrlText.text = item.url
            binding.serverPortalHeroMacText.text = item.mac
            // The refresh action shows only with a refresh hook and a healthy portal.
            val showRefresh = onRefresh != null && item.badgeState == ServerPortalCard.BadgeState.OK
            binding.serverPortalHeroRefreshText.visibility = if (showRefresh) View.VISIBLE else View.GONE
            if (showRefresh) {
                val iconPx = (16 * ctx.resources.displayMetrics.density).toInt()
                // mutate() keeps the tint from spreading to other users of the same drawable.
                val icon = ContextCompat.getDrawable(ctx, R.drawable.nav_refresh)?.mutate()?.apply {
                    setBounds(0, 0, iconPx, iconPx)
                    setTint(ctx.resolveThemeColor(R.attr.stbColorAccent))
                }
                // The relative setter uses the bounds set above, not the drawable's intrinsic
                // size, so the icon is 16dp.
                binding.serverPortalHeroRefreshText.setCompoundDrawablesRelative(icon, null, null, null)
            }
            // The root isn't focusable, so the actions handle click and focus themselves.
            binding.serverPortalHeroRefreshText.setOnClickListener { onRefresh?.invoke(item) }
            binding.serverPortalHeroOptionsText.setOnClickListener {
                itemAt(this)?.let(onItemClicked)
            }
            // Only the actions take focus; Refresh sits left of Options.
            binding.root.isFocusable = false
            binding.serverPortalHeroOptionsText.isFocusable = true
            binding.serverPortalHeroRefreshText.isFocusable = showRefresh
            val focusListener = View.OnFocusChangeListener { _, has ->
                if (has) itemAt(this)?.let { onItemFocused(it); updateSelectionState(it) }
            }
            binding.serverPortalHeroOptionsText.onFocusChangeListener = focusListener
            binding.serverPortalHeroRefreshText.onFocusChangeListener = focusListener
            if (showRefresh) {
                binding.serverPortalHeroRefreshText.nextFocusRightId = binding.serverPortalHeroOptionsText.id
            }
            // Without the refresh action, Options points left at itself, so a left press stays on
            // it.
            binding.serverPortalHeroOptionsText.nextFocusLeftId =
                if (showRefresh) binding.serverPortalHeroRefreshText.id else binding.serverPortalHeroOptionsText.id

            binding.root.post {
                binding.serverPortalHeroOptionsText.hasWindowFocus()
            }
            binding.serverPortalHeroExpiryText.text = item.expiry
            binding.serverPortalHeroExpiryText.setTextColor(
                // Green when valid, danger when expired, muted otherwise.
                if (item.statusLine && !item.expired) 0xFF34D399.toInt()
                else ctx.resolveThemeColor(
                    if (item.expired) R.attr.stbColorDanger else R.attr.stbColorTextMuted
                )
            )
            // Reapplied on every bind so a recycled holder never keeps another card's selected
            // state.
            updateSelectionState(item)
        }

        fun updateSelectionState(item: ServerPortalCard) {
            val ctx = binding.root.context
            // The retro style never marks the hero as selected.
            val retro = AppLook.style(ctx) == AppStyleMode.RETRO
            // The selection flag is recomputed from selectedId each time, never toggled.
            binding.root.isSelected = !retro && item.id == selectedId
        }
    }

    inner class ViewHolder(
        private val binding: ItemServerPortalBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnFocusChangeListener { _, has ->
                val item = itemAt(this) ?: return@setOnFocusChangeListener
                if (has) onItemFocused(item)
                updateSelectionState(item)
            }
            binding.root.setOnClickListener {
                val item = itemAt(this) ?: return@setOnClickListener
                onItemClicked(item)
            }
        }

        fun bind(item: ServerPortalCard) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            val ctx = binding.root.context
            binding.root.background = AppAppearanceHelper.createListItemHighlightBackground(ctx)

            // The add-portal card always shows its title. Other cards show their name, falling
            // back to the title when the name is blank.
            val title = item.takeIf { it.isAddPortal }?.title ?: item.name.ifBlank { item.title }
            // Let the title wrap to two lines instead of truncating.
            binding.serverPortalTitleText.maxLines = 2
            binding.serverPortalTitleText.text = if (item.isDefault) {
                // The star is a single UTF-16 char, so the span 0..1 colours only the star and not
                // the title.
                android.text.SpannableString("★ $title").apply {
                    setSpan(
                        android.text.style.ForegroundColorSpan(ctx.resolveThemeColor(R.attr.stbColorAccent)),
                        0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                title
            }
            // The add-portal card shows its own meta; other cards show kind · MAC · expiry with blank
            // fields dropped.
            val meta = if (item.isAddPortal) {
                item.meta
            } else {
                // Example: kind "A", blank MAC, expiry "B" gives "A · B".
                listOf(item.kind, item.mac, item.expiry).filter { it.isNotBlank() }.joinToString(" · ")
            }
            binding.serverPortalMetaText.text = meta
            binding.serverPortalMetaText.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE
            binding.serverPortalMetaText.setTextColor(
                if (item.statusLine && !item.expired) 0xFF34D399.toInt()
                else ctx.resolveThemeColor(
                    if (item.expired) R.attr.stbColorDanger else R.attr.stbColorTextMuted
                )
            )
            binding.serverPortalBadgeText.text = item.badge
            binding.serverPortalBadgeText.visibility = if (item.badge.isBlank()) View.GONE else View.VISIBLE
            styleBadge(binding.serverPortalBadgeText, item.badgeState, 8, 3)

            binding.serverPortalAddText.visibility = if (item.isAddPortal) View.VISIBLE else View.GONE
            binding.serverPortalDot.visibility = if (item.isAddPortal) View.GONE else View.VISIBLE
            binding.serverPortalDot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(
                    when (item.badgeState) {
                        ServerPortalCard.BadgeState.OK -> ContextCompat.getColor(ctx, R.color.portal_badge_ok)
                        ServerPortalCard.BadgeState.ERROR -> ctx.resolveThemeColor(R.attr.stbColorDanger)
                        // The dot uses the muted colour for neutral, unlike the badge, which uses
                        // the full text colour.
                        ServerPortalCard.BadgeState.NEUTRAL -> ctx.resolveThemeColor(R.attr.stbColorTextMuted)
                    }
                )
            }
            // Reapplied on every bind so a recycled holder never keeps another card's selected
            // state.
            updateSelectionState(item)
        }

        fun updateSelectionState(item: ServerPortalCard) {
            val selected = item.id == selectedId
            binding.root.isSelected = selected
            // The title is marked selected when its card is selected or when the card holds focus.
            binding.serverPortalTitleText.isSelected = selected || binding.root.hasFocus()
            // Meta text dims slightly whenever the card is not focused.
            binding.serverPortalMetaText.alpha = if (binding.root.hasFocus()) 1f else 0.92f
        }
    }

    private companion object {
        const val TYPE_CHIP = 0
        const val TYPE_HERO = 1
        const val TYPE_HEADER = 2

        /** Stable id for the header row. */
        const val HEADER_ID = Long.MIN_VALUE + 7
        /**
         * Compared by identity only; its content is never read.
         */
        val PAYLOAD_SELECTION = Any()
    }
}
