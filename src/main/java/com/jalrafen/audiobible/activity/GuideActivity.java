/*
 * Shows an onboarding guide as swipeable pages read from the raw guide.json resource. onCreate
 * parses the "pages" array into GuidePage records and passes them to GuidePagerAdapter, which
 * turns each record into a GuidePageFragment whose fields travel in an argument Bundle. An app
 * setting picks one of two navigation bars, image buttons or text buttons, and the other is
 * hidden. updateNavigation relabels the visible bar whenever the selected page changes, and the
 * click handlers move the pager or finish on the last page. If no pages load, no adapter is set,
 * so updateNavigation and the skip and action handlers do nothing.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.databinding.ActivityGuideBinding;
import com.jalrafen.audiobible.fragment.GuidePageFragment;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.InsetsHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guide activity.
 */
public class GuideActivity extends BaseActivity
{
	public final Logger logger = LoggerFactory.getLogger(GuideActivity.class);

    public ActivityGuideBinding binding;
    /**
     * Null when the resource has no usable "pages" array; it is filled in JSON order otherwise.
     */
    public ArrayList<GuidePage> pages;
    public boolean usesImageButtons;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        screenName = "Guide";
        
        binding = ActivityGuideBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        InsetsHelper.applyPaddingInsets(binding.getRoot(), true, false);
        InsetsHelper.setLightStatusBarIcons(getWindow(), getColor(R.color.app_background_color));
        InsetsHelper.applyMarginInsets(binding.guideNavTextButtons);
        InsetsHelper.applyMarginInsets(binding.guideNavImageButtons);

        // Decides which navigation bar stays visible; updateNavigation and the click handlers
        // serve both layouts.
        usesImageButtons = AppSettings.Companion.getBoolean("guideUsesImageButtons;");
        if (usesImageButtons)
        {
            binding.guideNavTextButtons.setVisibility(View.GONE);
        }
        else
        {
            binding.guideNavImageButtons.setVisibility(View.GONE);
        }

