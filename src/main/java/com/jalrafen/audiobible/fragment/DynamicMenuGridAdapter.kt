package com.jalrafen.audiobible.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.DailyVerse
import com.jalrafen.audiobible.data.bible.DailyVerseProvider
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionsDatabase
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.data.menu.DynamicMenuSection
import com.jalrafen.audiobible.data.resources.ResourceManager
import com.jalrafen.audiobible.data.settings.AppThemeManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.PlaylistSection
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.DynamicMenuBannerHeaderBinding
import com.jalrafen.audiobible.databinding.DynamicMenuRecentPlaylistBinding
import com.jalrafen.audiobible.databinding.DynamicMenuSectionHeaderBinding
import com.jalrafen.audiobible.databinding.DynamicMenuSectionItemCompactBinding
import com.jalrafen.audiobible.databinding.DynamicMenuSectionItemLargeBinding
import com.jalrafen.audiobible.databinding.DynamicMenuSectionItemWideBinding
import com.jalrafen.audiobible.databinding.ItemDailyVerseBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.BitmapUtils
import com.jalrafen.audiobible.widget.FSImageView

import org.dortefen.lcmbible.R

class DynamicMenuGridAdapter : RecyclerView.Adapter<DynamicMenuGridItemViewHolder> {

    interface OnActionClickListener {
        fun onActionClicked(action: DynamicMenuAction?)

        fun onRecentPlaylistClicked()
    }

    @JvmField
    val activity: FragmentActivity

    @JvmField
    var listener: OnActionClickListener? = null

    // Banner rotator action array.
    private val banners = ArrayList<DynamicMenuAction>()
    private val sections = ArrayList<DynamicMenuSection>()

    private val gridItems: MutableList<DynamicMenuGridItem> = ArrayList<DynamicMenuGridItem>()

    private var layoutStyle: DynamicMenu.LayoutStyle = DynamicMenu.LayoutStyle.DEFAULT

    private var toggleState = 0


    /**
     * Creates an adapter for the specified fragment tab to manage its grid of actions and banners.
     *
     * @param fragmentActivity the activity in which the grid is displayed.
     */
    constructor(fragmentActivity: FragmentActivity) {
        this.activity = fragmentActivity
    }

    /**
     * Gets the number of items in the grid adapter.
     *
     * @return the number of items in the grid adapter, or 0.
     */
    override fun getItemCount(): Int {
        return gridItems.size
    }

