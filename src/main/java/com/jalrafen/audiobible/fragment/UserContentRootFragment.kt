/*
 * Builds seven user-content sections (title, icon, fragment class) in onCreate and shows them in a
 * RecyclerView. The adapter puts an account header at position 0 and one row per section after it.
 * Header buttons pick an AccountAction from the current login state, and the fragment's listener
 * either starts an activity or signs out. Row clicks and export requests both end in openSection,
 * which creates the section's fragment by reflection and navigates to it. The export and login
 * syncs are registered in onViewCreated and removed in onDestroy.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.activity.FSAccountCreatorActivity
import com.jalrafen.audiobible.activity.FSAccountDetailsActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.databinding.FragmentUserContentRootBinding
import com.jalrafen.audiobible.databinding.ListItemBinding
import com.jalrafen.audiobible.databinding.UserContentHeaderBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.LoginManagerHelper
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.findNavigationFragment
import org.dortefen.lcmbible.R

class UserContentRootFragment : Fragment(), NavigationItem {
    private var binding: FragmentUserContentRootBinding? = null
    /**
     * Filled once in onCreate; onViewCreated and openSection read it, so neither may run before
     * onCreate.
     */
    private lateinit var _contentList: List<ContentSection>
    /**
     * Stays -1 until onCreate sets it, and onExportRequested ignores requests while it is -1.
     */
    private var selectedIndex = -1

    /**
     * openSection casts a new instance of fragmentClass to Fragment, so the class must be a
     * Fragment subclass with a no-argument constructor.
     */
    class ContentSection(val title: String, val icon: Drawable, val fragmentClass: Class<*>)

    class HeaderViewHolder(val binding: UserContentHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    class ContentSectionViewHolder(val binding: ListItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Row n > 0 shows sections[n - 1], so the adapter always has one more row than sections.
     */
    class UserContentAdapter(@field:NonNull private val activity: FragmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        val sections = ArrayList<ContentSection>()
        /**
         * While this is null, header and row clicks do nothing.
         */
        var listener: UserContentAdapter.OnClickListener? = null

        interface OnClickListener {
            fun handleAction(action: AccountAction)
            /**
             * Receives an index into sections, already shifted past the header, not the adapter
             * position.
             */
            fun onSectionClick(position: Int)
        }

        /**
         * The header picks SIGN_IN or CREATE when signed out, and VIEW or SIGN_OUT when signed in.
         */
        enum class AccountAction {
            SIGN_IN,
            SIGN_OUT,
            VIEW,
            CREATE
        }

        @NonNull
        override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(activity)
            if (viewType == 0) { //header view
                val view = inflater.inflate(R.layout.user_content_header, parent, false)
                return HeaderViewHolder(UserContentHeaderBinding.bind(view))
            }
            // Every viewType other than 0 becomes a section row.
            val itemBinding = ListItemBinding.inflate(inflater, parent, false)
            return ContentSectionViewHolder(itemBinding)
        }

        override fun getItemViewType(position: Int): Int {
            // With the seven sections built in onCreate, positions 1 to 7 are section rows.
            return if (position == 0) 0 else 1
        }

        override fun onBindViewHolder(@NonNull holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                val headerHolder = holder
                val headerBinding = headerHolder.binding
                val buttonLeft = headerBinding.userContentSecondaryActionButton
                val buttonRight = headerBinding.userContentPrimaryActionButton
                val loginManager = LoginManager.getInstance()
                // The texts reflect the login state at bind time only; _loginEventSync calls
                // notifyDataSetChanged to rebind them after a login change.
                val signedIn = loginManager.isSignedIn()
                if (signedIn) {
                    headerBinding.userContentEmailTextView.text = loginManager.getAccount().email
                    buttonRight.text = activity.resources.getString(R.string.account_title)
                    buttonLeft.text = activity.resources.getString(R.string.action_sign_out)
                } else {
                    // Clearing the email matters because a rebound header may still show the
                    // previous account's address.
                    headerBinding.userContentEmailTextView.text = null
                    buttonRight.text = activity.resources.getString(R.string.action_sign_in)
                    buttonLeft.text = activity.resources.getString(R.string.create)
                }
                // The login state is read again at click time
                buttonRight.setOnClickListener { listener?.handleAction(if (loginManager.isSignedIn()) AccountAction.VIEW else AccountAction.SIGN_IN) }
                // The left button acts as sign-out when signed in and as account creation
                // otherwise.
                buttonLeft.setOnClickListener { listener?.handleAction(if (loginManager.isSignedIn()) AccountAction.SIGN_OUT else AccountAction.CREATE) }
                // Returning here keeps header positions out of the section-row code below.
                return
            }

            if (holder is ContentSectionViewHolder) {
                val sectionHolder = holder
                // Adapter position 1 gives itemPosition 0, so the first row shows the Trackers
                // section.
                val itemPosition = position - 1
                val binding = sectionHolder.binding
                binding.imageView.setImageDrawable(sections[itemPosition].icon)
                binding.textView.text = sections[itemPosition].title
                // openSection indexes _contentList with this value, which matches because
                // onViewCreated copies _contentList into sections in the same order.
                sectionHolder.itemView.setOnClickListener { _: View? -> listener?.onSectionClick(itemPosition) }
            }
        }

        override fun getItemCount(): Int {
            // With an empty sections list the adapter still shows the header row.
            return this.sections.size + 1
        }
    }

    /**
     * When no navigation fragment is found, the click is dropped.
     */
    fun openSection(position: Int) {
        val fragmentClass = _contentList[position].fragmentClass
        val navigation = findNavigationFragment()
        if (navigation != null) {
            // A new fragment instance is made on every call, even for the section that is already
            // open.
            val instance = fragmentClass.getDeclaredConstructor().newInstance() as Fragment
            navigation.navigateTo(instance)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentList: MutableList<ContentSection> = mutableListOf()
        var description = getString(R.string.trackers_list_title)
        // Passing a null theme loads the drawable without theme attributes.
        var icon = resources.getDrawable(R.drawable.ic_uc_trackers, null)
        contentList.add(ContentSection(description, icon, TrackersFragment::class.java))
        description = getString(R.string.bookmarks)
        icon = resources.getDrawable(R.drawable.ic_uc_bookmark, null)
        contentList.add(ContentSection(description, icon, BookmarksFragment::class.java))
        description = getString(R.string.highlights)
        icon = resources.getDrawable(R.drawable.ic_uc_highlights, null)
        contentList.add(ContentSection(description, icon, HighlightsFragment::class.java))
        description = getString(R.string.user_notes_title)
        icon = resources.getDrawable(R.drawable.ic_uc_notes, null)
        contentList.add(ContentSection(description, icon, UserNotesFragment::class.java))
        description = getString(R.string.history_activity_title)
        icon = resources.getDrawable(R.drawable.ic_uc_history, null)
        contentList.add(ContentSection(description, icon, VerseHistoryFragment::class.java))
        description = getString(R.string.tags_title)
        icon = resources.getDrawable(R.drawable.ic_uc_tag, null)
        contentList.add(ContentSection(description, icon, TagsFragment::class.java))
        // The export section comes last; an export request opens it.
        selectedIndex = contentList.size
        // Six sections come before this one, so selectedIndex is 6, the same index this add gives
        // the export section.
        contentList.add(ContentSection(getString(R.string.export_my_content), resources.getDrawable(R.drawable.ic_uc_share, null), ExportFragment::class.java))
        this._contentList = contentList
    }

    @Nullable
    override fun onCreateView(@NonNull inflater: LayoutInflater, @Nullable container: ViewGroup?, @Nullable savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_user_content_root, container, false)
        binding = FragmentUserContentRootBinding.bind(root)
        // binding is non-null from here until onDestroyView; code that runs while the view exists
        // may use binding!!.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each new view gets its own adapter, filled from the list built in onCreate.
        val userContent = UserContentAdapter(requireActivity())
        userContent.sections.clear()
        userContent.sections.addAll(_contentList)
        val clickListener = object : UserContentAdapter.OnClickListener {
            override fun handleAction(action: UserContentAdapter.AccountAction) {
                when (action) {
                    UserContentAdapter.AccountAction.SIGN_IN -> { startActivity(Intent(requireContext(), LoginActivity::class.java)) }
                    // Sign-out starts no activity; it only hands null to syncLoginState.
                    UserContentAdapter.AccountAction.SIGN_OUT -> { LoginManager.getInstance().syncLoginState(null) }
                    UserContentAdapter.AccountAction.VIEW -> { startActivity(Intent(requireContext(), FSAccountDetailsActivity::class.java)) }
                    UserContentAdapter.AccountAction.CREATE -> { startActivity(Intent(requireContext(), FSAccountCreatorActivity::class.java)) }
                }
            }

            override fun onSectionClick(position: Int) {
                openSection(position)
            }
        }
        userContent.listener = clickListener
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        binding!!.recyclerView.adapter = userContent
        // Both syncs are removed again in onDestroy.
        notifier.addSync(_showExportRequestedEventSync)
        LoginManager.getInstance()?.addSync(_loginEventSync)
    }

    override fun setupToolbar() {
        // The title is set only if a navigation fragment and its toolbar are both present.
        val fragment = findNavigationFragment()
        if (fragment != null) {
            val toolbar = fragment.toolbar
            toolbar?.setTitle(R.string.user_content)
        }
    }

    override fun clearToolbar() {}

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, login callbacks reach a null binding and the safe-call chain in
        // _loginEventSync skips the refresh.
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        notifier.removeSync(_showExportRequestedEventSync)
        LoginManager.getInstance()?.removeSync(_loginEventSync)
    }

    /**
     * Reacts to notifier's export requests by opening the export section.
     */
    private val _showExportRequestedEventSync: UserContentRootFragmentEventSync = object : UserContentRootFragmentEventSync() {
            override fun onExportRequested() {
                if (selectedIndex > -1) {
                    openSection(selectedIndex)
                }
            }
        }

    private val _loginEventSync : LoginManagerHelper.LoginEventSync = object: LoginManagerHelper.LoginEventSync() {
        override fun onLoggedOut() {
            // Rebinding the header makes its email and button texts follow the new login state.
            binding?.recyclerView?.adapter?.notifyDataSetChanged()
        }

        override fun onLoggedIn() {
            binding?.recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        @NonNull
        val notifier = UserContentRootFragmentEventNotifier()

        class UserContentRootFragmentEventNotifier : EventNotifier<UserContentRootFragmentEventSync>()

        /**
         * onExportRequested does nothing by default; subscribers override it.
         */
        abstract class UserContentRootFragmentEventSync : EventSync() {
            open fun onExportRequested() {}
        }
    }
}
