/*
 * Shows one playlist, found by the UUID in the "playlistUUID" argument, as a flat card list in
 * which one section at a time is expanded into its entry rows. onViewCreated loads the playlist,
 * takes a snapshot of each section's completed flag and installs a PlaylistSectionsAdapter. The
 * adapter's clicks come back through SectionItemClickListener: a section tap calls showSection,
 * while the continue button or an entry tap calls openPlayer to push a PlayerFragment. showSection
 * rebuilds the rows from the playlist and the saved "<uuid>_section" and "<uuid>_item" settings.
 * onPause saves the playlist only if a completed flag differs from the snapshot, and the
 * registered content sync rebuilds everything when an event names this playlist.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.CardPlaylistSectionBinding;
import com.jalrafen.audiobible.databinding.CardPlaylistSectionExpandedBinding;
import com.jalrafen.audiobible.databinding.CardPlaylistSectionSubBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NavigationExtensionsKt;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.dortefen.lcmbible.R;

import unnamed.SectionCheckedListener;
import unnamed.ViewBindingErrors;

public class PlaylistsSectionsFragment extends CardListFragment implements NavigationItem, MenuProvider {
    /**
     * Set in onViewCreated and replaced by the sync callback. The menu callbacks, showSection and
     * openPlayer read it without a null check, so they need the lookup to have succeeded.
     */
    public Playlist currentPlaylist;
    /**
     * Raw list of boxed Booleans, one per section in list order, filled by refreshSectionStates.
     * onPause compares it index by index against the live flags to decide whether anything must be
     * written.
     */
    public ArrayList sectionCompleted;
    /**
     * Set true by setupToolbar and false by clearToolbar, and carried across recreation under the
     * "canAddMenu" key.
     */
    public boolean canAddMenu = true;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only this flag goes into the bundle. The playlist itself is found again from the
        // fragment arguments in onViewCreated.
        outState.putBoolean("canAddMenu", canAddMenu);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Defaults to true when the bundle lacks the key.
            canAddMenu = savedInstanceState.getBoolean("canAddMenu", true);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without this argument, or when the manager has no playlist with this UUID, no
            // adapter is set here and no content sync is registered.
            String uuid = arguments.getString("playlistUUID");
            if (uuid != null) {
                UserContentManager userContentManager = Managers.get(UserContentManager.class);
                currentPlaylist = userContentManager.getPlaylist(uuid);

                if (currentPlaylist != null) {
                    // The snapshot is taken before the list is shown, so later changes to the
                    // completed flags can be detected in onPause.
                    refreshSectionStates();

                    PlaylistSectionsAdapter playlistSectionsAdapter = new PlaylistSectionsAdapter(getActivity());
                    // The listener only carries this fragment. The adapter's onClick casts it back
                    // to SectionItemClickListener to call showSection or openPlayer.
                    playlistSectionsAdapter.itemClickListener = new SectionItemClickListener(this);

                    this.setAdapter(playlistSectionsAdapter);

                    RecyclerView recyclerView = this.getRecyclerView();
                    recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
                    // Registered here and removed again in onDestroyView.
                    userContentManager.addEventSync(userContentSync);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so that after the view is gone the
        // callback no longer replaces the adapter or calls showSection.
        Managers.get(UserContentManager.class).removeEventSync(userContentSync);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (currentPlaylist != null) {
            // Set by the first section whose completed flag no longer matches the snapshot.
            // Example: snapshot [false, true] and live flags [true, true] differ at index 0, so
            // the loop breaks and the playlist is saved. If nothing changed, leaving the screen
            // writes nothing.
            boolean hasCompleted = false;
            for (int index = 0; index < currentPlaylist.sections.size(); index++) {
                PlaylistSection section = currentPlaylist.getSection(index);
                // Null sections are skipped. The comparison unboxes the snapshot entry at the same
                // index.
                if (section != null) {
                    if (section.completed != (Boolean) this.sectionCompleted.get(index)) {
                        hasCompleted = true;
                        break;
                    }
                }
            }

            if (hasCompleted) {
                UserContentManager userContentManager = Managers.get(UserContentManager.class);
                userContentManager.updatePlaylist(currentPlaylist, true, false, false);
            }
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Existing items are cleared before inflating, so the menu holds only the playlist
        // actions. Visibility is then applied at once through onPrepareMenu.
        menu.clear();
        menuInflater.inflate(R.menu.playlist_actions, menu);

        onPrepareMenu(menu);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        // Depends on the item order in R.menu.playlist_actions. The first item shows only for
        // playlists that are not read-only, and the second is always hidden.
        menu.getItem(0).setVisible(!currentPlaylist.readOnly);

        menu.getItem(1).setVisible(false);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // No item id is checked: any selected item opens the editor activity for this playlist,
        // passing its UUID.
        Intent intent = new Intent(getActivity(), PlaylistEditorActivity.class);
        intent.putExtra("playlistUUID", currentPlaylist.uuid);
        startActivity(intent);
        return true;
    }

    @Override
    public void setupToolbar() {
        // Nothing is set up when the playlist lookup failed.
        if (currentPlaylist == null) {
            return;
        }

        NavigationFragment parent = NavigationExtensionsKt.findNavigationFragment(this);
        if (parent != null) {
            Toolbar toolbar = parent.getToolbar();
            if (toolbar != null) {
                toolbar.setTitle(currentPlaylist.name);
                // The subtitle is cleared so none is left over from a previous screen.
                toolbar.setSubtitle(null);
            }
        }

        // This fragment becomes the toolbar's menu provider. clearToolbar removes it again.
        canAddMenu = true;
        parent = NavigationExtensionsKt.findNavigationFragment(this);
        if (parent != null) {
            Toolbar toolbar = parent.getToolbar();
            if (toolbar != null) {
                toolbar.addMenuProvider(this);
            }
        }

        // Reopens the section stored under "<uuid>_section", or the first one, and scrolls its
        // card into view.
        int section = UserSettings.getInt(currentPlaylist.uuid + "_section", 0);
        showSection(section, true);
    }

    @Override
    public void clearToolbar() {
        canAddMenu = false;

        NavigationFragment parent = NavigationExtensionsKt.findNavigationFragment(this);
        if (parent != null) {
            Toolbar toolbar = parent.getToolbar();
            if (toolbar != null) {
                toolbar.removeMenuProvider(this);
            }
        }
    }

    /**
     * versePosition is an entry index within the section, or negative to resume at the saved item.
     * Nothing happens unless the section's visibleFrom condition is reached and a navigation
     * parent exists.
     */
    public void openPlayer(int sectionNumber, int versePosition) {
        NavigationFragment parent = NavigationExtensionsKt.findNavigationFragment(this);
        if (parent != null) {
            PlaylistSection section = currentPlaylist.getSection(sectionNumber);
            if (section.visibleFrom.isReached()) {
                PlayerFragment playerFragment = new PlayerFragment();

                Bundle arguments = new Bundle();
                arguments.putString("playlistUUID", currentPlaylist.uuid);
                arguments.putInt("playlistSection", sectionNumber);

                if (versePosition >= 0) {
                    // Turns the entry index into a verse offset by adding up the verse counts of
                    // the earlier entries that have text. Example: entries A (text, 3 verses), B
                    // (empty text, 2 verses) and C, with versePosition 2, give position 3, because
                    // B adds nothing.
                    int position = 0;
                    PlaylistSection sectionRecord = currentPlaylist.getSection(sectionNumber);
                    if (sectionRecord != null) {
                        for (int index = 0; index < versePosition; index++) {
                            PlaylistSectionEntry entry = sectionRecord.getEntry(index);
                            if (!TextUtils.isEmpty(entry.text)) {
                                position = position + entry.getVerses().size();
                            }
                        }
                    }
                    arguments.putInt("playlistSectionVerse", position);
                } else {
                    // A negative index resumes at the verse offset saved under "<uuid>_item".
                    int position = UserSettings.getInt(currentPlaylist.uuid + "_item");
                    arguments.putInt("playlistSectionVerse", position);
                }

                playerFragment.setArguments(arguments);
                parent.navigateTo(playerFragment);
            }
        }
    }

    public void showSection(int sectionNumber, boolean scrollToItem) {
        // The list is flat: one Section row per section, with the chosen section's Entry rows
        // inserted straight after its own row, so only sectionNumber is expanded.
        ArrayList<ItemDescriptor> items = new ArrayList<>();

        int activeSection = UserSettings.getInt(currentPlaylist.uuid + "_section", 0);
        int activeItem = UserSettings.getInt(currentPlaylist.uuid + "_item", 0);

        List<PlaylistSection> playlistSections = Collections.unmodifiableList(currentPlaylist.sections);

        int number = 0;
        for (PlaylistSection section : playlistSections) {
            // A section row is highlighted when it is the saved active section, even if a
            // different section is the one expanded.
            items.add(new ItemDescriptor(section, number, activeSection == number));

            if (number == sectionNumber) {
                // Stays -1 when the expanded section is not the saved one, so no entry row is
                // highlighted.
                int activeSubItem = -1;

                if (activeSection == number) {
                    // Falls back to the first entry when the active item lies past the last entry
                    activeSubItem = 0;
                    // Finds the first entry whose running verse total goes past the saved verse
                    // offset. Example: entries of 4, 6 and 5 verses with activeItem 7 give totals
                    // 4 and then 10; 7 is below 10, so entry 1 is highlighted.
                    int versePosition = 0;
                    int entryNumber = 0;
                    List<PlaylistSectionEntry> entries = section.getEntries();
                    for (PlaylistSectionEntry entry : entries) {
                        versePosition = versePosition  + entry.getVerses().size();
                        if (!(activeItem >= versePosition)) {
                            activeSubItem = entryNumber;
                            break;
                        }
                        entryNumber++;
                    }
                }

                int sub = 0;
                for (PlaylistSectionEntry entry : Objects.requireNonNull(section.getEntries())) {
                    // Entries without text get no row, but sub still advances, so entryIndex stays
                    // the entry's position in the full entry list, which is what openPlayer and
                    // the highlight test expect.
                    if (!TextUtils.isEmpty(entry.text)) {
                        items.add(new PlaylistsSectionsFragment.ItemDescriptor(entry, sub, section, number, activeSubItem == sub));
                    }
                    sub++;
                }
            }
            number++;
        }

        PlaylistsSectionsFragment.PlaylistSectionsAdapter adapter = (PlaylistsSectionsFragment.PlaylistSectionsAdapter) this.getAdapter();
        // getItemViewType compares rows against this value to pick the expanded card for the
        // chosen section.
        adapter.activeSectionIndex = sectionNumber;
        adapter.setItems(items);

        if (scrollToItem) {
            // The section index equals that section card's adapter position, because entry rows
            // are only inserted after the expanded section's own row.
            this.getRecyclerView().scrollToPosition(sectionNumber);
        }
    }

    public void refreshSectionStates() {
        // Replaces the snapshot with one flag per section, so that its indices line up with
        // getSection(index) in onPause.
        this.sectionCompleted = new ArrayList();

        List<PlaylistSection> sections = Collections.unmodifiableList(currentPlaylist.sections);
        if (sections != null) {
            for (PlaylistSection section : sections) {
                this.sectionCompleted.add(section.completed);
            }
        }
    }

    /**
     * Events naming other playlists are ignored. For this playlist it reloads the playlist, takes
     * a new snapshot, replaces the adapter and reopens the saved section.
     */
    public final UserContentHelper.UserContentEventSync userContentSync = new UserContentHelper.UserContentEventSync() {
        @Override
        public void onTagAdded(String uuid) {
            if (currentPlaylist.uuid.equals(uuid)) {
                UserContentManager userContentManager = Managers.get(UserContentManager.class);
                currentPlaylist = userContentManager.getPlaylist(currentPlaylist.uuid);

                refreshSectionStates();

                PlaylistsSectionsFragment.PlaylistSectionsAdapter adapter = new PlaylistsSectionsFragment.PlaylistSectionsAdapter(getActivity());
                adapter.itemClickListener = new SectionItemClickListener(PlaylistsSectionsFragment.this);

                setAdapter(adapter);

                int activeSection = UserSettings.getInt(currentPlaylist.uuid + "_section", 0);
                // Clamps the saved section to the last one when the playlist has shrunk. Example:
                // saved section 5 with 3 sections shows section 2. With no sections the value
                // becomes -1, so no section is expanded.
                if (activeSection >= currentPlaylist.sections.size()) {
                    activeSection = currentPlaylist.sections.size() - 1;
                }

                showSection(activeSection, true);
            }
        }
    };

    /**
     * One row of the flat list, either a section header or an entry of the expanded section. Entry
     * rows also keep their section, so binding can read its completion state.
     */
    public static class ItemDescriptor {
        public enum ItemType {
            Section, Entry
        }

        public final ItemDescriptor.ItemType type;
        public final PlaylistSection section;
        public final PlaylistSectionEntry entry;
        public final int sectionIndex;
        public final int entryIndex;
        public final boolean highlighted;

        public ItemDescriptor(PlaylistSection sectionObject, int number, boolean isHighlighted) {
            this.type = ItemType.Section;
            this.section = sectionObject;
            this.entry = null;
            this.sectionIndex = number;
            // Section rows use -1 because they stand for no entry.
            this.entryIndex = -1;
            this.highlighted = isHighlighted;
        }

        public ItemDescriptor(PlaylistSectionEntry entryObject, int number, PlaylistSection sectionObject, int sectionNumber, boolean isHighlighted) {
            this.type = ItemType.Entry;
            this.section = sectionObject;
            this.entry = entryObject;
            this.sectionIndex = sectionNumber;
            this.entryIndex = number;
            this.highlighted = isHighlighted;
        }
    }

    /**
     * Holds exactly one of three bindings, set by whichever constructor was used, while the other
     * two stay null. Binding code tests which one is non-null to know which layout it has.
     */
    public static class PlaylistSectionCardViewHolder extends RecyclerView.ViewHolder {
        public final CardPlaylistSectionBinding sectionBinding;
        public final CardPlaylistSectionExpandedBinding expandedBinding;
        public final CardPlaylistSectionSubBinding subBinding;

        public PlaylistSectionCardViewHolder(CardPlaylistSectionBinding binding) {
            super(binding.getRoot());
            this.sectionBinding = binding;
            this.expandedBinding = null;
            this.subBinding = null;
        }

        public PlaylistSectionCardViewHolder(CardPlaylistSectionExpandedBinding binding) {
            super(binding.getRoot());
            this.expandedBinding = binding;
            this.sectionBinding = null;
            this.subBinding = null;
        }

        public PlaylistSectionCardViewHolder(CardPlaylistSectionSubBinding binding) {
            super(binding.getRoot());
            this.subBinding = binding;
            this.sectionBinding = null;
            this.expandedBinding = null;
        }
    }

    /**
     * Maps view type 0 (collapsed section), 1 (expanded section) and 2 (entry) to three card
     * layouts. Each card is tagged with its ItemDescriptor at bind time, and a single onClick
     * reads the tag to route the tap.
     */
    public static class PlaylistSectionsAdapter extends AnimatedRecyclerViewAdapter<ItemDescriptor, PlaylistSectionCardViewHolder> implements View.OnClickListener {
        /**
         * Declares no methods. onClick casts the listener to SectionItemClickListener to reach the
         * fragment.
         */
        public interface OnItemClickListener {
        }

        public final LayoutInflater inflater;
        public PlaylistsSectionsFragment.PlaylistSectionsAdapter.OnItemClickListener itemClickListener;
        /**
         * Index of the expanded section, set by showSection before it supplies new items.
         */
        public int activeSectionIndex;

        public PlaylistSectionsAdapter(FragmentActivity context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        private static void reportMissingView(View view, int id) {
            // Reports the missing child by its resource name. Each caller then returns null from
            // onCreateViewHolder.
            ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }

        @Override
        public PlaylistSectionCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PlaylistSectionCardViewHolder holder;

            // Each branch checks every required child before building its binding. The arrow view
            // and the entry icon are checked but not kept in the binding.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.card_playlist_section_expanded, parent, false);
                if (ViewBindings.findChildViewById(view, R.id.playlist_section_card_arrow_view) == null) {
                    reportMissingView(view, R.id.playlist_section_card_arrow_view);
                    return null;
                }
                TextView title = ViewBindings.findChildViewById(view, R.id.playlist_section_card_title_text_view);
                if (title == null) {
                    reportMissingView(view, R.id.playlist_section_card_title_text_view);
                    return null;
                }
                Button continueButton = ViewBindings.findChildViewById(view, R.id.playlist_section_continue_button);
                if (continueButton == null) {
                    reportMissingView(view, R.id.playlist_section_continue_button);
                    return null;
                }
                CardPlaylistSectionExpandedBinding expandedBinding =
                        new CardPlaylistSectionExpandedBinding((ConstraintLayout) view, title, continueButton);
                holder = new PlaylistSectionCardViewHolder(expandedBinding);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.card_playlist_section_sub, parent, false);
                ImageView completedCheckImage = ViewBindings.findChildViewById(view, R.id.playlist_section_card_completed_check_image_view);
                if (completedCheckImage == null) {
                    reportMissingView(view, R.id.playlist_section_card_completed_check_image_view);
                    return null;
                }
                TextView subtitle = ViewBindings.findChildViewById(view, R.id.playlist_section_card_subtitle_text_view);
                if (subtitle == null) {
                    reportMissingView(view, R.id.playlist_section_card_subtitle_text_view);
                    return null;
                }
                TextView title = ViewBindings.findChildViewById(view, R.id.playlist_section_card_title_text_view);
                if (title == null) {
                    reportMissingView(view, R.id.playlist_section_card_title_text_view);
                    return null;
                }
                View activeIndicator = ViewBindings.findChildViewById(view, R.id.playlist_section_sub_card_active_indicator);
                if (activeIndicator == null) {
                    reportMissingView(view, R.id.playlist_section_sub_card_active_indicator);
                    return null;
                }
                if (ViewBindings.findChildViewById(view, R.id.playlist_section_sub_card_entry_icon) == null) {
                    reportMissingView(view, R.id.playlist_section_sub_card_entry_icon);
                    return null;
                }
                CardPlaylistSectionSubBinding subBinding =
                        new CardPlaylistSectionSubBinding((ConstraintLayout) view, completedCheckImage, subtitle, title, activeIndicator);
                holder = new PlaylistSectionCardViewHolder(subBinding);
            } else {
                View view = inflater.inflate(R.layout.card_playlist_section, parent, false);
                if (ViewBindings.findChildViewById(view, R.id.playlist_section_card_arrow_view) == null) {
                    reportMissingView(view, R.id.playlist_section_card_arrow_view);
                    return null;
                }
                CheckBox completedCheckBox = ViewBindings.findChildViewById(view, R.id.playlist_section_card_completed_check_box_view);
                if (completedCheckBox == null) {
                    reportMissingView(view, R.id.playlist_section_card_completed_check_box_view);
                    return null;
                }
                TextView title = ViewBindings.findChildViewById(view, R.id.playlist_section_card_title_text_view);
                if (title == null) {
                    reportMissingView(view, R.id.playlist_section_card_title_text_view);
                    return null;
                }
                CardPlaylistSectionBinding binding =
                        new CardPlaylistSectionBinding((ConstraintLayout) view, completedCheckBox, title);
                holder = new PlaylistSectionCardViewHolder(binding);
            }

            // Taps go to the adapter itself. The tag set in onBindViewHolder tells onClick which
            // row was tapped.
            holder.itemView.setOnClickListener(this);

            if (holder.expandedBinding != null) {
                // The continue button shares the same listener and is told apart by its view id.
                holder.expandedBinding.continueButton.setOnClickListener(this);
            }

            return holder;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The tag is the ItemDescriptor of the row last bound to this view.
            PlaylistsSectionsFragment.ItemDescriptor item = (PlaylistsSectionsFragment.ItemDescriptor) view.getTag();

            // Taps are ignored when no listener is set.
            if (itemClickListener != null) {
                if (item.type == PlaylistsSectionsFragment.ItemDescriptor.ItemType.Section) {
                    // Continue passes -1, so the player resumes at the saved verse offset. A tap
                    // on a section card expands that section without scrolling, and an entry tap
                    // opens the player at that entry.
                    if (id == R.id.playlist_section_continue_button) {
                        this.items.indexOf(item);
                        ((SectionItemClickListener) itemClickListener).fragment.openPlayer(item.sectionIndex, -1);
                    } else {
                        this.items.indexOf(item);
                        ((SectionItemClickListener) itemClickListener).fragment.showSection(item.sectionIndex, false);
                    }
                } else {
                    this.items.indexOf(item);
                    ((SectionItemClickListener) itemClickListener).fragment.openPlayer(item.sectionIndex, item.entryIndex);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            PlaylistsSectionsFragment.ItemDescriptor item = (PlaylistsSectionsFragment.ItemDescriptor) items.get(position);

            if (item.type == PlaylistsSectionsFragment.ItemDescriptor.ItemType.Entry) {
                // Entry rows always use the sub card, whichever section is expanded.
                return 2;
            }

            // Show the section card in the expanded state if it is active
            if (item.sectionIndex == this.activeSectionIndex) {
                return 1;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistSectionCardViewHolder holder, int position) {
            PlaylistsSectionsFragment.ItemDescriptor item = (PlaylistsSectionsFragment.ItemDescriptor) items.get(position);

            // The tag links the recycled view to its current row for onClick.
            holder.itemView.setTag(item);

            if (holder.expandedBinding != null) {
                holder.expandedBinding.continueButton.setTag(item);
            }

            PlaylistSection section = item.section;

            if (item.type == PlaylistsSectionsFragment.ItemDescriptor.ItemType.Section) {
                // Sections whose visibleFrom condition is not reached yet are drawn disabled.
                boolean visible = section.visibleFrom.isReached();

                // If the binding is not the expanded card then we show the condensed card
                if (holder.sectionBinding != null) {
                    CardPlaylistSectionBinding sectionBinding = holder.sectionBinding;

                    sectionBinding.title.setText(section.title);

                    CheckBox checkBox = sectionBinding.completedCheckBox;
                    sectionBinding.title.setEnabled(visible);

                    // The old listener is removed before setChecked, so restoring a recycled row's
                    // state neither fires the previous row's listener nor reports a change the
                    // user did not make.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(section.completed);
                    checkBox.setOnCheckedChangeListener(new SectionCheckedListener(section, (byte) 1));
                    checkBox.setEnabled(visible);
                } else if (holder.expandedBinding != null) {
                    CardPlaylistSectionExpandedBinding expandedBinding = holder.expandedBinding;
                    expandedBinding.title.setText(section.title);
                    expandedBinding.title.setEnabled(visible);
                }
            } else {
                PlaylistSectionEntry entry = item.entry;

                CardPlaylistSectionSubBinding subBinding = holder.subBinding;
                if (subBinding == null) {
                    return;
                }
                TextView subtitle = subBinding.subtitle;

                // The display text is preferred and the raw text is used when it is empty.
                if (!TextUtils.isEmpty(entry.displayText)) {
                    subBinding.title.setText(entry.displayText);
                } else {
                    subBinding.title.setText(entry.text);
                }

                // The duration is formatted with the playlist_section_duration string. A zero or
                // negative duration hides the subtitle with GONE, so it takes no space.
                if (entry.duration > 0) {
                    String allDurationText = context.getString(R.string.playlist_section_duration);
                    String durationText = String.format(allDurationText, entry.duration);
                    subtitle.setText(durationText);
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                View activeIndicator = subBinding.activeIndicator;
                ImageView completedCheckImage = subBinding.completedCheckImage;

                // INVISIBLE keeps the indicator's space, so rows line up whether highlighted or
                // not.
                activeIndicator.setVisibility(item.highlighted ? View.VISIBLE: View.INVISIBLE);

                // For an unfinished section, counts the leading entries whose last verse is at or
                // before section.lastIndex, a verse offset. Example: entries of 3 and 4 verses
                // with section.lastIndex 2 give a total of 3, and 2 < 2 is false, so lastIndex
                // becomes 0. The total of 7 then gives 2 < 6, which breaks. Entry 0 shows the
                // check and entry 1 does not.
                int lastIndex = -1;
                if (section.completed == false) {
                    int versePosition = 0;
                    int entryNumber = item.entryIndex;
                    for (PlaylistSectionEntry se : section.getEntries()) {
                        versePosition = versePosition + se.getVerses().size();
                        if (section.lastIndex < versePosition - 1) {
                            break;
                        }
                        lastIndex++;
                    }
                    if (entryNumber > lastIndex) {
                        completedCheckImage.setVisibility(View.INVISIBLE);
                    } else {
                        completedCheckImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In a completed section every entry shows the check.
                    completedCheckImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