    /**
     * Creates a view holder for the specified grid item.
     *
     * @param container the container grid item.
     * @param viewType  the type of grid item to populate view holder contents.
     * @return the view holder for the specified grid item.
     */
    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): DynamicMenuGridItemViewHolder {
        // Inflate view holder layout and construct holder instance.
        val gridItemViewHolder: DynamicMenuGridItemViewHolder
        val layoutInflater = LayoutInflater.from(activity)
        val binding: ViewBinding

        // LEFT, RIGHT and any unknown type fall through to the large square button layout.
        if (viewType == ACTION_BANNERS) { // Banner header
            binding = DynamicMenuBannerHeaderBinding.inflate(layoutInflater, container, false)
        } else if (viewType == ACTION_SECTION_HEADER) { // Section header
            binding = DynamicMenuSectionHeaderBinding.inflate(layoutInflater, container, false)
        } else if (viewType == ACTION_ITEM_RECENT_PLAYLIST) { // Recent playlist
            binding = DynamicMenuRecentPlaylistBinding.inflate(layoutInflater, container, false)
        } else if (viewType == ACTION_ITEM_WIDE) { // Wide section button
            binding = DynamicMenuSectionItemWideBinding.inflate(layoutInflater, container, false)
        } else if (viewType == ACTION_ITEM_COMPACT) { // Wide compact button
            binding = DynamicMenuSectionItemCompactBinding.inflate(layoutInflater, container, false)
        } else if (viewType == ACTION_ITEM_DAILY_VERSE) { // Daily verse card
            binding = ItemDailyVerseBinding.inflate(layoutInflater, container, false)
        } else {
            // Large square button.
            binding = DynamicMenuSectionItemLargeBinding.inflate(layoutInflater, container, false)
        }
        gridItemViewHolder = DynamicMenuGridItemViewHolder(binding)

        return gridItemViewHolder
    }

    /**
     * Gets the view type for the specified position.
     *
     * @param position the grid adapter position whose view type is being retrieved.
     * @return the view type, which was assigned during adapter item initialization, to determine which grid view to inflate
     * when creating the view holder.
     */
    override fun getItemViewType(position: Int): Int {
        val gridItem = gridItems[position]

        return gridItem.viewType
    }

    /**
     * Binds a view holder to the contents of the specified grid adapter item.
     *
     * @param gridItemViewHolder the view holder to bind.
     * @param position           the grid adapter position whose data source is being retrieved.
     */
    override fun onBindViewHolder(gridItemViewHolder: DynamicMenuGridItemViewHolder, position: Int) {
        val gridItem = gridItems[position]

        // The click listener on enabled action items reads the position back from this tag. It
        // must be set on every bind, because recycled views carry the tag of their previous
        // position.
        gridItemViewHolder.itemView.setTag(position)

        val binding = gridItemViewHolder.binding
        if (gridItem.viewType == ACTION_BANNERS && binding is DynamicMenuBannerHeaderBinding) {
            val banners: List<DynamicMenuAction?> = banners

            // Reset banner array.
            binding.dynamicMenuBannerRotator.clearBanners()
            binding.dynamicMenuBannerRotator.setOnBannerClickListener(null)

            for (i in banners.indices) {
                val actionName: DynamicMenuAction? = banners[i]
                val imageName = if (AppThemeManager.isNightMode()) actionName?.imageDark else actionName?.image

                // Each banner is tagged with its index in the full array, including skipped
                // entries, so a click maps back to the same action even when some banners have no
                // image.
                val action = i.toString()
                if (imageName != null && !imageName.isBlank()) {
                    binding.dynamicMenuBannerRotator.addBanner(imageName, action)
                }
            }

            // Each banner carries its index in the banner array.
            binding.dynamicMenuBannerRotator.setOnBannerClickListener { data ->
                val index = (data as String?)?.toIntOrNull()
                // A tag that is not a number or is out of range is ignored rather than reported.
                val actionName = if (index != null) banners.getOrNull(index) else null
                if (actionName != null) {
                    listener?.onActionClicked(actionName)
                }
            }
        } else if (gridItem.viewType == ACTION_SECTION_HEADER && binding is DynamicMenuSectionHeaderBinding) {
            // Populate binding view.
            if (gridItem.payload is String? &&
                (gridItem.payload as String?)?.isNotBlank() == true
            ) {
                binding.dynamicMenuSectionHeaderTextView.text = gridItem.payload as CharSequence?
                binding.dynamicMenuSectionHeaderTextView.visibility = View.VISIBLE
                binding.dynamicMenuSectionHeaderTextView.contentDescription = gridItem.payload as CharSequence?
            } else {
                binding.dynamicMenuSectionHeaderTextView.visibility = View.GONE
            }

            // Cleared so a recycled view does not keep a click listener from an action item.
            gridItemViewHolder.itemView.setOnClickListener(null)
        } else if (gridItem.viewType == ACTION_ITEM_RECENT_PLAYLIST && binding is DynamicMenuRecentPlaylistBinding) {
            // Get playlist value
            val playlistId = UserSettings.getString("currentPlaylist")
            // The stored section index is used directly as an index into the playlist's sections.
            val sectionPosition =
                UserSettings.getInt(playlistId + "_section")
            val userContentManager =
                Managers.get(UserContentManager::class.java)
            val playlist = userContentManager.getPlaylist(playlistId.orEmpty())

            if (playlist != null) {
                // Populate binding view.
                binding.dynamicMenuRecentPlaylistTitle.text = playlist.name
                binding.dynamicMenuRecentPlaylistSection.text =
                    (playlist.sections as List<PlaylistSection>).get(
                        sectionPosition
                    ).title
                binding.dynamicMenuRecentPlaylistPercentageView.percentage = playlist.progress

                // Clicks go through onItemClicked, which calls onRecentPlaylistClicked for this
                // view type.
                gridItemViewHolder.itemView.setOnClickListener { v: View? ->
                    onItemClicked(position)
                }
            } else {
                gridItemViewHolder.itemView.setOnClickListener(null)
            }
        } else if (gridItem.viewType == ACTION_ITEM_DAILY_VERSE && binding is ItemDailyVerseBinding) {
            // Daily verse card: verse text, its reference and a close button.
            val verse = gridItem.payload as DailyVerse
            val composeView = binding.referenceComposeView
            // The composition is disposed only when the view tree's lifecycle is destroyed, not
            // when the recycled view detaches. A rebound card replaces its content through
            // setContent.
            composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            composeView.setContent {
                val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                val shape = RoundedCornerShape(12.dp)
                val closeColor = ImageVector.vectorResource(R.drawable.ic_close)
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(MaterialTheme.colorScheme.surface, shape)
                        .clickable() { showDailyVerse(verse) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_quotations),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(14.dp),
                    )
                    Column(modifier = Modifier.weight(1f).padding(start = 16.dp)) {
                        Text(
                            text = verse.text,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = 16.sp,
                                lineHeight = 24.sp, // 1.5 line-height
                                color = MaterialTheme.colorScheme.onSurface,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = stringResource(R.string.daily_verse_reference, verse.citation),
                            style = MaterialTheme.typography.labelSmall.copy(fontStyle = FontStyle.Italic),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.End,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                        )
                    }
                    IconButton(
                        onClick = { dismissDailyVerse(position) },
                        modifier = Modifier.semantics {
                            role = Role.Button
                            // stringResource is a composable call and cannot run inside the
                            // semantics lambda, so the label is read from the activity.
                            contentDescription = this@DynamicMenuGridAdapter.activity.getString(R.string.daily_verse_close)
                        },
                    ) {
                        Icon(
                            imageVector = closeColor,
                            contentDescription = null, // described by the button semantics above
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            // Mirrored in right-to-left layouts.
                            modifier = Modifier
                                .size(16.dp)
                                .graphicsLayer { scaleX = if (isRtl) -1f else 1f },
                        )
                    }
                }
            }
        } else {
            // Get action referenced by binding view.
            val action = gridItem.payload as DynamicMenuAction

            // Get binding views.
            val titleTextView = binding.root.findViewById<TextView>(R.id.dynamic_menu_item_title_text_view)
            val descriptionTextView = binding.root.findViewById<TextView>(R.id.dynamic_menu_item_description_text_view)
            val bannerImageView: FSImageView?
            val resourceCountTextView: TextView?
            if (binding is DynamicMenuSectionItemLargeBinding) {
                bannerImageView = binding.dynamicMenuItemImageView
                resourceCountTextView = binding.dynamicMenuItemResourceCountTextView
            } else if (binding is DynamicMenuSectionItemWideBinding) {
                bannerImageView = binding.dynamicMenuItemImageView
                resourceCountTextView = binding.dynamicMenuItemResourceCountTextView
            } else if (binding is DynamicMenuSectionItemCompactBinding) {
                bannerImageView = binding.dynamicMenuItemImageView
                resourceCountTextView = binding.dynamicMenuItemResourceCountTextView
            } else {
                bannerImageView = binding.root.findViewById(R.id.dynamic_menu_item_image_view)
                resourceCountTextView = binding.root.findViewById(R.id.dynamic_menu_item_resource_count_text_view)
            }

            // Populate binding view.
            titleTextView?.let {
                it.text = action.title
                it.contentDescription = action.title
            }
            descriptionTextView?.let {
                var description: String? = action.description
                // For the player action, the description becomes the current Bible's name when a
                // library and a current Bible exist. Otherwise the action's own description stays.
                if (action.action.equals("player", ignoreCase = true)) { // Player
                    val library = Managers.get(Library::class.java)
                    if (library != null) {
                        val bible = library.currentBible
                        if (bible != null) {
                            description = bible.name
                        }
                    }
                }

                it.text = description
                it.contentDescription = description
            }
            bannerImageView?.let {
                val imageName =
                    if (AppThemeManager.isNightMode()) action.imageDark else action.image

                if (imageName != null) {
                    val resources = this.activity.resources
                    // A null title is drawn as an empty string, so getTextBounds and drawText
                    // always get a non-null string.
                    val title = (if (action.title != null) action.title else "") as String

                    // Draw the action title onto a copy of the shared button background, used as placeholder.
                    synchronized(BitmapUtils::class.java) {
                        // The shared background is decoded once and reused by every large, wide
                        // and compact item. The lock keeps two binds on different threads from
                        // decoding it twice.
                        if (BitmapUtils.Companion.sharedBitmap == null) {
                            BitmapUtils.Companion.sharedBitmap =
                                BitmapFactory.decodeResource(resources, R.drawable.button_lg_bg_normal)
                        }
                    }

                    // Drawing goes onto a mutable ARGB_8888 copy so the shared bitmap is never
                    // changed. Writing the title onto the shared one would show it behind every
                    // other item.
                    val resourceImage = BitmapUtils.Companion.sharedBitmap?.copy(Bitmap.Config.ARGB_8888, true)

                    // Set-up drawing paint and face.
                    val textTypeface = Typeface.create("Helvetica", Typeface.BOLD)
                    val textPaint = Paint()

                    textPaint.style = Paint.Style.FILL
                    // -0x1 is 0xFFFFFFFF, which is opaque white.
                    textPaint.setColor(-0x1)
                    textPaint.typeface = textTypeface
                    textPaint.textAlign = Paint.Align.CENTER

                    // Estimate text size.
                    val density = resources.displayMetrics.density
                    // The pixel size is rounded from 30 dp. For example, at density 2.0 this gives
                    // 30 * 2 + 0.5 = 60.5, truncated to 60 px.
                    var textSize = (30 * density + 0.5f).toInt().toFloat()

                    textPaint.textSize = textSize

                    val textBounds = Rect()

                    textPaint.getTextBounds(title, 0, title.length, textBounds)

                    // Draw text on resource image.
                    val imageCanvas = resourceImage?.let { c -> Canvas(c) }

                    // Throws if the background could not be decoded or copied, because there is
                    // then no canvas to draw the title on.
                    checkNotNull(imageCanvas)

                    // A title wider than the image, less a 4 px margin, drops to 7 dp instead (14
                    // px at density 2.0). This size is not checked again, so a very long title can
                    // still overflow.
                    if (textBounds.width() >= (imageCanvas.getWidth() - 4)) {
                        textSize = (7 * density + 0.5f).toInt().toFloat()

                        textPaint.textSize = (textSize)
                    }

                    // With center alignment, x is the middle of the text, here moved 2 px left of
                    // the canvas centre.
                    val textX = imageCanvas.getWidth() / 2 - 2
                    // Ascent is negative, so subtracting half of descent + ascent moves the
                    // baseline down and centres the glyphs vertically. For example, with height
                    // 200, ascent -45 and descent 12, this gives 100 - (-16.5) = 116.5, truncated
                    // to 116.
                    val textY = (imageCanvas.getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)).toInt()

                    imageCanvas.drawText(
                        title,
                        textX.toFloat(),
                        textY.toFloat(),
                        textPaint
                    )

                    // Display resource image contents.
                    val drawable: Drawable = BitmapDrawable(resources, resourceImage)

                    it.loadUri(Uri.parse(imageName), -1, -1, drawable, null)
                }

                if (action.title != null) {
                    it.contentDescription = action.title
                }

                if (action.animate) { // Enable image view animation
                    // The image fades from full to half opacity over 2 s and back, because the
                    // repeat mode is REVERSE.
                    val animation = AlphaAnimation(1.0f, 0.5f)

                    animation.duration = 2000
                    animation.interpolator = AccelerateDecelerateInterpolator()
                    animation.repeatMode = Animation.REVERSE

                    if (action.animateRepeat) {
                        animation.repeatCount = Animation.INFINITE
                    } else {
                        // With 3 repeats plus the first run, a non-repeating animation plays four
                        // 2-second legs, 8 s in all.
                        animation.repeatCount = ANIMATION_REPEAT_COUNT
                    }

                    it.startAnimation(animation)
                } else {
                    it.clearAnimation()
                }
            }

            if (action.description != null) {
                gridItemViewHolder.itemView.contentDescription = action.description
            }

            if (action.enabled) {
                gridItemViewHolder.itemView.setAlpha(1.0f)
                // The item position is kept in the view tag.
                gridItemViewHolder.itemView.setOnClickListener { v ->
                    onItemClicked(v.tag as Int)
                }
            } else {
                gridItemViewHolder.itemView.setAlpha(0.25f)
                // Disabled items stay visible at quarter opacity. Their listener is cleared so a
                // recycled view does not keep a previous item's click.
                gridItemViewHolder.itemView.setOnClickListener(null)
            }

            if (action.action.equals("related_content", ignoreCase = true)) {
                var resourceCount = 0

                val currentPosition = UserSettings.getObject(
                    "currentlySelectedBibleVerse",
                    BiblePosition::class.java
                )

                // The count stays 0 unless a verse is selected and both the resource manager and
                // the extension manager are ready. A zero count hides the badge.
                val manager = ResourceManager.getInstance()
                if (currentPosition != null && manager.isInitialized && manager.isProviderReady) {
                    val bibleExtensionsManager = BibleExtensionManager.getInstance()

                    if (bibleExtensionsManager.isInitialized) {
                        val database = bibleExtensionsManager.getDatabase()!!
                        try {
                            val sql = BibleExtensionsDatabase.buildExtensionQuery(
                                currentPosition,
                                "ExternalResource",
                                "extensions._id"
                            )
                            if (sql != null) {
                                database.getReadableDatabase().rawQuery(sql, null)
                                    .use { cursor ->
                                        resourceCount = cursor.count
                                    }
                            }
                        } catch (e: Exception) {
                            database.logger.error(
                                "Error in getSourceExtensionsCountForPosition() for " + currentPosition,
                                e
                            )
                        }
                    }
                }

                resourceCountTextView?.let{
                    if (resourceCount != 0) {
                        it.visibility = View.VISIBLE
                        it.text = resourceCount.toString()
                    } else {
                        it.visibility = View.GONE
                    }
                }

                // This runs after the description block, so the formal name of the selected verse
                // replaces the description set above.
                if (currentPosition != null && descriptionTextView != null) {
                    descriptionTextView.text = currentPosition.toFormalName()
                }
            } else {
                // Other actions always hide the badge, so a recycled related-content view does not
                // keep its old number.
                if (resourceCountTextView != null) {
                    resourceCountTextView.visibility = View.GONE
                }
            }

            if (gridItem.viewType == ACTION_ITEM_LEFT || gridItem.viewType == ACTION_ITEM_RIGHT ||
                gridItem.viewType == ACTION_ITEM_COMPACT
            ) {
                val mainLayout = gridItemViewHolder.itemView as? ConstraintLayout

                if (mainLayout != null) {
                    val constraintSet = ConstraintSet()
                    // Cloning first keeps the layout's existing constraints, so only the image
                    // view's left and right anchors change.
                    constraintSet.clone(mainLayout)

                    // Compact items cycle the image between the left side, both sides and the right side.
                    if (gridItem.viewType == ACTION_ITEM_COMPACT) {
                        // toggleState is shared across the adapter and advances once for every
                        // compact item bound. The image cycles left, both sides, right in bind
                        // order, and any non-compact bind resets the cycle to the left.
                        if (toggleState == 0) {
                            constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
                            toggleState++

                        } else if (toggleState == 1) {
                            constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            toggleState++
                        }
                        else {
                            constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
                            toggleState = 0
                        }
                    } else if (gridItem.viewType == ACTION_ITEM_RIGHT) {
                        // Right-column items anchor the image to the parent's left edge and drop
                        // the right anchor. Left-column items do the opposite.
                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)

                        constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT)
                    } else {
                        constraintSet.connect(R.id.dynamic_menu_item_image_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

                        constraintSet.clear(R.id.dynamic_menu_item_image_view, ConstraintSet.LEFT)
                    }

                    // Apply changes to the layout
                    constraintSet.applyTo(mainLayout)
                }
            } else {
                // Any non-compact action item restarts the compact cycle, so the next compact item
                // starts with the image on the left.
                toggleState = 0
            }
        }

    }

    /**
     * Updates the contents of the grid universal banner actions and notifies observers.
     *
     * @param banners the grid universal banner actions, or `null` to clear contents.
     */
    fun setBanners(banners: List<DynamicMenuAction>?) {
        // The caller's list is copied, so later changes to it do not reach the grid. Null and
        // empty lists both leave the banners cleared.
        this.banners.clear()
        if (banners != null && !banners.isEmpty()) {
            this.banners.addAll(banners)
        }

        notifyDataSetChanged()
    }

    /**
     * Updates the contents of the grid sections and notifies observers.
     *
     * @param sections the grid sections, or `null` to clear contents.
     */
    fun setSections(sections: List<DynamicMenuSection>?) {
        // As with banners, null or empty leaves no sections. gridItems is unchanged until
        // rebuildItems runs.
        this.sections.clear()
        if (sections != null && !sections.isEmpty()) {
            this.sections.addAll(sections)
        }

        notifyDataSetChanged()
    }

    /**
     * Updates the contents of the grid layout and notifies observers.
     *
     * @param layoutStyle the layout used to display grid items.
     */
    fun setLayout(layoutStyle: DynamicMenu.LayoutStyle) {
        this.layoutStyle = layoutStyle

        notifyDataSetChanged()
    }

    /**
     * Opens the full Daily Verse in the reader in response to the card being tapped.
     */
    private fun showDailyVerse(verse: DailyVerse) {
        verse.openReader(activity)
    }

    /**
     * Treats an explicit close on the card as a dismissal for the rest of the day, then removes the card from the grid.
     */
    private fun dismissDailyVerse(position: Int) {
        // The stored key is compared with the current date key in rebuildItems. The card therefore
        // stays hidden on later rebuilds until the key changes.
        UserSettings.saveSetting("dailyVerseLastDismissedDate", DailyVerseProvider.currentDateKey())
        // The position was captured when the card was bound. The full notify rebinds every view so
        // later positions and tags stay in step after the removal.
        gridItems.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Constructs grid items from the current contents of the grid banner actions and sections, assigning each item a
     * view type by its kind, its position and the layout style.
     */
    fun rebuildItems() {
        gridItems.clear()

        if (!banners.isEmpty()) {
            // The banners list is stored as the payload, but binding reads the adapter's own
            // banners field.
            val gridItem = DynamicMenuGridItem(ACTION_BANNERS, banners)

            gridItems.add(gridItem)
        }

        // The card is shown by default when the setting is absent. It is skipped when it was
        // dismissed under today's date key or when loadDailyVerse returns null.
        val dailyVerse = if (UserSettings.getBoolean("showDailyVerse", true) &&
            UserSettings.getString("dailyVerseLastDismissedDate") !=
            DailyVerseProvider.currentDateKey()
        ) {
            DailyVerseProvider.loadDailyVerse(activity)
        }
        else null

        if (dailyVerse != null) {
            gridItems.add(DynamicMenuGridItem(ACTION_ITEM_DAILY_VERSE, dailyVerse))
        }

        for (i in sections.indices) {
            val section = sections[i]

            // Add section header when the section has a title.
            val sectionTitle = section.title
            if (!sectionTitle.isNullOrBlank()) {
                gridItems.add(DynamicMenuGridItem(ACTION_SECTION_HEADER, sectionTitle))
            }

            // Add section entries.
            val actionCollection = section.visibleActions

            if (actionCollection != null) { // Add section entries.
                // j restarts for each section, so every section begins in the left column. For
                // example, actions 0, 1, 2 become left, right, left.
                var j = 0
                for (action in actionCollection) {
                    // Add appropriate grid cell to adapter, as determined by position and layout style.
                    val viewType: Int

                    if (layoutStyle == DynamicMenu.LayoutStyle.WIDE) { // Wide button layout.
                        // The wide layout ignores columns. In every other layout style, items
                        // alternate left and right.
                        viewType = if (action.compact) {
                            ACTION_ITEM_COMPACT
                        } else {
                            ACTION_ITEM_WIDE
                        }
                    } else if (j % 2 == 0) {
                        viewType = ACTION_ITEM_LEFT
                    } else {
                        viewType = ACTION_ITEM_RIGHT
                    }

                    val gridItem = DynamicMenuGridItem(viewType, action)

                    gridItems.add(gridItem)
                    j++
                }
            }
        }
    }

    /**
     * Forwards a click on the grid item at the specified position to the listener.
     *
     * @param position the grid adapter position of the clicked item.
     */
    fun onItemClicked(position: Int) {
        val gridItem = gridItems[position]

        // The recent-playlist item uses its own callback. Other payloads that are not actions,
        // such as the daily verse, are ignored.
        if (gridItem.viewType == ACTION_ITEM_RECENT_PLAYLIST) {
            listener?.onRecentPlaylistClicked()
        } else {
            val payload = gridItem.payload
            if (payload is DynamicMenuAction) {
                listener?.onActionClicked(payload)
            }
        }
    }

    companion object {
        /**
         * Represents the header of a grid section, displaying the section title.
         */
        private const val ACTION_SECTION_HEADER = 0

        /**
         * Represents a banner header at the top of the screen.
         */
        private const val ACTION_BANNERS = 1

        /**
         * Represents the most recent/current playlist item.
         */
        private const val ACTION_ITEM_RECENT_PLAYLIST = 2

        /**
         * Represents an entry in a section list that is located in the right column.
         */
        private const val ACTION_ITEM_RIGHT = 3

        /**
         * Represents an entry in a section list that is located in the left column.
         */
        private const val ACTION_ITEM_LEFT = 4

        /**
         * Represents a wide action button.
         */
        private const val ACTION_ITEM_WIDE = 5

        /**
         * Represents a compact wide action, whose image position alternates between consecutive items.
         */
        private const val ACTION_ITEM_COMPACT = 6

        /**
         * Represents the daily verse card.
         */
        private const val ACTION_ITEM_DAILY_VERSE = 7

        /**
         * Number of times the animation is repeated if the action states not to repeat.
         */
        private const val ANIMATION_REPEAT_COUNT = 3
    }
}
