/*
 * Hosts the TV home screen: a row of tab buttons above a ViewPager2 whose pages are all built once
 * in onCreate and chosen by each button's Integer tag. The useOnDemandCatalog setting picks the
 * page set. In on-demand mode the pages are live, browse, my content, search and an optional
 * schedule page; otherwise there is a single home page. Either way the Bible and login pages
 * follow, and the tags are assigned to match that page order. Key and back handling move D-pad
 * focus between the tab row and the selected page's content. Login and billing listeners are
 * registered in onCreate and removed in onDestroy; they re-check the login requirement and the
 * home button's visibility.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.ActivityTvMainBinding;
import com.jalrafen.audiobible.fragment.OnDemandLiveFragment;
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;
import com.jalrafen.audiobible.fragment.TVSchedulesFragment;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.fragment.TvFragment;
import com.jalrafen.audiobible.fragment.TvLoginFragment;
import com.jalrafen.audiobible.fragment.TvMediaFragment;
import com.jalrafen.audiobible.fragment.TvResourcesFragment;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.billing.Product;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public class TvMainActivity extends TvActivity {

    public ActivityTvMainBinding binding;
    /**
     * The button last chosen through onTabClick. Back presses return focus here, and while it is
     * null a back press falls through to default handling.
     */
    public Button currentTab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is launched into a task that already has other activities below it,
        // this instance closes at once instead of stacking a second home screen.
        if(!isTaskRoot()) {
            finish();
            return;
        }

        LoginManager loginManager = LoginManager.getInstance();
        // The redirect happens only when login is required and a login manager exists that reports
        // no user. With no login manager the check is skipped.
        if(AppSettings.Companion.getBoolean("loginrequiretouseapp") && (loginManager != null && !loginManager.isLoggedIn())) {
            Intent intent = new Intent(this, TVRequiredLoginIntroActivity.class);
            startActivity(intent);
            finish();
        }

        ActivityTvMainBinding viewBinding = null;
        View rootView = getLayoutInflater().inflate(R.layout.activity_tv_main, null, false);
        // Each required child is looked up in turn, and missingId is moved to the next ID before
        // each lookup. When a lookup returns null, missingId therefore still names the view that
        // was missing. The binding is built only when all eleven views are found.
        int missingId = R.id.tv_main_account_button;
        Button accountButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_account_button);
        if(accountButton != null) {
            missingId = R.id.tv_main_bible_button;
            Button bibleButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_bible_button);
            if(bibleButton != null) {
                missingId = R.id.tv_main_home_button;
                Button homeButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_home_button);
                if(homeButton != null) {
                    missingId = R.id.tv_main_od_live_button;
                    Button odLiveButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_od_live_button);
                    if(odLiveButton != null) {
                        missingId = R.id.tv_main_od_my_content_button;
                        Button odMyContentButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_od_my_content_button);
                        if(odMyContentButton != null) {
                            missingId = R.id.tv_main_od_search_button;
                            Button odSearchButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_od_search_button);
                            if(odSearchButton != null) {
                                missingId = R.id.tv_main_od_store_button;
                                Button odStoreButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_od_store_button);
                                if(odStoreButton != null) {
                                    missingId = R.id.tv_main_schedules_button;
                                    Button schedulesButton = (Button) ViewBindings.findChildViewById(rootView, R.id.tv_main_schedules_button);
                                    if(schedulesButton != null) {
                                        missingId = R.id.tv_main_view_pager;
                                        ViewPager2 pager = (ViewPager2) ViewBindings.findChildViewById(rootView, R.id.tv_main_view_pager);
                                        if(pager != null) {
                                            missingId = R.id.tv_main_wait_overlay;
                                            RelativeLayout waitOverlay = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.tv_main_wait_overlay);
                                            if(waitOverlay != null) {
                                                missingId = R.id.tv_main_wait_overlay_message_text_view;
                                                TextView waitOverlayMessage = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_main_wait_overlay_message_text_view);
                                                if(waitOverlayMessage != null) {
                                                    viewBinding = new ActivityTvMainBinding((RelativeLayout) rootView,
                                                            accountButton, bibleButton, homeButton, odLiveButton, odMyContentButton,
                                                            odSearchButton, odStoreButton, schedulesButton, pager, waitOverlay,
                                                            waitOverlayMessage);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // a view required by the layout is missing
        if(viewBinding == null) {
            // The resource name of missingId goes into the message; if only the pager is absent,
            // for example, it names the pager's ID. The rest of setup is then skipped.
            ViewBindingErrors.fail("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
            return;
        }

        binding = viewBinding;
        setContentView((RelativeLayout) rootView);

        ViewPager2 viewPager = binding.tvMainViewPager;

        boolean useODC = AppSettings.Companion.getBoolean("useOnDemandCatalog");
        boolean showScheduleTab = getResources().getBoolean(R.bool.tv_show_schedules_tab);
        boolean showResourceStore = getResources().getBoolean(R.bool.tv_has_resource_store);
        boolean showResourceStoreInline = getResources().getBoolean(R.bool.tv_show_resource_store_inline);

        // Pages are added in display order, and that order becomes their pager positions, which
        // the button tags set further down must match.
        TvFragmentPagerAdapter adapter = new TvFragmentPagerAdapter(getSupportFragmentManager(), getLifecycle());
        if(useODC) {
        	adapter.addFragment(new OnDemandLiveFragment()); //Live
			adapter.addFragment(new OnDemandStoreFragment()); //Browse
			adapter.addFragment(new OnDemandMyContentFragment()); //My Content
			adapter.addFragment(new OnDemandSearchFragment()); //Search
            if(showScheduleTab) {
                adapter.addFragment(new TVSchedulesFragment()); //TV Schedule
            }
		}
		else {
            // Without the on-demand catalog, the first page is the resources page only when a
            // resource store exists and is not shown inline; otherwise it is the media page.
            // Either page is given the home button.
            if(showResourceStore && !showResourceStoreInline) {
                TvResourcesFragment resourcesFragment = new TvResourcesFragment();
                resourcesFragment.browseButton = binding.tvMainHomeButton;
                adapter.addFragment(resourcesFragment);
            }
            else {
                TvMediaFragment mediaFragment = new TvMediaFragment();
                mediaFragment.homeButton = binding.tvMainHomeButton;
                adapter.addFragment(mediaFragment);
            }
		}

        // Bible and login always come last. In on-demand mode they sit at positions 5 and 6 with
        // the schedule page and at 4 and 5 without it; otherwise they sit at 1 and 2.
        adapter.addFragment(new TvBibleFragment());
        adapter.addFragment(new TvLoginFragment());
        viewPager.setAdapter(adapter);

        boolean onDemandCatalog = AppSettings.Companion.getBoolean("useOnDemandCatalog");
        // Each visible button's tag is its page's pager position, which onTabClick reads back.
        // Buttons whose pages were not added are hidden and get no tag.
        if(onDemandCatalog) {
            binding.tvMainHomeButton.setVisibility(View.GONE);
            binding.tvMainOdLiveButton.setTag(0);
            binding.tvMainOdStoreButton.setTag(1);
            binding.tvMainOdMyContentButton.setTag(2);
            binding.tvMainOdSearchButton.setTag(3);

            boolean showSchedule = getResources().getBoolean(R.bool.tv_show_schedules_tab);
            if(showSchedule) {
                binding.tvMainSchedulesButton.setTag(4);
                binding.tvMainBibleButton.setTag(5);
                binding.tvMainAccountButton.setTag(6);
            }
            else {
                binding.tvMainSchedulesButton.setVisibility(View.GONE);
                binding.tvMainBibleButton.setTag(4);
                binding.tvMainAccountButton.setTag(5);
            }
        }
        else {
            binding.tvMainOdLiveButton.setVisibility(View.GONE);
            binding.tvMainOdStoreButton.setVisibility(View.GONE);
            binding.tvMainOdMyContentButton.setVisibility(View.GONE);
            binding.tvMainOdSearchButton.setVisibility(View.GONE);
            binding.tvMainSchedulesButton.setVisibility(View.GONE);

            binding.tvMainHomeButton.setTag(0);
            binding.tvMainBibleButton.setTag(1);
            binding.tvMainAccountButton.setTag(2);
        }

        Button defaultTab = null;
        boolean value = getResources().getBoolean(R.bool.tv_start_at_bible);
        if(value) {
            defaultTab = binding.tvMainBibleButton;
        }
        else if(AppSettings.Companion.getBoolean("useOnDemandCatalog")) {
            defaultTab = binding.tvMainOdStoreButton;
        }
        else {
            defaultTab = binding.tvMainHomeButton;
        }

        // The listener fields are registered here and removed in onDestroy using the same
        // instances, which is why they are fields and not local objects.
        if(loginManager != null) {
            loginManager.addSync(loginListener);
        }

        ManagerHelper billingManager = BillingManager.getInstance();
        if(billingManager != null) {
            billingManager.addSync(billingListener);
        }

        // In on-demand mode the first selected tab is live. Otherwise tv_start_at_bible chooses
        // between the Bible and home tabs.
        if(AppSettings.Companion.getBoolean("useOnDemandCatalog")) {
            onTabClick(binding.tvMainOdLiveButton);
        }
        else {
            boolean startAtBible = getResources().getBoolean(R.bool.tv_start_at_bible);
            if(startAtBible) {
                onTabClick(binding.tvMainBibleButton);
            }
            else {
                onTabClick(binding.tvMainHomeButton);
            }
        }

        // Sets the home button's visibility from the current ownership state before any purchase
        // or login event arrives.
        updateSpecialTabVisibility();

        // BackPressCallback takes over back presses so focus can return to the tab row first.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
    }

    @Override
    public final void onDestroy() {
        // Unregisters both listeners so the managers stop calling into this activity. Each removal
        // is skipped when its manager instance is null.
        super.onDestroy();

        ManagerHelper helper = LoginManager.getInstance();
        if(helper != null) {
            helper.removeSync(loginListener);
        }

        helper = BillingManager.getInstance();
        if(helper != null) {
            helper.removeSync(billingListener);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Routing depends on where focus is. From the tab row, D-pad down moves focus into the
	    // selected page when that page implements TvFocusHelper. From inside a page, a TvFragment
	    // page gets the key first. Anything not handled falls through to the default activity
	    // handling.
	    boolean handled = false;

		if(binding.tvMainViewPager.getAdapter() != null) {
            TvFragmentPagerAdapter pagerAdapter = (TvFragmentPagerAdapter) binding.tvMainViewPager.getAdapter();
            int selectedIndex = binding.tvMainViewPager.getCurrentItem();
            // The pager's current item indexes the adapter's fragment list, the same list
            // createFragment hands pages out from.
            Fragment selectedFragment = pagerAdapter.fragments.get(selectedIndex);

            if(isTabFocused() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selectedFragment instanceof TvFocusHelper) {
                ((TvFocusHelper)selectedFragment).focusContent();
                handled = true;
            }
            else if(!isTabFocused() && selectedFragment instanceof TvFragment) {
                handled = ((TvFragment) selectedFragment).handleKeyDown(keyCode, event);
            }
        }

        return handled || super.onKeyDown(keyCode, event);

	}

	/**
	 * The view's tag must hold the Integer page position set in onCreate, or unboxing it throws.
	 * The pager jumps without animation, every tab button is deselected, and the clicked one
	 * becomes currentTab, selected and focused.
	 */
	public void onTabClick(View view) {
        int tabIndex = (Integer) view.getTag();
		Button button = (Button)view;

		binding.tvMainViewPager.setCurrentItem(tabIndex, false);

        binding.tvMainOdLiveButton.setSelected(false);
        binding.tvMainOdStoreButton.setSelected(false);
        binding.tvMainOdMyContentButton.setSelected(false);
        binding.tvMainOdSearchButton.setSelected(false);
        binding.tvMainSchedulesButton.setSelected(false);

        binding.tvMainHomeButton.setSelected(false);
		binding.tvMainBibleButton.setSelected(false);
		binding.tvMainAccountButton.setSelected(false);

        currentTab = (Button) button;
        currentTab.setSelected(true);
        currentTab.requestFocus();

	}

    /**
     * True only when the window's focused view is one of the eight tab buttons. A focused view
     * inside a page, or no focus at all, gives false.
     */
    public final boolean isTabFocused() {
        View focused = getCurrentFocus();
        return (focused == binding.tvMainOdLiveButton || focused == binding.tvMainOdStoreButton || focused == binding.tvMainOdMyContentButton || focused == binding.tvMainOdSearchButton || focused == binding.tvMainSchedulesButton || focused == binding.tvMainHomeButton || focused == binding.tvMainBibleButton || focused == binding.tvMainAccountButton);
    }

    /**
     * Leaves the home button untouched when no billing manager exists. Otherwise it shows the
     * button only while the named product is owned and hides it when it is not.
     */
    public final void updateSpecialTabVisibility() {
        BillingManager billingManager = BillingManager.getInstance();
        if(billingManager != null) {
            binding.tvMainHomeButton.setVisibility(billingManager.isOwned("LIGHT-HOUSE-SPECIAL-SKU") ? View.VISIBLE : View.GONE);
        }
    }


	/**
	 * Returns the fragment instances added before setAdapter instead of creating new ones.
	 * Positions are list indices, so the order of addFragment calls decides which page each tag
	 * selects.
	 */
	public static class TvFragmentPagerAdapter extends FragmentStateAdapter {
		public final ArrayList<Fragment> fragments = new ArrayList<>();

		public TvFragmentPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
			super(fragmentManager, lifecycle);

		}

        @Override
		public final Fragment createFragment(int position) {
            return fragments.get(position);
        }

        public final void addFragment(Fragment fragment) {
			fragments.add(fragment);
		}

		@Override
		public final int getItemCount() {
			return fragments.size();
		}

	}

    /**
     * On every login state change, whether a login or a logout, an app that requires login sends
     * the user to the intro screen and finishes. The home button's visibility is recomputed
     * afterwards.
     */
    public final LoginManagerHelper.LoginEventSync loginListener = new LoginManagerHelper.LoginEventSync() {
        @Override
        public final void onLoginStateChanged() {
            boolean loginReqToUseApp = AppSettings.Companion.getBoolean("loginrequiretouseapp");
            if(loginReqToUseApp) {
                Intent intent = new Intent(TvMainActivity.this, TVRequiredLoginIntroActivity.class);
                startActivity(intent);
                finish();
            }

            updateSpecialTabVisibility();
        }
    };

    /**
     * Both a completed and a cancelled purchase recompute the home button's visibility from
     * current ownership.
     */
    public final BillingManager.BillingManagerEventSync billingListener = new BillingManager.BillingManagerEventSync() {
        @Override
        public final void onPurchaseComplete(Product p, String orderId) {
            updateSpecialTabVisibility();
        }

        @Override
        public final void onPurchaseCanceled(Product p, String orderId) {
            updateSpecialTabVisibility();
        }
    };

    /**
     * Added enabled in onCreate with the activity as its lifecycle owner, so it receives back
     * presses while the activity is started.
     */
    static class BackPressCallback extends OnBackPressedCallback {

        public final TvMainActivity activity;

        public BackPressCallback(TvMainActivity activity) {
            super(true);
            this.activity = activity;
        }

        @Override
        public final void handleOnBackPressed() {
            TvMainActivity mainActivity = this.activity;
            View view = mainActivity.currentTab;
            // If focus is already on the current tab, or no tab was ever chosen, back means leave:
            // this callback steps aside for one dispatch and is re-enabled right after so later
            // presses still reach it. Otherwise the press only pulls focus back up to the tab row.
            if (view == null || view.isFocused()) {
                // disable this callback so the dispatcher runs the default back handling
                this.setEnabled(false);
                mainActivity.getOnBackPressedDispatcher().onBackPressed();
                this.setEnabled(true);
            } else {
                mainActivity.currentTab.requestFocus();
            }
        }
    }
}
