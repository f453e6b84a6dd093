/*
 * Backs a RecyclerView list of live categories and tracks a single selected id. It reports focus
 * and clicks on each row through the two callbacks. submitItems replaces the whole list and moves
 * the selection to the first item when the current one is gone. setSelectedId rebinds only the old
 * and new rows, and while the attached RecyclerView is laying out or scrolling it defers the
 * change through a posted Runnable. The view holder restyles each row on every bind from its
 * group, expansion and child flags.
 */
package com.evnenix.tv.ui

import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.ListIcons
import com.evnenix.tv.R
import com.evnenix.tv.databinding.ItemCategoryBinding
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.resolveThemeColor

class CategoryAdapter(
    private val onFocused: (LiveCategory) -> Unit,
    private val onSelected: (LiveCategory) -> Unit,
    // Título de exibição da categoria. Por padrão usa o título original.
    private val titleFormatter: (LiveCategory) -> String = { it.title }
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private companion object {
        // Altura mínima das linhas de categoria, em dp.
        const val TV_ROW_MIN_HEIGHT_DP = 56f
    }

    // Owned list that submitItems fills by copying elements in and currentItems reads out through
    // a copy.
    private val items = mutableListOf<LiveCategory>()
    // Holds an empty string when submitItems receives an empty list, so no row matches and none is
    // drawn as selected.
    private var selectedId: String = ""

    // Enquanto o RecyclerView calcula o layout ou rola, a mudança de seleção é adiada e
    // reaplicada depois via post.
    private var pendingSelectedId: String? = null
    // Reads and clears the pending id before calling setSelectedId, so that call applies the
    // change now or queues it again if the list is still busy.
    private val applyPendingSelectionRunnable = Runnable {
        val pending = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(pending)
    }

    // Lets setSelectedId check layout and scroll state and post to this view; it is cleared on
    // detach from the same view.
    private var attachedRecyclerView: RecyclerView? = null

    init {
        // Stable ids come from getItemId below.
        setHasStableIds(true)
    }

    fun currentItems(): List<LiveCategory> = items.toList()

    fun submitItems(newItems: List<LiveCategory>) {
        items.clear()
        items += newItems
        // Keeps the old selection when it is still in the list; e.g. selected "b" with new items
        // [a, c] moves the selection to "a".
        if (items.none { it.id == selectedId }) {
            selectedId = items.firstOrNull()?.id.orEmpty()
        }
        // A full refresh, since the list is replaced wholesale with no diff.
        notifyDataSetChanged()
    }

    fun setSelectedId(categoryId: String) {
        // Returns early only when nothing is queued; a repeat of the current id still runs while
        // another id is pending, so it replaces the queued one.
        if (selectedId == categoryId && pendingSelectedId == null) return
        val rv = attachedRecyclerView
        // RecyclerView rejects notifyItemChanged during a layout pass, so the change waits until
        // the view is idle.
        if (rv != null && (rv.isComputingLayout || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            pendingSelectedId = categoryId
            // Removing before posting keeps one queued runnable; repeated calls only overwrite
            // pendingSelectedId, so the latest id wins.
            rv.removeCallbacks(applyPendingSelectionRunnable)
            rv.post(applyPendingSelectionRunnable)
            return
        }
        pendingSelectedId = null
        val previousId = selectedId
        selectedId = categoryId
        // Only the previous and new rows are rebound; ids missing from the list give index -1 and
        // are skipped.
        val previousIndex = items.indexOfFirst { it.id == previousId }
        if (previousIndex >= 0) notifyItemChanged(previousIndex)
        val currentIndex = items.indexOfFirst { it.id == categoryId }
        if (currentIndex >= 0) notifyItemChanged(currentIndex)
    }

    // Returns null for an out-of-range position instead of throwing.
    fun itemAt(position: Int): LiveCategory? = items.getOrNull(position)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Drops any queued selection so it is not applied after detach.
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        // Clears the reference only when it points at this view, so detaching an older
        // RecyclerView leaves a newer attachment intact.
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemCategoryBinding.inflate(inflater, parent, false)
        return CategoryViewHolder(binding)
    }

    // The stable id is the String hashCode of the category id, widened to Long.
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    // bind compares against selectedId at bind time, so notifyItemChanged is enough to refresh the
    // highlight.
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    // Inner, so bind can read selectedId and the listeners can reach the adapter callbacks.
    inner class CategoryViewHolder(private val binding: ItemCategoryBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Set on every bind; the listeners from init read it, so they act on the item currently
         * shown by the recycled view.
         */
        private var boundItem: LiveCategory? = null
        // Padding do XML (só é lido uma vez).
        private val defaultPaddingStart = binding.root.paddingStart
        private val defaultPaddingTop = binding.root.paddingTop
        private val defaultPaddingEnd = binding.root.paddingEnd
        private val defaultPaddingBottom = binding.root.paddingBottom

        init {
            // Only gaining focus fires onFocused; losing it does nothing.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    boundItem?.let(onFocused)
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let(onSelected)
            }
        }

        fun bind(item: LiveCategory) {
            boundItem = item
            // A view é reciclada entre linhas, então a escala de fonte é reaplicada a cada bind.
            AppFontScaleHelper.applyToViewTree(binding.root)
            val hostContext = binding.root.context
            // O background de navegação é definido em runtime, sobrescrevendo o do XML.
            binding.root.background = AppAppearanceHelper.createBrowseRowBackground(hostContext)
            // Prefixo "- " para grupo expandido, "+ " para grupo recolhido.
            val title = titleFormatter(item)
            // e.g. an expanded group titled "Sports" shows "- Sports", and a collapsed one shows
            // "+ Sports".
            binding.categoryTitleText.text = when {
                item.isGroup && item.isExpanded -> "- $title"
                item.isGroup -> "+ $title"
                else -> ListIcons.liveTitle(item.id, title)
            }
            // Contagem: grupo sem canais mostra o número de filhos; nos demais casos, os canais.
            binding.categoryCountText.text = when {
                // e.g. a group with channelCount 0 and childCount 4 shows "4"; a non-group shows
                // channelCount even when it is 0.
                item.isGroup && item.channelCount <= 0 -> item.childCount.toString()
                else -> item.channelCount.toString()
            }

            // Desliga o auto-size e limita o título a 3 linhas com reticências.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                binding.categoryTitleText,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
            binding.categoryTitleText.maxLines = 3
            binding.categoryTitleText.ellipsize = TextUtils.TruncateAt.END

            // e.g. at density 2.0 the rows are at least 112 px tall.
            binding.root.minimumHeight = (TV_ROW_MIN_HEIGHT_DP * binding.root.resources.displayMetrics.density).toInt()

            // Categorias-filhas mostram uma faixa à esquerda; `foreground` exige API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Set to null for non-children so a recycled child view loses its stripe.
                binding.root.foreground = if (item.isChild) {
                    ContextCompat.getDrawable(hostContext, R.drawable.fg_category_child_stripe)
                } else {
                    null
                }
            }
            // Categorias-filhas ganham ~18dp a mais de padding inicial.
            val childExtraStart = (18f * binding.root.resources.displayMetrics.density).toInt()
            // Always starts from the XML padding, so recycled views never add up extra indent;
            // e.g. at density 1.5 children get 27 px more.
            val startPadding = if (item.isChild) defaultPaddingStart + childExtraStart else defaultPaddingStart
            binding.root.setPaddingRelative(startPadding, defaultPaddingTop, defaultPaddingEnd, defaultPaddingBottom)

            // Linhas-filhas usam texto menor e cor mais apagada; pais continuam em destaque.
            if (item.isChild) {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 15f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 13f)
                // Both branches set size and colour, so a view recycled between child and parent
                // rows never keeps the old style.
                binding.categoryTitleText.setTextColor(resolveThemeColor(hostContext, R.attr.stbColorTextMuted))
            } else {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 17f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 15f)
                binding.categoryTitleText.setTextColor(resolveThemeColor(hostContext, R.attr.stbColorTextSoft))
            }
            binding.categoryCountText.setTextColor(resolveThemeColor(hostContext, R.attr.stbColorTextSubtle))
            // Read on every bind, so it matches selectedId at the time the row was last rebound.
            binding.root.isSelected = item.id == selectedId
        }
    }
}
