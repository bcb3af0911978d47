package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.data.usercontent.UserContentHelper
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.databinding.FragmentPlaylistsRootBinding
import com.jalrafen.audiobible.util.findNavigationFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.dortefen.lcmbible.R
import unnamed.TabConfigurator

/**
 * Hosts the remote and on-device playlist tabs and forwards menu handling to the selected tab.
 */
class PlaylistsRootFragment() : Fragment(),
    NavigationItem, MenuProvider, TabLayout.OnTabSelectedListener {
    /**
     * Non-null from onCreateView until onDestroyView; the menu methods only dereference it after
     * checking that the view is not null.
     */
    var binding: FragmentPlaylistsRootBinding? = null
    /**
     * Registered with UserContentManager in onViewCreated and removed in onDestroyView, so
     * registration follows the view lifecycle.
     */
    val userContentEventSync = UserContentSyncListener()
    /**
     * Index into the adapter's fragments list (0 remote, 1 on-device), used by every menu
     * forwarding call.
     */
    var selectedTabPosition = 0
    /**
     * Set false by clearToolbar and true by setupToolbar; it survives recreation through
     * onSaveInstanceState, and refreshMenu adds no provider while it is false.
     */
    var canAddMenu = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPlaylistsRootBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            canAddMenu = savedInstanceState.getBoolean("canAddMenu", true)
        }

        val adapter = TabFragmentAdapter(childFragmentManager, lifecycle)

        var first: Fragment? = null
        // Reuses a child fragment already present under tag "f0", for example one restored after
        // recreation, so no second instance is created.
        childFragmentManager.findFragmentByTag("f0")?.let { fragment ->
            first = fragment
        }
        if (first == null) {
            first = RemotePlaylistsFragment()
        }
        // The add order fixes the positions: the remote tab is 0 and the on-device tab is 1.
        adapter.addFragment(first!!, getString(R.string.find_playlists))

        var second: Fragment? = null
        childFragmentManager.findFragmentByTag("f1")?.let { fragment ->
            second = fragment
        }
        if (second == null) {
            second = OnDevicePlaylistsFragment()
        }
        adapter.addFragment(second!!, getString(R.string.my_playlists))

        val binding = this.binding
        binding!!.viewPager.setAdapter(adapter)
        binding.tabs.addOnTabSelectedListener(this)
        // The mediator creates the tabs from the adapter and keeps them in sync with the pager.
        TabLayoutMediator(binding.tabs, binding.viewPager, TabConfigurator(adapter, 1.toByte())).attach()

        val playlists = UserContentManager.getInstance().getPlaylists()
        // Opening on tab 1 without animation makes the pager land on it directly, without passing
        // tab 0.
        if (playlists != null && !playlists.isEmpty()) {
            // Switch to showing our own playlists right away if there are any.
            binding.viewPager.setCurrentItem(1, false)
        }

        UserContentManager.getInstance().addSync(userContentEventSync)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The sync listener is removed before the binding is dropped, so it is not left registered
        // for a destroyed view.
        UserContentManager.getInstance()?.let { helper ->
            helper.removeSync(userContentEventSync)
        }
        binding = null
    }

    override fun onPrepareMenu(menu: Menu) {
        // A null view means the binding is gone, so the call is ignored.
        if (view != null) {
            val binding = this.binding!!
            val adapter = binding.viewPager.adapter
            val tabAdapter = adapter as? TabFragmentAdapter
            tabAdapter?.let { tabAdapter ->
                val fragment = tabAdapter.fragments[selectedTabPosition]
                val fragmentMenuProvider = fragment as? MenuProvider
                fragmentMenuProvider?.let { provider ->
                    provider.onPrepareMenu(menu)
                }
            }
        }
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        if (view != null) {
            // Clearing first means the menu holds only the selected tab's items, even after
            // switching from a tab that had added its own.
            menu.clear()
            val binding = this.binding!!
            val adapter = binding.viewPager.adapter
            (adapter as? TabFragmentAdapter)?.let { tabAdapter ->
                val fragment = tabAdapter.fragments.get(selectedTabPosition)
                val provider = fragment as? MenuProvider
                provider?.let { p ->
                    p.onCreateMenu(menu, menuInflater)
                }
            }
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (view != null) {
            val binding = this.binding!!
            var handled = false
            val adapter = binding.viewPager.adapter
            (adapter as? TabFragmentAdapter)?.let { tabAdapter ->
                val fragment = tabAdapter.fragments.get(selectedTabPosition)
                val provider = fragment as? MenuProvider
                provider?.let { p ->
                    handled = p.onMenuItemSelected(item)
                }
            }
            // Stays false when the selected tab is not a MenuProvider, so the item passes to other
            // handlers.
            return handled
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps canAddMenu across recreation so a cleared toolbar does not get the menu back.
        outState.putBoolean("canAddMenu", canAddMenu)
    }

    override fun clearToolbar() {
        canAddMenu = false
        // Removing this provider takes the forwarded tab menu off the shared toolbar while another
        // navigation item owns it.
        val navFragment = findNavigationFragment(this)
        navFragment?.let { nav ->
            nav.toolbar?.let { t -> t.removeMenuProvider(this) }
        }
    }

    override fun setupToolbar() {
        canAddMenu = true
        findNavigationFragment(this)?.let { nav ->
            nav.toolbar?.setTitle(R.string.playlists_title)
        }
        // Removing before refreshMenu adds the provider back means repeated setupToolbar calls
        // register this fragment once, not several times.
        findNavigationFragment(this)?.let { nav ->
            nav.toolbar?.let { t -> t.removeMenuProvider(this) }
        }
        refreshMenu()
    }

    /**
     * Adds this fragment as the toolbar's menu provider only when menus are allowed, the view
     * exists and the selected tab can supply a menu; otherwise the toolbar keeps no provider from
     * this fragment.
     */
    fun refreshMenu() {
        if (canAddMenu && view != null) {
            val binding = this.binding!!
            var hasMenu = false
            val adapter = binding.viewPager.adapter
            val tabAdapter = adapter as? TabFragmentAdapter
            tabAdapter?.let { tabAdapter->
                val fragment = tabAdapter.fragments.get(selectedTabPosition)
                val provider = fragment as? MenuProvider
                if (provider != null) {
                    hasMenu = true
                }
            }
            if (hasMenu) {
                val fragment = findNavigationFragment(this)
                fragment?.let {
                    fragment.toolbar?.let { t -> t.addMenuProvider(this) }
                }
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab falls back to position 0.
        selectedTabPosition = tab?.position ?: 0
        val fragment = findNavigationFragment(this)
        // The provider is removed and then added back through refreshMenu, so the toolbar rebuilds
        // its menu for the newly selected tab, or drops it if that tab has none.
        fragment?.let { fragment ->
            fragment.toolbar?.removeMenuProvider(this)
        }
        refreshMenu()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    /**
     * The only override, onTagAdded, is empty, so tag-added events are received and ignored.
     */
    class UserContentSyncListener : UserContentHelper.UserContentEventSync() {
        override fun onTagAdded(tag: String) {}
    }
}