        // Load the pages from the guide.json file.
        {
            try
            {
                InputStream stream = getResources().openRawResource(R.raw.guide);
                String json = FileUtils.readText(stream);
                JSONObject object = new JSONObject(json);
                JSONArray pagesArray = object.optJSONArray("pages");

                // A missing or empty array is only logged and leaves pages null, so the guide
                // shows no pages.
                if ((pagesArray == null) || (pagesArray.length() == 0))
                {
                    logger.error("pages missing.");
                }
                else
                {
                    pages = new ArrayList<>();

                    for (int pageIndex = 0; pageIndex < pagesArray.length(); pageIndex++)
                    {
                        // A non-object entry gives null here and the next line throws; the catch
                        // below ends the loop, and the pages already added are still shown.
                        JSONObject page = pagesArray.optJSONObject(pageIndex);
                        GuidePage item = new GuidePage();

                        // optString returns "" for an absent key, so no string field is null.
                        // Absent flags default to requireAccount false, autoPlay true and
                        // startPosition 0, and the account key is read in lowercase as
                        // "requireaccount".
                        item.title = page.optString("title");
                        item.text = page.optString("text");
                        item.largeTopText = page.optString("largeTopText");
                        item.smallTopText = page.optString("smallTopText");
                        item.html = page.optString("html");
                        item.url = page.optString("url");
                        item.image = page.optString("image");
                        item.video = page.optString("video");
                        item.action = page.optString("action");
                        item.sku = page.optString("sku");
                        item.actionLink = page.optString("actionLink");
                        item.requireAccount = page.optBoolean("requireaccount");
                        item.autoPlay = page.optBoolean("autoPlay", true);
                        item.startPosition = page.optInt("startPosition", 0);

                        pages.add(item);
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Failed to read guide.json", e);
            }
        }

        if (pages != null)
        {
            // The adapter keeps this same list rather than a copy.
            binding.guideViewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), getLifecycle(), pages));
            binding.guideViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
            {
                @Override
                public final void onPageSelected(int position)
                {
                    updateNavigation(position);
                }
            });
        }

        // Sets the labels for the first page; when no adapter was set this call changes nothing.
        updateNavigation(0);
    }

    // OnClick handler for back button.
    public void onBackButtonPressed(View view)
    {
        // Steps one page back. In image mode this button is invisible and disabled on page 0.
        binding.guideViewPager.setCurrentItem(binding.guideViewPager.getCurrentItem() - 1);
    }

    /**
     * On the last page Skip closes the guide; on any other page it jumps to the last page instead
     * of closing.
     */
    public void onSkipButtonPressed(View view)
    {
        FragmentStateAdapter adapter = (FragmentStateAdapter)binding.guideViewPager.getAdapter();

        if (adapter != null)
        {
            if (binding.guideViewPager.getCurrentItem() == adapter.getItemCount() - 1)
            {
                finish();
            }
            else
            {
                binding.guideViewPager.setCurrentItem(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Moves to the next page, or closes the guide when the last page is showing.
     */
    public void onActionButtonPressed(View view)
    {
        FragmentStateAdapter adapter = (FragmentStateAdapter)binding.guideViewPager.getAdapter();

        if (adapter != null)
        {
            if (binding.guideViewPager.getCurrentItem() == adapter.getItemCount() - 1)
            {
                finish();
            }
            else
            {
                binding.guideViewPager.setCurrentItem(binding.guideViewPager.getCurrentItem() + 1);
            }
        }
    }

    /**
     * Example with 4 pages: position 3 shows "done", and positions 0–2 show "next". In image mode
     * the back button is changed only on pages before the last one, so on the last page it keeps
     * the state set for the previous page.
     */
    public final void updateNavigation(int position)
    {
        if (usesImageButtons)
        {
            FragmentStateAdapter adapter = (FragmentStateAdapter)binding.guideViewPager.getAdapter();

            if (adapter != null)
            {
                if (position == adapter.getItemCount() - 1)
                {
                    binding.guideNextImageButton.setImageResource(R.drawable.guide_done);
                    binding.guideNextImageButton.setContentDescription(getString(R.string.done));
                }
                else
                {
                    binding.guideNextImageButton.setImageResource(R.drawable.guide_next);
                    binding.guideNextImageButton.setContentDescription(getString(R.string.next));

                    if (position == 0)
                    {
                        binding.guideBackImageButton.setVisibility(View.INVISIBLE);
                        binding.guideBackImageButton.setEnabled(false);
                    }
                    else
                    {
                        binding.guideBackImageButton.setVisibility(View.VISIBLE);
                        binding.guideBackImageButton.setEnabled(true);
                        binding.guideBackImageButton.setContentDescription(getString(R.string.tree_back_button_content_description));
                    }
                }
            }
        }
        else
        {
            FragmentStateAdapter adapter = (FragmentStateAdapter)binding.guideViewPager.getAdapter();

            if (adapter != null)
            {
                if (position == adapter.getItemCount() - 1)
                {
                    binding.guideSkipButton.setVisibility(View.GONE);
                    binding.guideActionButton.setText(R.string.done);
                    binding.guideActionButton.setContentDescription(getString(R.string.done));
                }
                else
                {
                    binding.guideSkipButton.setVisibility(View.VISIBLE);
                    binding.guideSkipButton.setText(R.string.skip);
                    binding.guideSkipButton.setContentDescription(getString(R.string.skip));
                    binding.guideActionButton.setText(R.string.next);
                    binding.guideActionButton.setContentDescription(getString(R.string.next));
                }
            }
        }
    }

    /**
     * Builds a fresh GuidePageFragment for each position from the shared list of pages.
     */
    public static class GuidePagerAdapter extends FragmentStateAdapter
    {
        public final List<GuidePage> items;

        public GuidePagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, ArrayList<GuidePage> page)
        {
            super(fragmentManager, lifecycle);

            items = page;
        }

        @Override
        public final int getItemCount()
        {
            return items.size();
        }

        @NonNull
        @Override
        public final Fragment createFragment(int position)
        {
            // The Bundle keys differ from the JSON keys (for example "image" becomes "imageName"
            // and "requireaccount" becomes "require_login"), so renaming a key here changes what
            // the fragment receives.
            GuidePage item = items.get(position);

            Bundle bundle = new Bundle();

            bundle.putString("title", item.title);
            bundle.putString("text", item.text);
            bundle.putString("large_top_text", item.largeTopText);
            bundle.putString("small_top_text", item.smallTopText);
            bundle.putString("html", item.html);
            bundle.putString("url", item.url);
            bundle.putString("imageName", item.image);
            bundle.putString("videoName", item.video);
            bundle.putString("action", item.action);
            bundle.putString("sku", item.sku);
            bundle.putString("action_link", item.actionLink);
            // putBoolean and putInt unbox the boxed fields, so a GuidePage built elsewhere with
            // these left null would throw here; the parser in onCreate always sets them.
            bundle.putBoolean("require_login", item.requireAccount);
            bundle.putBoolean("auto_play_media", item.autoPlay);
            bundle.putInt("video_start_poistion", item.startPosition);

            GuidePageFragment fragment = new GuidePageFragment();

            fragment.setArguments(bundle);

            return fragment;
        }
    }

    /**
     * Plain holder for one guide page as parsed from guide.json, using boxed types for the flags
     * and the start position.
     */
    public static class GuidePage
    {
        public String title;
        public String text;
        public String largeTopText;
        public String smallTopText;
        public String html;
        public String url;
        public String image;
        public String video;
        public String action;
        public String sku;
        public String actionLink;
        public Boolean requireAccount;
        public Boolean autoPlay;
        public Integer startPosition;
    }
}
