/*
 * Renders the store detail screen for one resource and keeps it current while the screen is
 * visible. The resource comes from the fragment arguments, or, in now-playing mode, from the audio
 * service's current resource ID. onCreateView builds the view binding. onViewCreated reads the
 * arguments. onStart creates and starts a ResourceActivityHelper and renders. onStop and
 * onDestroyView stop playback polling and drop view references. Every IResourceUpdater callback
 * ends in updateViews, which decides each label and button from the resource and its
 * BillingManager Product. While a downloaded audio or video item is playing, a main-looper Handler
 * polls the media player every 250 ms to drive the seek bar.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.FragmentResourceStoreItemDetailsBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ActionClickListener;
import unnamed.ComposeScopes;
import unnamed.EpisodeClickListener;
import unnamed.ProductSaveTask;
import unnamed.ViewBindingErrors;

public class ResourceStoreItemDetailsFragment extends Fragment implements IResourceUpdater
{
    /**
     * Set in onCreateView only when every required view was found, and cleared in onDestroyView.
     * updateViews returns early while it is null, so a layout that failed the view check never
     * renders.
     */
    public FragmentResourceStoreItemDetailsBinding binding;

    /**
     * Created lazily, only on the path where formatting the resource length throws.
     */
    public Logger logger;
    /**
     * The resource on display. When it is null, updateViews hides the whole scroll view. In
     * now-playing mode onItemsChanged replaces it with the service's current resource.
     */
    public ExternalResource resource;
    /**
     * Read from the "hideBuy" argument. updateViews applies it last, so it overrides every earlier
     * buy and rent visibility decision.
     */
    public boolean hideBuy;
    /**
     * Read from the "showNowPlaying" argument. When true, the callbacks look up the resource from
     * the audio service's nowPlayingResourceId instead of keeping the argument's resource.
     */
    public boolean showNowPlaying;
    /**
     * Created in onStart and set to null in onStop. Between those two calls, every check for null
     * below skips the audio work.
     */
    public ResourceActivityHelper activityHelper;
    /**
     * Copied from the binding on each updateViews and set to null in onDestroyView. Polling must
     * be stopped before it is cleared, because progressHandler writes to it without a null check.
     */
    public SeekBar seekBar;

    /**
     * Copied from the binding on each updateViews. stopProgressUpdates resets its image whenever
     * polling stops.
     */
    public ImageButton playButton;

    private final static int MSG_WHAT_PROGRESS_UPDATE = 101;

    /**
     * Bound to the main looper, so handleMessage may touch views. It reschedules itself every 250
     * ms until stopProgressUpdates removes the pending message. Only updateViews starts it, and
     * only when this resource is reported as playing.
     */
    public final Handler progressHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public final void handleMessage(Message m)
        {
            // Any other message code is ignored and not rescheduled.
            if (m.what == MSG_WHAT_PROGRESS_UPDATE)
            {
                if (activityHelper != null)
                {
                    AudioServiceHelper helper = activityHelper.audioServiceHelper;
                    // Stays 0 when there is no helper or service, which makes the seek bar's range
                    // empty.
                    int duration = 0;
                    if (helper != null && helper.service != null)
                    {
                        duration = helper.service.mediaPlayer.getDuration();
                    }
                    seekBar.setMax(duration);

                    int position = 0;
                    helper = activityHelper.audioServiceHelper;
                    if (helper != null)
                    {
                        AudioService service = helper.service;
                        if (service != null)
                        {
                            // Only the position read is guarded. If it throws
                            // IllegalStateException, the error is logged and the bar is set to 0.
                            try
                            {
                                position = service.mediaPlayer.getCurrentPosition();
                            } catch (IllegalStateException e)
                            {
                                service.log.error("getCurrentPosition() called on a released MediaPlayer", e);
                            }
                        }
                    }
                    seekBar.setProgress(position);
                }

                // Rescheduled even when activityHelper is null, so polling keeps running after
                // onStop clears the helper, until removeMessages cancels it.
                sendEmptyMessageDelayed(MSG_WHAT_PROGRESS_UPDATE, 250);
            }
        }
    };

    /**
     * Re-renders the whole screen whichever resource finished downloading, so the download,
     * delete, open and player controls pick up the new downloaded state.
     */
    @Override
    public final void onResourceDownloaded(ExternalResource resource)
    {
        updateViews();
    }

    /**
     * Routed through onItemsChanged so that, in now-playing mode, a change of playing track also
     * switches the displayed resource.
     */
    @Override
    public final void onAudioStateChanged()
    {
        onItemsChanged();
    }

    /**
     * In now-playing mode the resource is looked up again before rendering; otherwise the current
     * resource is only re-rendered.
     */
    @Override
    public final void onResourcesUpdated()
    {
        if (showNowPlaying)
        {
            onItemsChanged();
        } else
        {
            updateViews();
        }
    }

    @Override
    public final void onServiceReady()
    {
        if (showNowPlaying)
        {
            onItemsChanged();
        } else
        {
            updateViews();
        }
    }

    /**
     * In now-playing mode the screen re-renders only when both a playing ID and a ResourceManager
     * exist; otherwise nothing changes. If the ID is not found, resource becomes null and
     * updateViews hides the content.
     */
    @Override
    public final void onItemsChanged()
    {
        if (showNowPlaying && activityHelper != null)
        {
            String url = null;
            AudioServiceHelper helper = activityHelper.audioServiceHelper;
            if (helper != null)
            {
                AudioService service = helper.service;
                if (service != null)
                {
                    url = service.nowPlayingResourceId;
                }
            }

            ResourceManager resourceManager = Managers.get(ResourceManager.class);

            if (url != null && resourceManager != null)
            {
                resource = resourceManager.getResourceById(url);
                updateViews();
            }
        } else
        {
            updateViews();
        }
    }

    /**
     * Inflates without attaching to the container, then looks up each required view. If all are
     * present, it builds the binding around the root. Otherwise it reports the first missing ID
     * and returns null.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_resource_store_item_details, container, false);

        TextView authorView = ViewBindings.findChildViewById(view, R.id.resource_details_author_text_view);
        FSImageView bannerView = ViewBindings.findChildViewById(view, R.id.resource_details_banner_image_view);
        Button buyButton = ViewBindings.findChildViewById(view, R.id.resource_details_buy_button);
        TextView dateView = ViewBindings.findChildViewById(view, R.id.resource_details_date_text_view);
        Button deleteButton = ViewBindings.findChildViewById(view, R.id.resource_details_delete_button);
        TextView descriptionView = ViewBindings.findChildViewById(view, R.id.resource_details_description_text_view);
        Button downloadButton = ViewBindings.findChildViewById(view, R.id.resource_details_download_button);
        LinearLayout episodesContainer = ViewBindings.findChildViewById(view, R.id.resource_details_episodes_container);
        LinearLayout episodesListContainer = ViewBindings.findChildViewById(view, R.id.resource_details_episodes_list_container);
        TextView episodesListLabel = ViewBindings.findChildViewById(view, R.id.resource_details_episodes_list_label);
        FSImageView imageView = ViewBindings.findChildViewById(view, R.id.resource_details_image_view);
        LinearLayout infoContainer = ViewBindings.findChildViewById(view, R.id.resource_details_info_container);
        TextView lengthView = ViewBindings.findChildViewById(view, R.id.resource_details_length_text_view);
        Button openButton = ViewBindings.findChildViewById(view, R.id.resource_details_open_button);
        ImageButton playImageButton = ViewBindings.findChildViewById(view, R.id.resource_details_play_button);
        Button previewButton = ViewBindings.findChildViewById(view, R.id.resource_details_preview_button);
        TextView relatedView = ViewBindings.findChildViewById(view, R.id.resource_details_related_text_view);
        Button rentButton = ViewBindings.findChildViewById(view, R.id.resource_details_rent_button);
        TextView rentalInfoView = ViewBindings.findChildViewById(view, R.id.resource_details_rental_info);
        LinearLayout rentalInfoContainer = ViewBindings.findChildViewById(view, R.id.resource_details_rental_info_container);
        ScrollView scrollView = ViewBindings.findChildViewById(view, R.id.resource_details_scroll_view);
        SeekBar seekBarView = ViewBindings.findChildViewById(view, R.id.resource_details_seekbar);
        TextView currentPositionView = ViewBindings.findChildViewById(view, R.id.resource_details_seekbar_current_position);
        TextView durationView = ViewBindings.findChildViewById(view, R.id.resource_details_seekbar_duration);
        LinearLayout seekBarGroup = ViewBindings.findChildViewById(view, R.id.resource_details_seekbar_group);
        TextView sizeView = ViewBindings.findChildViewById(view, R.id.resource_details_size_text_view);
        TextView titleView = ViewBindings.findChildViewById(view, R.id.resource_details_title_text_view);
        TextView mediaTypeView = ViewBindings.findChildViewById(view, R.id.resource_media_type_title);

        // Report the first required view that is missing from the layout
        int missingId;
        // The order of these checks decides which ID is reported when several views are missing;
        // only one is reported.
        if (authorView == null)
        {
            missingId = R.id.resource_details_author_text_view;
        } else if (bannerView == null)
        {
            missingId = R.id.resource_details_banner_image_view;
        } else if (buyButton == null)
        {
            missingId = R.id.resource_details_buy_button;
        } else if (dateView == null)
        {
            missingId = R.id.resource_details_date_text_view;
        } else if (deleteButton == null)
        {
            missingId = R.id.resource_details_delete_button;
        } else if (descriptionView == null)
        {
            missingId = R.id.resource_details_description_text_view;
        } else if (downloadButton == null)
        {
            missingId = R.id.resource_details_download_button;
        } else if (episodesContainer == null)
        {
            missingId = R.id.resource_details_episodes_container;
        } else if (episodesListContainer == null)
        {
            missingId = R.id.resource_details_episodes_list_container;
        } else if (episodesListLabel == null)
        {
            missingId = R.id.resource_details_episodes_list_label;
        } else if (imageView == null)
        {
            missingId = R.id.resource_details_image_view;
        } else if (infoContainer == null)
        {
            missingId = R.id.resource_details_info_container;
        } else if (lengthView == null)
        {
            missingId = R.id.resource_details_length_text_view;
        } else if (openButton == null)
        {
            missingId = R.id.resource_details_open_button;
        } else if (playImageButton == null)
        {
            missingId = R.id.resource_details_play_button;
        } else if (previewButton == null)
        {
            missingId = R.id.resource_details_preview_button;
        } else if (relatedView == null)
        {
            missingId = R.id.resource_details_related_text_view;
        } else if (rentButton == null)
        {
            missingId = R.id.resource_details_rent_button;
        } else if (rentalInfoView == null)
        {
            missingId = R.id.resource_details_rental_info;
        } else if (rentalInfoContainer == null)
        {
            missingId = R.id.resource_details_rental_info_container;
        } else if (scrollView == null)
        {
            missingId = R.id.resource_details_scroll_view;
        } else if (seekBarView == null)
        {
            missingId = R.id.resource_details_seekbar;
        } else if (currentPositionView == null)
        {
            missingId = R.id.resource_details_seekbar_current_position;
        } else if (durationView == null)
        {
            missingId = R.id.resource_details_seekbar_duration;
        } else if (seekBarGroup == null)
        {
            missingId = R.id.resource_details_seekbar_group;
        } else if (sizeView == null)
        {
            missingId = R.id.resource_details_size_text_view;
        } else if (titleView == null)
        {
            missingId = R.id.resource_details_title_text_view;
        } else if (mediaTypeView == null)
        {
            missingId = R.id.resource_media_type_title;
        } else
        {
            // The cast requires the layout's root to be a LinearLayout.
            LinearLayout root = (LinearLayout) view;
            // The argument order must match the binding constructor's parameter order, since
            // several arguments share the same view type.
            binding = new FragmentResourceStoreItemDetailsBinding(root,
                    authorView, bannerView, buyButton, dateView, deleteButton,
                    descriptionView, downloadButton, episodesContainer, episodesListContainer, episodesListLabel,
                    imageView, infoContainer, lengthView, openButton, playImageButton,
                    previewButton, relatedView, rentButton, rentalInfoView, rentalInfoContainer,
                    scrollView, seekBarView, currentPositionView, seekBarGroup, sizeView,
                    titleView, mediaTypeView);
            return root;
        }

        // Reached only when a view is missing. binding stays null, so later updateViews calls
        // return without touching views.
        ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
    }

    /**
     * Runs after onCreateView and before onStart, so the first render in onStart already sees the
     * resource and both flags. Without arguments the resource stays null and the content is
     * hidden.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            String resourceId = arguments.getString("resourceID");

            ResourceManager resourceManager = Managers.get(ResourceManager.class);

            resource = resourceManager.getResourceById(resourceId);
            // Both flags default to false when the argument is absent.
            hideBuy = arguments.getBoolean("hideBuy", false);
            showNowPlaying = arguments.getBoolean("showNowPlaying", false);
        }
    }

    /**
     * The helper is created only if onStop has not left one behind. It is started before the first
     * render so updateViews can ask it whether this resource is playing.
     */
    @Override
    public final void onStart()
    {
        super.onStart();

        if (activityHelper == null)
        {
            activityHelper = new ResourceActivityHelper(this, requireContext());
        }

        activityHelper.start();
        updateViews();

        // Only resources that require registration fetch the server's registered item. The reply
        // can update the local Product's expiry and rental start.
        if (resource != null && resource.requiresRegistration)
        {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.fetchRegisteredItem(resource.registrationId, new ManagerHelper.CallbackUIWithResult<RegisteredItem>()
            {
                @Override
                public void onSuccess(RegisteredItem item)
                {
                    // The callback may arrive after the screen is gone. Nothing is touched unless
                    // a registered item came back, the host from getActivity() exists and is not finishing,
                    // and T is false.
                    if (item != null && getActivity() != null && !getActivity().isFinishing() && !isRemoving())
                    {
                        // Reads the current resource field, which onItemsChanged may have replaced
                        // while the fetch was pending, so the check is repeated here.
                        if (resource.requiresRegistration)
                        {
                            BillingManager billingManager = BillingManager.getInstance();
                            Product product = billingManager.getProduct(resource.productId);

                            if (product != null)
                            {
                                boolean itemChanged = false;

                                // Only moves the expiry later, taking the later of the two values.
                                // For example, a local expiryTime of 1000 and a server expiryTime
                                // of 1500 set the product to 1500 and mark it changed; a server
                                // value of 900 is ignored.
                                if (product.expiryTime < item.expiryTime)
                                {
                                    product.expiryTime = item.expiryTime;
                                    itemChanged = true;
                                }

                                // A server lastUpdated later than the local lastPurchaseTime
                                // becomes the rental start, set through setRentalStartTime.
                                if (product.lastPurchaseTime < item.lastUpdated)
                                {
                                    product.setRentalStartTime(item.lastUpdated);
                                    itemChanged = true;
                                }

                                // The product is saved through ThreadUtils.execute and the screen
                                // re-rendered only when a field actually changed.
                                if (itemChanged)
                                {
                                    ThreadUtils.execute(new ProductSaveTask(product, (byte) 1));
                                    updateViews();
                                }
                            }
                        }
                    }
                }

                // Errors are ignored; the screen keeps showing the local product data.
                @Override
                public void onError(int errorCode, String errorMessage)
                {
                }
            });
        }
    }

    /**
     * Polling is stopped before the helper is released. Setting the helper to null makes the next
     * onStart build a new one.
     */
    @Override
    public final void onStop()
    {
        super.onStop();

        stopProgressUpdates();

        if (activityHelper != null)
        {
            activityHelper.stop();
            activityHelper = null;
        }
    }

    /**
     * Polling is removed before the view references are cleared, so a pending progress message
     * cannot reach a null seek bar.
     */
    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();

        stopProgressUpdates();

        binding = null;
        seekBar = null;
        playButton = null;
    }

    /**
     * Called at the start of every render and on teardown. When nothing is scheduled it only
     * resets the play button image, so repeated calls are harmless.
     */
    public final void stopProgressUpdates()
    {
        if (playButton != null)
        {
            playButton.setImageResource(2131231367);
        }

        progressHandler.removeMessages(MSG_WHAT_PROGRESS_UPDATE);
    }

    /**
     * Rebuilds every label and button from the resource and its Product. It first stops polling,
     * so progress restarts only if this pass finds the resource playing. It does nothing without a
     * live, non-finishing activity or without a binding.
     */
    public final void updateViews()
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        if (binding == null)
        {
            return;
        }

        stopProgressUpdates();

        // Refreshed each pass, because onDestroyView clears them and a recreated view brings new
        // instances.
        playButton = binding.resourceDetailsPlayButton;
        seekBar = binding.resourceDetailsSeekbar;

        if (resource != null)
        {
            BillingManager billingManager = Managers.get(BillingManager.class);
            ResourceManager resourceManager = Managers.get(ResourceManager.class);

            binding.resourceDetailsScrollView.setVisibility(View.VISIBLE);
            binding.resourceDetailsTitleTextView.setText(resource.name);  // title
            binding.resourceMediaTypeTitle.setText(resource.type);  // media type

            // Case-sensitive match, unlike the equalsIgnoreCase checks used for the other types. A
            // series hides the single-item info block and lists its episodes instead.
            if (resource.type.equals("Series"))
            {
                binding.resourceDetailsInfoContainer.setVisibility(View.GONE);

                // The label takes the first episode's type. For example, a first episode of type
                // "Audio" gives "Audio Episodes". If that episode is unknown, the label keeps its
                // previous text.
                if (resource.episodeIds.size() > 0)
                {
                    ExternalResource res = resourceManager.getResourceById(resource.episodeIds.get(0));
                    if (res != null)
                    {
                        binding.resourceDetailsEpisodesListLabel.setText(res.type + " Episodes");
                    }
                }

                LayoutInflater inflater = LayoutInflater.from(requireContext());
                // Cleared on every render so that repeated updateViews calls do not append
                // duplicate rows.
                binding.resourceDetailsEpisodesListContainer.removeAllViews();
                for (String id : resource.episodeIds)
                {
                    ExternalResource res = resourceManager.getResourceById(id);
                    Product prod = billingManager.getProduct(id);
                    // Episode IDs unknown to ResourceManager produce no row. A missing Product
                    // still yields a row, just without a price.
                    if (res != null)
                    {
                        View v = inflater.inflate(R.layout.resource_store_series_episode_layout, binding.resourceDetailsEpisodesListContainer, false);

                        FSImageView imageView = ViewBindings.findChildViewById(v, R.id.resource_details_image_view);
                        TextView priceView = ViewBindings.findChildViewById(v, R.id.resource_details_price_text_view);
                        TextView titleView = ViewBindings.findChildViewById(v, R.id.resource_details_title_text_view);

                        int missingId = 0;
                        if (imageView == null)
                        {
                            missingId = R.id.resource_details_image_view;
                        } else if (priceView == null)
                        {
                            missingId = R.id.resource_details_price_text_view;
                        } else if (titleView == null)
                        {
                            missingId = R.id.resource_details_title_text_view;
                        }

                        // A row missing one of its views aborts the whole updateViews pass. The
                        // sections after the episode list are then not updated in this pass.
                        if (missingId != 0)
                        {
                            ViewBindingErrors.reportMissingView("Missing required view with ID: ".concat(v.getResources().getResourceName(missingId)));
                            return;
                        }

                        RelativeLayout ll = (RelativeLayout) v;

                        // The thumbnail is preferred over the full image URL. When both are empty,
                        // a fixed drawable is used.
                        String imageUrl = TextUtils.isEmpty(res.thumbnailUrl) ? res.imageUrl : res.thumbnailUrl;
                        if (!TextUtils.isEmpty(imageUrl))
                        {
                            imageView.setImageURL(imageUrl);
                        } else
                        {
                            imageView.setImageResource(2131231057);
                        }

                        titleView.setText(res.title);

                        // A subscription product shows "rented". An owned episode without a
                        // subscription shows "owned". Otherwise a known product shows its price.
                        if ((prod != null && prod.subscription) || res.owned || (prod != null && prod.subscription && !prod.isExpired()))
                        {
                            if (prod != null && prod.subscription)
                            {
                                priceView.setText(R.string.rented);
                            } else
                            {
                                priceView.setText(R.string.owned);
                            }
                        } else if (prod != null)
                        {
                            // The rent price and buy price are joined with a slash. For example,
                            // rent "$3" and buy "$10" give "$3/$10". An empty rent price shows the
                            // buy price alone. With no product, the price view keeps its inflated
                            // text.
                            String priceText = prod.rentPrice;

                            if (!TextUtils.isEmpty(priceText))
                            {
                                if (!TextUtils.isEmpty(prod.price))
                                {
                                    priceText = priceText + "/" + prod.price;
                                }
                            } else
                            {
                                priceText = prod.price;
                            }

                            priceView.setText(priceText);
                        }

                        // Episode rows use EpisodeClickListener with code 0 and the episode
                        // resource; the open button below uses code 1 with the product.
                        ll.setOnClickListener(new EpisodeClickListener(ResourceStoreItemDetailsFragment.this, res, (byte) 0));
                        binding.resourceDetailsEpisodesListContainer.addView(ll);
                    }
                }
            } else
            {
                // A non-series item hides the episode list and fills date, size, length and
                // related items instead.
                binding.resourceDetailsEpisodesContainer.setVisibility(View.GONE);

                // The author view shows the resource's language.
                binding.resourceDetailsAuthorTextView.setText(resource.language);

                // publish date
                String publishDateString = resource.publishDate;

                // Reformats a "yyyy-MM-dd" date into the "MMMM dd, yyyy" pattern, with month names
                // in the user's preferred locale. If parsing fails, the raw string is shown
                // unchanged. A null or empty date shows an empty label.
                if (publishDateString != null && publishDateString.length() > 0)
                {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", UserSettings.getPreferredLocale());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy", UserSettings.getPreferredLocale());

                    try
                    {
                        Date date = inputFormat.parse(publishDateString);
                        if (date != null)
                        {
                            publishDateString = outputFormat.format(date);
                        }
                    } catch (ParseException ignored)
                    {
                    }
                } else
                {
                    publishDateString = "";
                }

                binding.resourceDetailsDateTextView.setText(publishDateString); // publish date

                // download size
                final double ONE_MB = 0x100000;   // 2^20 bytes

                // Sizes from 1024 MB upward switch to GB. For example, 5,242,880 bytes show "5.0
                // MB", and 1,610,612,736 bytes are 1536 MB and show "1.5 GB". A missing link or a
                // size of 0 leaves the string empty.
                int downloadSize = resource.downloadLink != null ? resource.downloadLink.size : 0;
                String sizeString = "";
                if (downloadSize > 0)
                {
                    double sizeMB = (double) downloadSize / ONE_MB;

                    if (sizeMB < 1024)
                    {
                        sizeString = String.format(Locale.US, "%1.1f MB", sizeMB);
                    } else
                    {
                        double sizeGB = sizeMB / 1024;
                        sizeString = String.format(Locale.US, "%1.1f GB", sizeGB);
                    }
                }

                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                if (sizeString.length() > 0)
                {
                    binding.resourceDetailsSizeTextView.setText(sizeString);
                    binding.resourceDetailsSizeTextView.setVisibility(View.VISIBLE);
                } else
                {
                    binding.resourceDetailsSizeTextView.setVisibility(View.INVISIBLE);
                }

                String lengthString = "";

                try
                {
                    // For audio and video, the length is read as "h:mm:ss" or "mm:ss", and any
                    // seconds part is dropped. For example, "1:30:00" gives 1 hour plus 30
                    // minutes, using the plural hours string only above 1. "45:10" gives 45
                    // minutes. A zero part is omitted, so "0:00" produces an empty label.
                    String validFormat = resource.downloadLink != null ? resource.downloadLink.length : null;

                    if (validFormat != null && validFormat.length() > 0)
                    {
                        if (resource.type.equalsIgnoreCase("Audio") || resource.type.equalsIgnoreCase("Video"))
                        {
                            StringBuilder sb = new StringBuilder();

                            String[] timeComps = validFormat.trim().split(":");

                            int hours = 0;
                            int minutes;

                            if (timeComps.length == 3)
                            {
                                hours = Integer.parseInt(timeComps[0]);
                                minutes = Integer.parseInt(timeComps[1]);
                            } else
                            {
                                minutes = Integer.parseInt(timeComps[0]);
                            }

                            // Hours
                            if (hours != 0)
                            {
                                sb.append(String.format(Locale.getDefault(), "%d %s", hours, (hours > 1 ? getString(R.string.hours_string) : getString(R.string.hour_string))));
                            }

                            // Separating space, if needed
                            if (hours != 0 && minutes != 0)
                            {
                                sb.append(" ");
                            }

                            // Minutes
                            if (minutes != 0)
                            {
                                sb.append(String.format(getString(R.string.minutes_format_string), minutes));
                            }

                            lengthString = sb.toString(); // length / duration
                        } else if (resource.type.equalsIgnoreCase("eBook"))
                        {
                            // eBooks pass the raw length string into the page-count format.
                            lengthString = String.format(getString(R.string.page_count_format_string), resource.downloadLink.length);
                        }
                    }
                } catch (Exception e)
                {
                    // A non-numeric length part, or any other failure here, is logged and leaves
                    // the length empty, which hides the label.
                    if (logger == null)
                    {
                        logger = LoggerFactory.getLogger(getClass());
                    }

                    logger.error("Error formatting resource length", e);
                    lengthString = "";
                }

                if (lengthString.length() > 0)
                {
                    binding.resourceDetailsLengthTextView.setText(lengthString);
                    binding.resourceDetailsLengthTextView.setVisibility(View.VISIBLE);
                } else
                {
                    binding.resourceDetailsLengthTextView.setVisibility(View.INVISIBLE);
                }

                try
                {
                    // Semicolons become comma separators, then a colon left before a comma is
                    // dropped. For example, "A:;B" becomes "A:, B" and then "A, B". Any exception,
                    // such as a null field, is swallowed and the label keeps its previous text.
                    String relatedItems = resource.related.replace(";", ", ").replace(":,", ",");
                    binding.resourceDetailsRelatedTextView.setText(relatedItems); // related items
                } catch (Exception ignored)
                {
                }
            }

            binding.resourceDetailsDescriptionTextView.setText(resource.version); // description

            ExternalResource.ContentLink banner = resource.banner;
            // The banner is shown only when its trimmed path passes NetworkUtils.isValidUrl;
            // otherwise it is removed from the layout.
            if (banner != null && NetworkUtils.isValidUrl(banner.path.trim()))
            {
                binding.resourceDetailsBannerImageView.setVisibility(View.VISIBLE);
                binding.resourceDetailsBannerImageView.setImageURL(resource.banner.path.trim());
            } else
            {
                binding.resourceDetailsBannerImageView.setVisibility(View.GONE);
            }

            // Uses sku when it is non-empty, otherwise title. When both are empty, a fixed
            // drawable is shown.
            String imageUrl = TextUtils.isEmpty(resource.sku) ? resource.title : resource.sku;
            if (!TextUtils.isEmpty(imageUrl))
            {
                binding.resourceDetailsImageView.setImageURL(imageUrl);
            } else
            {
                binding.resourceDetailsImageView.setImageResource(2131231057);
            }

            Product product = billingManager.getProductForResource(resource);

            // Each action gets an ActionClickListener with its own code: 0 buy, 1 rent, 2 preview,
            // 3 download, 4 delete, 5 play. Listeners are replaced on every render.
            binding.resourceDetailsBuyButton.setOnClickListener(new ActionClickListener(this, (byte) 0));
            binding.resourceDetailsRentButton.setOnClickListener(new ActionClickListener(this, (byte) 1));

            // For a purchasable resource, ownership starts false and comes only from the Product
            // below. Otherwise it starts from resource.owned.
            boolean owned;

            if (resource.purchasable)
            {
                // Buy and rent are offered only for a known product that is neither purchased nor
                // rented, each one only if its price text is non-empty.
                if (product != null && !product.purchased && !product.subscription)
                {
                    if (!TextUtils.isEmpty(product.price))
                    {
                        binding.resourceDetailsBuyButton.setVisibility(View.VISIBLE);
                    } else
                    {
                        binding.resourceDetailsBuyButton.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(product.rentPrice))
                    {
                        binding.resourceDetailsRentButton.setVisibility(View.VISIBLE);
                    } else
                    {
                        binding.resourceDetailsRentButton.setVisibility(View.GONE);
                    }

                    // When both prices are empty, both buttons become INVISIBLE and BillingManager
                    // is told prices are unavailable.
                    if ((product.rentPrice == null || product.rentPrice.isEmpty()) && (product.price == null || product.price.isEmpty()))
                    {
                        binding.resourceDetailsBuyButton.setVisibility(View.INVISIBLE);
                        binding.resourceDetailsRentButton.setVisibility(View.INVISIBLE);
                        Managers.get(BillingManager.class).setPricesAvailable(false);
                    } else
                    {
                        if (product.isRentable() && !TextUtils.isEmpty(product.rentPrice))
                        {
                            binding.resourceDetailsRentButton.setText(getString(R.string.rent_for, "", product.rentPrice));

                            // A product with episode products hides the rent button unless at
                            // least one episode product is expired. For example, with three
                            // episodes and one expired, the button is visible.
                            if (product.episodeProductIds.size() > 0)
                            {
                                // Show the rent button only if some episode's rental has expired
                                binding.resourceDetailsRentButton.setVisibility(View.INVISIBLE);
                                for (String productId : product.episodeProductIds)
                                {
                                    Product p = billingManager.getProduct(productId);
                                    if (p != null && p.isExpired())
                                    {
                                        binding.resourceDetailsRentButton.setVisibility(View.VISIBLE);
                                        break;
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(product.price))
                        {
                            binding.resourceDetailsBuyButton.setText(getString(R.string.buy_for, "", product.price));
                        }
                    }
                } else
                {
                    // No product, or one already purchased or rented, leaves neither button.
                    binding.resourceDetailsBuyButton.setVisibility(View.GONE);
                    binding.resourceDetailsRentButton.setVisibility(View.GONE);
                }

                owned = false;
            } else
            {
                binding.resourceDetailsBuyButton.setVisibility(View.GONE);
                binding.resourceDetailsRentButton.setVisibility(View.GONE);
                owned = resource.owned;
            }

            // A purchased or subscription product counts as owned even when the resource flag says
            // otherwise.
            if (product != null && !owned)
            {
                owned = product.purchased || product.subscription;
            }

            // Rental info appears only for rentable products. An active rental that has not
            // started (lastPurchaseTime 0) shows the start-by date and viewing period; a started
            // one shows the finish-by date.
            if (product != null && product.isRentable())
            {
                binding.resourceDetailsRentalInfoContainer.setVisibility(View.VISIBLE);
                binding.resourceDetailsRentalInfo.setVisibility(View.VISIBLE);

                if (product.subscription && !product.isExpired())
                {
                    if (product.lastPurchaseTime == 0L)
                    {
                        binding.resourceDetailsRentalInfo.setText(getString(R.string.rent_start_by, product.getStartByDate(), product.viewingPeriod));
                    } else
                    {
                        binding.resourceDetailsRentalInfo.setText(getString(R.string.rent_finish_by, product.getFinishByDate()));
                    }
                } else if (product.episodeProductIds.size() > 0)
                {
                    BillingManager billMgr = BillingManager.getInstance();
                    int unavailableCount = 0;

                    // Episode products not found by BillingManager never count as expired but are
                    // still counted in the list size. For example, three IDs with one unknown and
                    // none expired give "0 expired episodes.  3 still available to watch."
                    for (String prod : product.episodeProductIds)
                    {
                        Product p = billMgr.getProduct(prod);
                        if (p != null)
                        {
                            if (p.isExpired())
                            {
                                unavailableCount++;
                            }
                        }
                    }

                    String rentalTerms = "";
                    // The "all episodes" terms appear only when every listed episode product is
                    // expired. For example, 4 of 4 expired selects it, while 1 of 4 gives "1
                    // expired episodes.  3 still available to watch."
                    if (unavailableCount == product.episodeProductIds.size())
                    {
                        rentalTerms = ComposeScopes.concat("All episodes included.  For each episode: ",
                                getString(R.string.rent_start_within, product.startWithin, product.viewingPeriod));
                    } else
                    {
                        rentalTerms = String.format(Locale.getDefault(), "%d expired episodes.  %d still available to watch."
                                , unavailableCount, product.episodeProductIds.size() - unavailableCount);
                    }

                    binding.resourceDetailsRentalInfo.setText(rentalTerms);
                } else
                {
                    binding.resourceDetailsRentalInfo.setText(getString(R.string.rent_start_within, product.startWithin, product.viewingPeriod)); // rental info
                }
            } else
            {
                binding.resourceDetailsRentalInfoContainer.setVisibility(View.GONE);
            }

            ExternalResource.ContentLink download = resource.downloadLink;
            ExternalResource.ContentLink preview = resource.previewLink;

            binding.resourceDetailsPreviewButton.setOnClickListener(new ActionClickListener(this, (byte) 2));

            // Preview is offered only when both links exist and the full content is not yet
            // downloaded.
            if (preview != null && download != null && !download.isDownloaded())
            {
                binding.resourceDetailsPreviewButton.setVisibility(View.VISIBLE);
            } else
            {
                binding.resourceDetailsPreviewButton.setVisibility(View.GONE);
            }

            // The download button needs a non-empty trimmed path. It is shown only to an owner who
            // has not yet downloaded the content.
            if (download != null && !TextUtils.isEmpty(download.path.trim()))
            {
                binding.resourceDetailsDownloadButton.setOnClickListener(new ActionClickListener(this, (byte) 3));

                if (owned && !download.isDownloaded())
                {
                    binding.resourceDetailsDownloadButton.setVisibility(View.VISIBLE);
                } else
                {
                    binding.resourceDetailsDownloadButton.setVisibility(View.GONE);
                }
            } else
            {
                binding.resourceDetailsDownloadButton.setVisibility(View.GONE);
            }

            binding.resourceDetailsOpenButton.setOnClickListener(new EpisodeClickListener(ResourceStoreItemDetailsFragment.this, product, (byte) 1));

            // The open button is hidden when any of these holds: the user neither owns the item
            // nor has an active rental; there is no download link; the content is not downloaded
            // and has an empty stream URL; or the type is not Website, Video or eBook. An active
            // rental or a Video relabels it as stream.
            if ((!owned && !(product != null && product.subscription && !product.isExpired())) ||
                    download == null || (!download.isDownloaded() && download.getStreamUrl().length() <= 0) ||
                    (!resource.type.equalsIgnoreCase("Website") &&
                            !resource.type.equalsIgnoreCase("Video") &&
                            !resource.type.equalsIgnoreCase("eBook")))
            {
                binding.resourceDetailsOpenButton.setVisibility(View.GONE);
            } else
            {
                if ((product != null && product.subscription && !product.isExpired()) || resource.type.equalsIgnoreCase("Video"))
                {
                    binding.resourceDetailsOpenButton.setText(R.string.stream);
                }

                binding.resourceDetailsOpenButton.setVisibility(View.VISIBLE);
            }

            binding.resourceDetailsDeleteButton.setOnClickListener(new ActionClickListener(this, (byte) 4));

            // Delete appears only once the content is on the device.
            if (download != null && download.isDownloaded())
            {
                binding.resourceDetailsDeleteButton.setVisibility(View.VISIBLE);
            } else
            {
                binding.resourceDetailsDeleteButton.setVisibility(View.GONE);
            }

            // The inline player is only for owned, downloaded Audio or Video items.
            boolean showPlayer = (owned && download != null && (
                    download.isDownloaded() && (resource.type.equalsIgnoreCase("Audio") ||
                            resource.type.equalsIgnoreCase("Video"))));

            if (!showPlayer)
            {
                binding.resourceDetailsSeekbarGroup.setVisibility(View.GONE);
                stopProgressUpdates();
            } else
            {
                // When the helper reports this resource as playing, the icon switches and the
                // first progress update is sent at once instead of after 250 ms.
                if (activityHelper != null && activityHelper.isPlaying(resource))
                {
                    if (playButton != null)
                    {
                        playButton.setImageResource(2131231366);
                    }

                    progressHandler.sendEmptyMessage(MSG_WHAT_PROGRESS_UPDATE);
                }

                binding.resourceDetailsSeekbarGroup.setVisibility(View.VISIBLE);
            }

            // No rent button during an active rental
            if (product != null && product.subscription && !product.isExpired())
            {
                binding.resourceDetailsRentButton.setVisibility(View.GONE);
            }

            // Buy button not visible if the user owns anything
            if (owned)
            {
                binding.resourceDetailsBuyButton.setVisibility(View.GONE);
            }

            // Uses the playButton field, which is filled from the binding at the top of this
            // method.
            playButton.setOnClickListener(new ActionClickListener(this, (byte) 5));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek the player. The programmatic setProgress calls from
                    // progressHandler arrive with fromUser false, so polling never seeks back.
                    if (activityHelper != null && fromUser)
                    {
                        AudioServiceHelper helper = activityHelper.audioServiceHelper;
                        if (helper != null)
                        {
                            AudioService service = helper.service;
                            if (service != null)
                            {
                                service.mediaPlayer.seekTo(progress);
                            }
                        }
                    }

                    // Progress is treated as milliseconds and shown as h:mm:ss. For example,
                    // 3,725,000 ms is 3725 s: 3725/3600 = 1 hour, 125/60 = 2 minutes, 3725%60 = 5
                    // seconds, which gives "1:02:05".
                    if (getView() != null)
                    {
                        binding.resourceDetailsSeekbarCurrentPosition.setText(String.format(Locale.US, "%d:%02d:%02d",
                                (progress / 1000) / 3600,
                                ((progress / 1000) % 3600) / 60,
                                ((progress / 1000) % 60)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            // Applied last, so it overrides every earlier buy and rent visibility decision.
            if (hideBuy)
            {
                binding.resourceDetailsBuyButton.setVisibility(View.INVISIBLE);
                binding.resourceDetailsRentButton.setVisibility(View.INVISIBLE);
            }
        } else
        {
            // Without a resource, the whole detail content is hidden.
            binding.resourceDetailsScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a purchase only for a known product that is neither rented nor purchased, using the
     * rental SKU for a rental and the plain SKU otherwise. In every other case the call does
     * nothing.
     */
    public final void startPurchase(ExternalResource resource, boolean rental)
    {
        BillingManager billingManager = Managers.get(BillingManager.class);
        Product product = billingManager.getProductForResource(resource);

        if (product != null && !product.subscription && !product.purchased)
        {
            String productId =
                    rental ? product.getRentalSku() : product.sku;

            billingManager.launchPurchase(requireContext(), productId);
        }
    }
}
