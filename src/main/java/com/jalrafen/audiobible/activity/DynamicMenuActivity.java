/*
 * Builds the home menu screen from the organization's dynamic menu settings. The screen has a
 * background image, a rotating banner strip, a sectioned main grid and an optional quick-action
 * list. updateMenu rebuilds all of these from OrganizationSettings on every onStart and whenever a
 * handled local broadcast arrives. A one-time global layout pass sizes the banner and pads the
 * grid once real widths exist. Banner taps, grid taps and remote notifications of type menuaction
 * all reach performAction, which may first confirm ownership of a required SKU and then dispatches
 * on the action string to activities, browsers, dialogs or the purchase flow.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.PackageData;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.menu.DynamicMenuSection;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.graphics.drawable.BlurredDrawable;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.BitmapUtils;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.BannerRotatorView;
import com.jalrafen.audiobible.widget.BannerView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicMenuActivity extends BaseActivity implements AudioServiceHelper.IAudioServiceHelper
{
	/**
	 * Identifier of the fallback logo banner. Real banners use their list index as identifier, so
	 * the click listener can tell this one apart and ignore it.
	 */
	private final static String DEFAULT_BANNER_NAME = "default";

	private Logger _logger = LoggerFactory.getLogger(DynamicMenuActivity.class);

	private Logger getLogger()
	{
		return _logger;
	}

	/**
	 * Registered in onCreate for several local broadcast actions and unregistered in onDestroy. It
	 * stays null when onCreate skipped setup, which is why onDestroy checks it.
	 */
	private LocalBroadcastReceiver _localBroadcastReceiver;
	/**
	 * Connected in onStart and disconnected in onDestroy with this activity as listener. Its state
	 * is read only by showNowPlaying, through isLoadedSource.
	 */
	private AudioServiceHelper _audioServiceHelper;

	/**
	 * Picks which of a menu action's three action/value pairs getAction and getActionValue return:
	 * the auth-success pair, the auth-fail pair, or the plain pair for actions that need no
	 * purchase.
	 */
	private enum AuthenticationState
	{
		Authenticated,
		Failed,
		None,
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the base onCreate has already finished the activity, no views, receivers or helpers
		// are set up, and the null checks in onStart and onDestroy cover the fields left unset.
		if (!isFinishing())
		{
			setContentView(R.layout.activity_dynamic_menu);
			screenName = "Dynamic Menu";

			_audioServiceHelper = new AudioServiceHelper(this, "resourceAudio");

			final View root = getWindow().getDecorView();
			// Grid padding and banner height depend on measured widths, which are zero until the
			// first layout pass. This listener runs that sizing once and then removes itself.
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// removeOnGlobalLayoutListener exists from API 16; older devices only have the
					// deprecated removeGlobalOnLayoutListener name.
					if (Build.VERSION.SDK_INT >= 16)
					{
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else
					{
						root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					updateGridPadding();
					updateBannerSize();
				}
			});

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

			_localBroadcastReceiver = new LocalBroadcastReceiver();

			// Each broadcast action is registered with its own filter. LocalBroadcastReceiver
			// rebuilds the whole menu for the actions it handles.
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserOrgUpdatedNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("playerPositionUpdated"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
			lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));

			// The launching intent is checked for a remote notification here, and later intents
			// arrive through onNewIntent, so a notification opens its action whether or not the
			// activity already exists.
			processIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		processIntent(intent);
	}

	/**
	 * Only intents recognized as remote notifications are handled; all others are ignored. For
	 * analytics, the notification's "title" is the label unless a non-empty "tracker-tag" replaces
	 * it.
	 */
	private void processIntent(Intent intent)
	{
		if (FSMessageProvider.isRemoteNotification(intent))
		{
			HashMap<String, String> messageDetails = FSMessageProvider.getNotificationData(intent);
			intent.setAction(null); // clear the action.

			if (messageDetails != null)
			{
				getLogger().info(messageDetails.toString());

				processNotificationAction(messageDetails);

				String analyticsLabel = messageDetails.get("title");
				String trackerTag = messageDetails.get("tracker-tag");
				if (trackerTag != null && !trackerTag.isEmpty())
				{
					analyticsLabel = trackerTag;
				}

				AnalyticsTracker.Tracker().sendEventWithCategory("remote notification", "open",
						analyticsLabel, 0);
			}
			else
			{
				getLogger().error("invalid notification data.");
			}
		}
	}

	/**
	 * Notifications whose "type" equals "menuaction", ignoring case, are turned into a
	 * DynamicMenuAction. The whole data map becomes a JSONObject, so the notification carries the
	 * same fields as a menu entry. Any other type does nothing.
	 */
	private void processNotificationAction(HashMap<String, String> messageDetails)
	{
		String type = messageDetails.get("type");
		if (type != null && type.equalsIgnoreCase("menuaction"))
		{
			DynamicMenuAction menuAction = new DynamicMenuAction(new org.json.JSONObject(messageDetails));
			performAction(menuAction);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The menu is rebuilt on every start, so organization or purchase changes made while the
		// screen was hidden appear when it returns.
		updateMenu();

		LoginManager.manager().track("menu_displaying");

		LoginManager lm = Managers.get(LoginManager.class);
		if (lm != null)
		{
			lm.checkForOrgUpdates();
		}

		if (_audioServiceHelper != null)
		{
			_audioServiceHelper.connect(this, this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cleanup drops banner bitmaps, the background drawable and the grid's item views. It then
		// unregisters the receiver so broadcasts no longer reach this destroyed activity.
		super.onDestroy();

		BannerRotatorView rotator = (BannerRotatorView)findViewById(R.id.dynamic_menu_banner_rotator);
		if (rotator != null)
		{
			rotator.clearBanners();
		}

		FSImageView imageView = (FSImageView)findViewById(R.id.dynamic_menu_background);
		if (imageView != null)
		{
			imageView.setImageDrawable(null);
		}

		// remove the grid's item views.
		RecyclerView grid = (RecyclerView)findViewById(R.id.dynamic_menu_recycler_view);
		if (grid != null)
		{
			grid.removeAllViews();
		}

		if (_localBroadcastReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver);
		}

		if (_audioServiceHelper != null)
		{
			_audioServiceHelper.disconnect(this);
		}
	}

	/**
	 * Rebuilds background, banners and grids from the current menu settings. It does not redo
	 * padding or banner sizing, which run only from the layout listener set up in onCreate.
	 */
	private void updateMenu()
	{
		updateBackground();
		updateBanners();
		updateGrids();
	}

	private void updateBackground()
	{
		final DynamicMenu menu = OrganizationSettings.getDynamicMenu();

		FSImageView imageView = (FSImageView)findViewById(R.id.dynamic_menu_background);
		if (imageView != null)
		{
			String imageURL = menu.getBackgroundUrl();
			if (imageURL != null)
			{
				if (imageURL.startsWith("resource://"))
				{
					Bitmap bm = BitmapUtils.loadBitmapResource(getResources(), imageURL.replace("resource://", ""));
					if (bm != null)
					{
						imageView.setImageBitmap(bm);
					}
					else
					{
						imageView.setImageDrawable(new BlurredDrawable(this, menu.getColors()));
					}
				}
				else
				{
					// The blurred color drawable is passed as the placeholder argument of loadUri
					// for a remote background.
					imageView.loadUri(Uri.parse(imageURL), -1, -1, new BlurredDrawable(this, menu.getColors()), null);
				}
			}
			else
			{
				imageView.setImageDrawable(new BlurredDrawable(this, menu.getColors()));
			}
		}
	}

	/**
	 * Maps a SKU to the store identifier through BillingManager.getStoreId before ownership is
	 * checked, for both banners and grid buttons.
	 */
	private String getUsableSku(String testSku)
	{
		String sku = BillingManager.manager().getStoreId(testSku);

		return sku;
	}

	private void updateBanners()
	{
		BannerRotatorView rotator = (BannerRotatorView)findViewById(R.id.dynamic_menu_banner_rotator);
		// Banners and the click listener are cleared first because updateMenu can run many times,
		// and new banners would otherwise pile up on old ones.
		rotator.clearBanners();
		rotator.setOnBannerClickListener(null);

		final List<DynamicMenuAction> banners = OrganizationSettings.getDynamicMenu().getBanners();
		// The default logo banner is added only when the banner list is null or empty. When every
		// listed banner is filtered out, no banner is added.
		if (banners != null && banners.size() > 0)
		{
			int count = 0;
			// count increments for every banner, including skipped ones, so each identifier stays
			// equal to the banner's index in the list. For example, if banner 0 is owned and
			// hidden, banner 1 still gets "1", and the click listener's banners.get(1) returns the
			// right action.
			for (DynamicMenuAction banner : banners)
			{
				// the identifier is the banner's index in the list.
				String identifier = Integer.toString(count++);

				String sku = getUsableSku(banner.getHideIfOwnedSku());
				// A banner whose hide-if-owned SKU is already owned is left out.
				if (!BillingManager.manager().isOwned(sku))
				{
					String image = banner.getImageURL();

					if (image != null && image.length() > 0)
					{
						// On tablets "_t" is inserted before the last dot of the image name, e.g.
						// "promo.png" becomes "promo_t.png". The rotator receives that name.
						if (DeviceUtils.isTablet())
						{
							StringBuilder sb = new StringBuilder(image);
							int index = sb.lastIndexOf(".");
							// An image name with no dot on a tablet has no place for the suffix,
							// so that banner is skipped.
							if (index < 0)
							{
								// no file extension
								continue;
							}

							sb.insert(index, "_t");
							String landscape = sb.toString();

							sb.insert(index + 2, "_p");
							String portrait = sb.toString();

							rotator.addBanner(landscape, identifier);
						}
						else
						{
							rotator.addBanner(image, identifier);
						}
					}
				}
			}

			rotator.setOnBannerClickListener(new BannerRotatorView.OnBannerClickListener()
			{
				@Override
				public void onBannerClick(BannerView banner)
				{
					// The default logo carries no action. Every other identifier is parsed back
					// into an index into the banners list captured by this listener.
					if (!banner.getIdentifier().equals(DEFAULT_BANNER_NAME))
					{
						int index = Integer.parseInt(banner.getIdentifier());
						DynamicMenuAction action = banners.get(index);
						performAction(action);
					}
				}
			});
		}
		else
		{
			rotator.addBanner("resource://dynamic_menu_logo", DEFAULT_BANNER_NAME);
		}

		// Rotation starts only after all banners are added, and it also covers the single default
		// banner.
		// The rotation starts as banners are added (BannerRotatorView.addBanner).
	}

	/**
	 * Sizes the banner from the visible content rectangle. On tablets the height is 17.5% of the
	 * width in landscape and 23.4% in portrait, with center-crop. On phones it is 37.5% of the
	 * shorter side, with fit-center.
	 */
	private void updateBannerSize()
	{
		BannerRotatorView rotator = (BannerRotatorView)findViewById(R.id.dynamic_menu_banner_rotator);
		ViewGroup.LayoutParams params = rotator.getLayoutParams();

		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().findViewById(android.R.id.content).getGlobalVisibleRect(rect);

		int width = rect.width();
		int height = rect.height();

		boolean landscape = (width > height);
		if (DeviceUtils.isTablet())
		{
			// Example: a 1920×1200 landscape tablet gives 1920 × 0.175 = 336 px. A 1200×1920
			// portrait tablet gives 1200 × 0.234 = 280.8, truncated to 280 px.
			params.height = (int)(width * (landscape ? 0.175f : 0.234f));
			rotator.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else
		{
			// Example: a 1080×1920 phone gives min(1080, 1920) × 0.375 = 405 px in either
			// orientation.
			params.height = (int)(Math.min(width, height) * 0.375f);
			rotator.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		rotator.setOrientation(landscape ? DeviceUtils.Orientation.LANDSCAPE : DeviceUtils.Orientation.PORTRAIT);
		rotator.setLayoutParams(params);
	}

	/**
	 * Centers the large-style grid by splitting the leftover width equally between left and right
	 * padding. The default style uses no padding.
	 */
	private void updateGridPadding()
	{
		final DynamicMenu menu = OrganizationSettings.getDynamicMenu();
		final DynamicMenu.LayoutStyle layoutStyle = menu.getLayoutStyle();
		final RecyclerView grid = (RecyclerView)findViewById(R.id.dynamic_menu_recycler_view);

		if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT)
		{
			grid.setPadding(0, 0, 0, 0);
		}
		else
		{
			int gridWidth = grid.getWidth();
			int itemWidth = getResources().getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_image_size);
			int itemMargin = getResources().getDimensionPixelOffset(R.dimen.dynamic_menu_section_item_large_spacing) * 2;
			int cols = getResources().getInteger(R.integer.dynamic_menu_section_item_large_column_count);

			// Example: a 1080 px grid with 300 px items, 10 px spacing (20 px per item once
			// doubled) and 3 columns gives (1080 − 320 × 3) / 2 = 60 px on each side.
			int padding = (gridWidth - ((itemWidth + itemMargin) * cols)) / 2;

			grid.setPadding(padding, 0, padding, 0);
		}
	}

	/**
	 * The main grid always shows the sections. Quick actions go in a vertical side list for the
	 * default style, in a horizontal bottom list for the large style when there are any, and are
	 * hidden otherwise.
	 */
	private void updateGrids()
	{
		final DynamicMenu menu = OrganizationSettings.getDynamicMenu();
		final DynamicMenu.LayoutStyle layoutStyle = menu.getLayoutStyle();

		final RecyclerView mainGrid = (RecyclerView)findViewById(R.id.dynamic_menu_recycler_view);
		// A new adapter is built on every rebuild. Its item list is filled before it is attached,
		// so no change notification is needed.
		GridAdapter adapter = createAdapter(); // don't clear the adapters!
		adapter.setSections(menu.getSections(), layoutStyle);

		updateGrid(mainGrid, adapter, layoutStyle);

		final RecyclerView gridSide = (RecyclerView)findViewById(R.id.dynamic_menu_quick_actions_side_recycler_view);
		final RecyclerView gridBottom = (RecyclerView)findViewById(R.id.dynamic_menu_quick_actions_bottom_recycler_view);
		if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT)
		{
			adapter = createAdapter(); // don't clear the adapters!
			adapter.setQuickActions(menu.getQuickActions());

			gridSide.setVisibility(View.VISIBLE);
			gridBottom.setVisibility(View.GONE);

			updateGrid(gridSide, adapter, new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		}
		else if (layoutStyle == DynamicMenu.LayoutStyle.LARGE && menu.hasQuickActions())
		{
			adapter = createAdapter(); // don't clear the adapters!
			adapter.setQuickActions(menu.getQuickActions());

			gridSide.setVisibility(View.GONE);
			gridBottom.setVisibility(View.VISIBLE);

			updateGrid(gridBottom, adapter, new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		}
		else
		{
			// hide both quick action grids otherwise.
			gridSide.setVisibility(View.GONE);
			gridBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Base of the overload chain. The layout manager is installed before the adapter.
	 */
	private void updateGrid(final RecyclerView grid, GridAdapter adapter, RecyclerView.LayoutManager layoutMgr)
	{
		grid.setLayoutManager(layoutMgr);
		grid.setAdapter(adapter);
	}

	/**
	 * Chooses the column count from integer resources: the large count for LayoutStyle.LARGE and
	 * the regular count for every other style.
	 */
	private void updateGrid(final RecyclerView grid, GridAdapter adapter, final DynamicMenu.LayoutStyle layoutStyle)
	{
		updateGrid(grid, adapter, layoutStyle == DynamicMenu.LayoutStyle.LARGE ? getResources().getInteger(R.integer.dynamic_menu_section_item_large_column_count) : getResources().getInteger(R.integer.dynamic_menu_section_item_column_count));
	}

	/**
	 * Builds a GridLayoutManager with a span lookup, so section headers span the full row while
	 * menu items take one column.
	 */
	private void updateGrid(final RecyclerView grid, GridAdapter adapter, int columns)
	{
		final GridLayoutManager layoutMgr = new GridLayoutManager(this, columns);
		layoutMgr.setSpanSizeLookup(new GridSpanLookup(adapter, columns));

		updateGrid(grid, adapter, layoutMgr);
	}

	/**
	 * Every adapter routes clicks to performAction. Header items hold a String rather than a
	 * DynamicMenuAction, so the instanceof check filters them out.
	 */
	private GridAdapter createAdapter()
	{
		final GridAdapter adapter = new GridAdapter(this);
		adapter.setOnItemClickListener(new GridAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(GridAdapter adapter, int position)
			{
				Object obj = adapter.getItem(position);
				if (obj instanceof DynamicMenuAction)
				{
					DynamicMenuAction menuItem = (DynamicMenuAction) obj;
					performAction(menuItem);
				}
			}
		});

		return adapter;
	}

	/**
	 * Shows a dialog with the given title and a login prompt. The positive button opens
	 * LoginActivity, and the cancel button just closes the dialog.
	 */
	private void loginRequired(String title)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(getString(R.string.login_now_prompt)).setPositiveButton(getString(R.string.login_button_title), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(new Intent(DynamicMenuActivity.this, LoginActivity.class));
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 100 matches the org picker started by the "change-affiliated-org" action.
		// The chosen organization ID comes back in the "orgID" extra.
		if (requestCode == 100 && resultCode == RESULT_OK)
		{
			String orgID = data.getStringExtra("orgID");

			performChangeOrg(orgID);
		}
	}

	/**
	 * Does nothing unless the user is logged in, orgID is non-empty, and orgID differs from the
	 * current organization ignoring case. Otherwise it shows a cancellable spinner while
	 * LoginManager registers the new organization.
	 */
	private void performChangeOrg(String orgID)
	{
		if ((LoginManager.manager().isLoggedIn())
			&& (orgID != null) && (orgID.length() > 0))
		{
			String currentOrgID = OrganizationSettings.getOrganizationID();
			if (!orgID.equalsIgnoreCase(currentOrgID))
			{
				final ProgressDialog updateOrgProgress = new ProgressDialog(this);
				updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				updateOrgProgress.setMessage(getString(R.string.updating_msg));
				updateOrgProgress.setIndeterminate(true);
				updateOrgProgress.setCancelable(true);
				updateOrgProgress.show();

				try
				{
					LoginManager.manager().registerOrganization(orgID, new ManagerHelper.CallbackWithResult<Boolean>()
					{
						@Override
						public void onSuccess(Boolean result)
						{
							updateOrgProgress.dismiss();
						}

						@Override
						public void onError(int nErrorCode, String error)
						{
							// The spinner is dismissed on success, on error, and when registration
							// throws UserNotLoggedInException, so it never stays on screen after
							// the call ends.
							updateOrgProgress.dismiss();
						}
					});
				}
				catch (UserNotLoggedInException e)
				{
					updateOrgProgress.dismiss();
				}
			}
		}
	}

	/**
	 * Entry point for every tap. Disabled actions are ignored. Actions needing a purchase are
	 * checked first against local billing ownership, then against LoginManager. This yields
	 * Authenticated or Failed, while actions needing no purchase run as None.
	 */
	private void performAction(final DynamicMenuAction menuItem)
	{
		if (menuItem.getEnabled())
		{
			if (menuItem.isPurchaseRequired())
			{
				String sku = menuItem.getRequiredSku();

				if (BillingManager.manager().isOwned(sku))
				{
					performAction(menuItem, AuthenticationState.Authenticated);
				}
				else
				{
					final ProgressDialog updateOrgProgress = new ProgressDialog(this);
					updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					updateOrgProgress.setMessage(getString(R.string.please_wait_msg));
					updateOrgProgress.setIndeterminate(true);
					updateOrgProgress.setCancelable(true);
					updateOrgProgress.show();

					// A server-side ownership check covers items owned outside the local billing
					// store. A non-null RegisteredItem means owned. A null result or any error
					// runs the action's auth-fail branch.
					LoginManager.manager().checkItemOwned(sku, new ManagerHelper.CallbackWithResult<RegisteredItem>()
					{
						@Override
						public void onSuccess(RegisteredItem item)
						{
							updateOrgProgress.dismiss();

							if (item != null)
							{
								performAction(menuItem, AuthenticationState.Authenticated);
							}
							else
							{
								performAction(menuItem, AuthenticationState.Failed);
							}
						}

						@Override
						public void onError(int nErrorCode, String error)
						{
							updateOrgProgress.dismiss();
							performAction(menuItem, AuthenticationState.Failed);
						}
					});
				}
			}
			else
			{
				performAction(menuItem, AuthenticationState.None);
			}
		}
	}

	/**
	 * For example, a Failed check returns getAuthFailAction(), Authenticated returns
	 * getAuthSuccessAction(), and None returns the plain getAction().
	 */
	private String getAction(DynamicMenuAction action, AuthenticationState authState)
	{
		return (authState == AuthenticationState.Authenticated) ? action.getAuthSuccessAction() : (authState == AuthenticationState.Failed) ? action.getAuthFailAction() : action.getAction();
	}

	private String getActionValue(DynamicMenuAction action, AuthenticationState authState)
	{
		return (authState == AuthenticationState.Authenticated) ? action.getAuthSuccessValue() : (authState == AuthenticationState.Failed) ? action.getAuthFailValue() : action.getValue();
	}


	private void performAction(DynamicMenuAction menuAction, AuthenticationState authState)
	{
		if (menuAction != null)
		{
			String action = getAction(menuAction, authState);
			String value = getActionValue(menuAction, authState);
			String fallback = menuAction.getFallback();
			String title = menuAction.getTitle();
			boolean readability = menuAction.getUseReadability();


			try
			{
				// The tracker tag is preferred when present. Otherwise LoginManager tracking uses
				// the resolved action and analytics uses the action's plain value. Any exception
				// from tracking is caught so the action still runs.
				LoginManager.manager().track((!TextUtils.isEmpty(menuAction.getTackerTag())) ? menuAction.getTackerTag() : action);
				AnalyticsTracker.Tracker().sendEventWithCategory("menu", !TextUtils.isEmpty(menuAction.getTackerTag()) ? menuAction.getTackerTag() : menuAction.getValue(), null, 0);
			}
			catch (Exception e)
			{
			}

			// A null action does nothing, and an action string matching no case falls through the
			// switch with no effect.
			if (action != null)
			{
				switch (action)
				{
					case "change-org":
					{
						if (LoginManager.manager().isLoggedIn())
						{
							performChangeOrg(value);
						}
						else
						{
							loginRequired(getString(R.string.login_required_to_change_org_title));
						}
						break;
					}

					case "change-affiliated-org":
					{
						if (LoginManager.manager().isLoggedIn())
						{
							// The org picker is filtered to organizations under the given one,
							// e.g. value "123" gives the filter "getsubs:123". The result returns
							// through onActivityResult with request code 100.
							Intent orgChange = new Intent(this, FSLoginOrgPickerActivity.class).putExtra("orgFilter", String.format("getsubs:%s", value));

							startActivityForResult(orgChange, 100);
						}
						else
						{
							loginRequired(getString(R.string.login_required_to_change_org_title));
						}
						break;
					}

					case "player":
					{
						showPlayer();
						break;
					}

					case "view-playlist":
					{
						showPlaylist(value, fallback);
						break;
					}

					case "related_content":
					{
						showRelatedResources();
						break;
					}
					case "related_content_store":
					{
						showResourcesStore();
						break;
					}

					case "store_catalog":
					{
						showResourcesStore();
						break;
					}

					case "view-resource":
					{
						showResource(value);
						break;
					}

					case "my_purchases":
					{
						showPurchasedResources();
						break;
					}

					case "nowPlaying":
					{
						showNowPlaying();
						break;
					}

					case "promo_code":
					case "lh_promo":
					{
						handleActionResourceProviderPromoCodeEntry(value);
						break;
					}

					case "daily-readings":
					{
						startActivity(new Intent(this, DailyReadingsActivity.class));
						break;
					}

					case "jump":
					{
						Intent intent = new Intent(this, BibleActivity.class);
						intent.setAction("newPosition");
						// The value is turned into a Bible position by VerseUtils.getPosition and
						// sent as "positionStart" with the "newPosition" action.
						intent.putExtra("positionStart", VerseUtils.getPosition(value));
						startActivity(intent);
						break;
					}

					case "audio-live":
					case "audio":
					{
						// The whole DynamicMenuAction is passed, so the media URL comes from its
						// plain getValue() and the live flag from its plain getAction().
						performAudioAction(menuAction);
						break;
					}

					case "video":
					{
						performVideoAction(menuAction);
						break;
					}

					case "youtube":
					{
						performYoutubeAction(value);
						break;
					}

					case "web":
					{
						performWebAction(value, title, false);
						break;
					}

					case "web-external":
					{
						performWebAction(value, title, true);
						break;
					}

					case "help":
					{
						performWebAction(AppSettings.Companion.getString("helpUrl"), getString(R.string.player_menu_help), false);
						break;
					}

					case "feedback":
					{
						startActivity(new Intent(this, FeedbackActivity.class));
						break;
					}

					case "feed-news":
					case "feed-news-category":
					case "feed-audio":
					case "feed-audio-category":
					case "feed-video":
					case "feed-video-category":
					case "feed-schedule":
					case "feed-schedule-category":
					{
						// All eight feed actions share one path. getActionFeedType maps the action
						// string to the matching FeedType.
						performFeedAction(value, title, getActionFeedType(action), readability);
						break;
					}

					case "login":
					{
						if (LoginManager.manager().isLoggedIn())
						{
							startActivity(new Intent(this, FSAccountDetailsActivity.class));
						}
						else
						{
							startActivity(new Intent(this, LoginActivity.class));
						}
						break;
					}

					case "twitter":
					{
						performTwitterAction(value);
						break;
					}

					case "facebook":
					{
						performFacebookAction(value);
						break;
					}

					case "sermon-playlists":
					{
						showSermons(value);
						break;
					}

					case "display-purchase-ui":
					{
						BillingManager bmgr = BillingManager.manager();
						PackageData package_data= new PackageData();
						// The package ID in value is mapped to a store ID. When no mapping exists,
						// value itself is used as the SKU. A purchase is requested only if that
						// SKU is not already owned.
						package_data.load(false);

						String sku = package_data.getStoreIDFromPackageID(value);

						if ((sku == null) || (sku.length() == 0))
						{
							sku = value;
						}

						if (!bmgr.isOwned(sku))
						{
							bmgr.requestPurchase(sku, this);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens the sermons screen for a package, passing the value as the "PACKAGE_ID" extra.
	 */
	private void showSermons(String packageId)
	{
		Intent intent = new Intent(this, SermonsActivity.class);
		intent.putExtra("PACKAGE_ID", packageId);
		startActivity(intent);
	}

	private void performFacebookAction(String data)
	{
		String params[] = null;
		if (data != null)
		{
			params = data.split(";");
		}

		if (params == null || params.length <= 0)
		{
			_logger.error("Unable to perform Facebook action: value missing.");
		}
		else if (params.length == 2)
		{
			// try the fb:// page link first, fall back to the web url.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://page/%s", params[0]))));
			}
			catch (Exception e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://facebook.com/%s", params[1]))));
			}
		}
		else if (params.length < 3 || params.length % 3 != 0)
		{
			_logger.error("Unable to perform Facebook action: invalid value '" + data + "'.");
		}
		else
		{
			// if multiple profiles were provided, then prompt the user to open one of them.

			int items = params.length / 3;
			// Example: "1;a;A;2;b;B" gives 6 fields and 2 items. The dialog lists "A" and "B", and
			// choosing "B" calls back with "2;b", which takes the two-field path. A single triple
			// "1;a;A" goes straight to "1;a".
			if (items > 1)
			{
				final String[] ids = new String[items];
				final String[] secondaryIds = new String[items];
				final String[] names = new String[items];
				for (int i = 0; i < items; ++i)
				{
					ids[i] = params[i * 3];
					secondaryIds[i] = params[(i * 3) + 1];
					names[i] = params[(i * 3) + 2];
				}

				new AlertDialog.Builder(this).setTitle(R.string.facebook_profile_selection_prompt).setItems(names, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						performFacebookAction(ids[which] + ";" + secondaryIds[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
			else
			{
				performFacebookAction(params[0] + ";" + params[1]);
			}
		}
	}

	private void performTwitterAction(String data)
	{
		String params[] = null;
		if (data != null)
		{
			params = data.split(";");
		}

		if (params == null || params.length <= 0)
		{
			_logger.error("Unable to perform Twitter action: value missing.");
		}
		else if (params.length == 1)
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("twitter://user?screen_name=%s", data))));
			}
			catch (Exception e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", data))));
			}
		}
		else if (params.length % 2 != 0)
		{
			_logger.error("Unable to perform Twitter action: invalid value '" + data + "'.");
		}
		else
		{
			// Example: "a;A;b;B" gives 2 pairs, and the dialog shows "A" and "B". Picking one
			// calls back with just its screen name. A single pair "a;A" goes straight to "a". An
			// odd count of more than one field is logged as invalid.
			int items = params.length / 2;
			if (items > 1)
			{
				final String[] ids = new String[items];
				final String[] names = new String[items];
				for (int i = 0; i < items; ++i)
				{
					ids[i] = params[i * 2];
					names[i] = params[(i * 2) + 1];
				}

				new AlertDialog.Builder(this).setTitle(R.string.twitter_profile_selection_prompt).setItems(names, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						performTwitterAction(ids[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
			else
			{
				performTwitterAction(params[0]);
			}
		}
	}

	/**
	 * Opens the in-app player for a video URL. The title is sent both as display title and as
	 * "startTimeKey".
	 */
	private void performVideoAction(DynamicMenuAction action)
	{
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("videoURL", action.getValue());
		intent.putExtra("mediaTitle", action.getTitle());
		intent.putExtra("startTimeKey", action.getTitle());
		intent.putExtra("placeHolderURL", action.getPlaceHolderURL());
		intent.putExtra("placeHolderImageURL", action.getPlaceHolderImageURL());
		startActivity(intent);
	}

	/**
	 * Opens the in-app player for audio. "liveFeed" is true only when the action string equals
	 * "audio-live", ignoring case.
	 */
	private void performAudioAction(DynamicMenuAction action)
	{
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("audioURL", action.getValue());
		intent.putExtra("mediaTitle", action.getTitle());
		intent.putExtra("startTimeKey", action.getTitle());
		intent.putExtra("liveFeed", action.getAction().equalsIgnoreCase("audio-live"));
		intent.putExtra("feedDescription", action.getDescription());
		intent.putExtra("placeHolderURL", action.getPlaceHolderURL());
		intent.putExtra("placeHolderImageURL", action.getPlaceHolderImageURL());
		startActivity(intent);
	}

	private void performYoutubeAction(String data)
	{
		// The value is appended as a path to the YouTube web address and opened with ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + data)));
	}

	/**
	 * Needs network; without it a dialog explains the site cannot be reached. The value is one URL
	 * or "url;name" pairs. A single URL gets login details added by LoginManager, then opens in an
	 * external viewer or in WebActivity with the title.
	 */
	private void performWebAction(String data, String title, boolean external)
	{
		if (NetworkUtils.isConnected())
		{
			String params[] = null;
			if (data != null)
			{
				params = data.split(";");
			}

			if (params == null || params.length <= 0)
			{
				_logger.error("Unable to perform web action: value missing.");
			}
			else if (params.length == 1)
			{
				String url = LoginManager.manager().addLoginDetailsToUrlParams(data);
				if (external)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				else
				{
					Intent intent = new Intent(this, WebActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
			else if (params.length % 2 != 0)
			{
				_logger.error("Unable to perform web action: invalid value '" + data + "'.");
			}
			else
			{
				// Example: "u1;One;u2;Two" shows a chooser with "One" and "Two". Picking "Two"
				// calls back with ("u2", "Two"), which takes the single-URL path. A single pair
				// "u1;One" goes straight there with "One" as title.
				int items = params.length / 2;
				if (items > 1)
				{
					final String[] urls = new String[items];
					final String[] names = new String[items];
					for (int i = 0; i < items; ++i)
					{
						urls[i] = params[i * 2];
						names[i] = params[(i * 2) + 1];
					}

					new AlertDialog.Builder(this).setTitle(R.string.website_selection_prompt).setItems(names, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							performWebAction(urls[which], names[which], external);
						}
					}).setNegativeButton(R.string.cancel, null).show();
				}
				else
				{
					performWebAction(params[0], params[1], external);
				}
			}
		}
		else
		{
			NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_connect_to_org_website));
		}
	}

	private void performFeedAction(String feed, String title, FeedType type, boolean readability)
	{
		// UNKNOWN types are ignored. Other types open ItemsListActivity with the feed value,
		// title, type and readability flag.
		if (type != FeedType.UNKNOWN)
		{
			Intent intent = new Intent(this, ItemsListActivity.class);
			intent.putExtra("feed", feed);
			intent.putExtra("title", title);
			intent.putExtra("type", type);
			intent.putExtra("readability", readability);
			startActivity(intent);
		}
	}

	private void showPlayer()
	{
		// Playback state 1 means a playlist was playing. If that playlist is hidden, the player is
		// opened with "exitPlaylist"; otherwise it opens with no action.
		int mode = UserSettings.getInt("currentPlaybackState", 0);
		Intent intent = new Intent(this, BibleActivity.class);
		if (mode == 1)
		{
			String uuid = UserSettings.getString("currentPlaylist");
			UserContentManager manager = Managers.get(UserContentManager.class);
			Playlist playlist = manager.getPlaylist(uuid);
			if (playlist != null && playlist.isHidden())
			{
				intent.setAction("exitPlaylist");
			}
		}

		startActivity(intent);
	}

	/**
	 * A locally known playlist opens in BibleActivity with "newPlaylist". When it is unknown and a
	 * fallback URL exists, the user is asked whether to download it. With neither, nothing
	 * happens.
	 */
	private void showPlaylist(final String uuid, final String fallback)
	{
		UserContentManager manager = Managers.get(UserContentManager.class);
		Playlist playlist = manager.getPlaylist(uuid);

		if (playlist != null)
		{
			Intent intent = new Intent(this, BibleActivity.class);
			intent.setAction("newPlaylist");
			intent.putExtra("playlistUUID", uuid);
			startActivity(intent);
		}
		else if (!TextUtils.isEmpty(fallback))
		{
			new AlertDialog.Builder(this).setTitle(getString(R.string.download_playlist_title)).setMessage(getString(R.string.download_playlist_message)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					downloadPlaylist(fallback);
				}
			}).setNegativeButton(getString(R.string.no), null).show();
		}
	}

	/**
	 * Network I/O runs on a new thread because Android forbids it on the main thread. Dialogs are
	 * posted back to the main looper. Any exception while fetching, parsing or adding the playlist
	 * leads to the failure dialog.
	 */
	private void downloadPlaylist(final String url)
	{
		getLogger().info("Downloading playlist " + url);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean failed = false;
				try
				{
					UserContentManager ucm = Managers.get(UserContentManager.class);

					URL remoteUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection)remoteUrl.openConnection();
					String data = NetworkUtils.readStringInput(connection);

					final Playlist playlist = new Playlist(data);
					// The downloaded playlist is given a null filename before it is added to
					// UserContentManager.
					playlist.setFilename(null);
					ucm.addPlaylist(playlist, false);

					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							new AlertDialog.Builder(DynamicMenuActivity.this).setTitle(getString(R.string.playlist_downloaded_title)).setMessage(getString(R.string.playlist_downloaded_message)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// A null fallback is passed, so if the new playlist cannot be
									// found the user is not asked to download it again.
									showPlaylist(playlist.getUUID(), null);
								}
							}).setNegativeButton(getString(R.string.no), null).show();
						}
					});

				}
				catch (Exception e)
				{
					failed = true;
					getLogger().error("Error downloading playlist", e);
				}

				if (failed)
				{
					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							new AlertDialog.Builder(DynamicMenuActivity.this).setTitle(getString(R.string.playlist_download_failed_title)).setMessage(getString(R.string.playlist_download_failed_message)).setPositiveButton(getString(R.string.ok), null).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Opens the resource store restricted to content related to the currently selected verse, read
	 * from UserSettings.
	 */
	private void showRelatedResources()
	{
		BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
		Intent intent = new Intent(this, ResourceStoreActivity.class);
		intent.putExtra("biblePosition", biblePosition);
		intent.putExtra("showRelatedContentOnly", true);
		startActivity(intent);
	}


	/**
	 * Opens the store categories screen, which this class uses for the "my_purchases" action.
	 */
	private void showPurchasedResources()
	{
		Intent intent = new Intent(this, ResourceStoreCategoriesActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the full resource store with the currently selected verse passed along; both store
	 * actions lead here.
	 */
	private void showResourcesStore()
	{
		BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
		Intent intent = new Intent(this, ResourceStoreActivity.class);
		intent.putExtra("biblePosition", biblePosition);
		startActivity(intent);
	}

	private void showResource(String sku)
	{
		Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
		// The resource ID is sent lowercased, so "ABC" and "abc" open the same item.
		intent.putExtra("resourceID", sku.toLowerCase());
		startActivity(intent);
	}

	private void showNowPlaying()
	{
		// With a loaded audio source, the details screen opens in now-playing mode. Otherwise the
		// Bible player opens instead.
		if (_audioServiceHelper.isLoadedSource())
		{
			Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
			intent.putExtra("showNowPlaying", true);

			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, BibleActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Promo code entry requires login. Otherwise the user is prompted to log in.
	 */
	private void handleActionResourceProviderPromoCodeEntry(String value)
	{
		if (LoginManager.manager().isLoggedIn())
		{
			ResourceManager rm = Managers.get(ResourceManager.class);
			rm.handlePromoCodeEntry(value, this);
		}
		else
		{
			loginRequired(getString(R.string.login_required_to_access_feature_string));
		}
	}

	/**
	 * Maps each feed action string to its FeedType. Any other string gives UNKNOWN, which
	 * performFeedAction ignores.
	 */
	private FeedType getActionFeedType(String action)
	{
		FeedType type = FeedType.UNKNOWN;
		switch (action)
		{
			case "feed-news":
				type = FeedType.NEWS;
				break;

			case "feed-news-category":
				type = FeedType.NEWS_CATEGORY;
				break;

			case "feed-audio":
				type = FeedType.MEDIA_AUDIO;
				break;

			case "feed-audio-category":
				type = FeedType.MEDIA_AUDIO_CATEGORY;
				break;

			case "feed-video":
				type = FeedType.MEDIA_VIDEO;
				break;

			case "feed-video-category":
				type = FeedType.MEDIA_VIDEO_CATEGORY;
				break;

			case "feed-schedule":
				type = FeedType.SCHEDULE;
				break;

			case "feed-schedule-category":
				type = FeedType.SCHEDULE_CATEGORY;
				break;
			}
		return type;
	}


	/**
	 * Every handled broadcast does the same thing: it rebuilds the whole menu, so banners and
	 * items track org changes, player position, loaded resources and purchases.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action)
			{
				case "playerPositionUpdated":
				{
					updateMenu();
					break;
				}

				case "UserOrgUpdatedNotification":
				{
					updateMenu();
					break;
				}

				case "resourcesLoaded":
				{
					updateMenu();
					break;
				}

				case "BillingProductRestoredNotification":
				case "BillingPricesUpdated":
				{
					updateMenu();
					break;
				}
			}
		}
	}

	@Override
	public void onConnected()
	{

	}

	public void onAudioServiceDisconnected()
	{

	}

	@Override
	public void onAudioEvent(String eventType, String sourceId, int position, String title, String sourceUrl, String artist)
	{

	}

	/**
	 * Flattens menu sections or quick actions into one list of typed GridItems. The type selects
	 * the row layout, the span size and the binding path. The context must be a
	 * DynamicMenuActivity because the fill methods cast it to call getUsableSku.
	 */
	private static class GridAdapter extends RecyclerView.Adapter<GridItemViewHolder>
	{
		private ArrayList<GridItem> _items = new ArrayList<>();
		private Context _context;
		private OnItemClickListener _itemClickListener;
		/**
		 * Set by setSections and read by onCreateViewHolder to choose between the regular and
		 * large menu item layouts.
		 */
		private DynamicMenu.LayoutStyle _layoutStyle = DynamicMenu.LayoutStyle.DEFAULT;

		/**
		 * Interface definition for a callback to be invoked when a grid item is clicked.
		 */
		public interface OnItemClickListener
		{
			void onItemClick(GridAdapter adapter, int position);
		}

		public GridAdapter(final Context context)
		{
			_context = context;
		}

		/**
		 * Empties the list and notifies the view, unlike the fill methods, which expect to run
		 * before the adapter is attached.
		 */
		public void clear()
		{
			_items.clear();
			notifyDataSetChanged();
		}

		public void setOnItemClickListener(OnItemClickListener listener)
		{
			_itemClickListener = listener;
		}

		/**
		 * A header is added for a section if it has a non-empty title, or if items already exist.
		 * So an untitled first section gets no header, while a later untitled one gets an empty
		 * header. Example: sections "", "Media" and "" give no header, then "Media", then an empty
		 * header whose text is hidden at bind time.
		 */
		public void setSections(List<DynamicMenuSection> sections, final DynamicMenu.LayoutStyle layoutStyle)
		{
			_layoutStyle = layoutStyle;
			_items.clear();

			for (DynamicMenuSection section : sections)
			{
				String title = section.getTitle();
				if ((_items.size() > 0) || ((title != null) && (title.length() > 0)))
				{
					_items.add(new GridItem(GridItem.TYPE_HEADER, section.getTitle()));
				}

				for (DynamicMenuAction button : section.getButtons())
				{
					// A button whose hide-if-owned SKU is already owned is left out, the same rule
					// used for banners.
					String sku = ((DynamicMenuActivity)_context).getUsableSku(button.getHideIfOwnedSku());
					if (!BillingManager.manager().isOwned(sku))
					{
						_items.add(new GridItem(GridItem.TYPE_MENU_ITEM, button));
					}
				}
			}
		}

		/**
		 * Replaces the items with quick actions only, leaving out owned ones. No headers are added
		 * and the layout style is unchanged.
		 */
		public void setQuickActions(List<DynamicMenuAction> actions)
		{
			_items.clear();

			for (DynamicMenuAction action : actions)
			{
				String sku = ((DynamicMenuActivity)_context).getUsableSku(action.getHideIfOwnedSku());
				if (!BillingManager.manager().isOwned(sku))
				{
					_items.add(new GridItem(GridItem.TYPE_QUICK_ACTION, action));
				}
			}
		}

		@Override
		public int getItemCount()
		{
			return _items.size();
		}

		public Object getItem(int position)
		{
			// Returns a String for header items and a DynamicMenuAction for menu items and quick
			// actions.
			return _items.get(position).data;
		}

		@Override
		public int getItemViewType(int position)
		{
			return _items.get(position).type;
		}

		@Override
		public void onBindViewHolder(GridItemViewHolder holder, int position)
		{
			GridItem item = _items.get(position);

			// The position stored as tag is what the click listener reads back, so handleClick
			// reports the position bound last.
			holder.itemView.setTag(position);

			if (item.type == GridItem.TYPE_HEADER)
			{
				// The view lookups are null-checked because a holder only has the views its layout
				// provides.
				if (holder.titleTextView != null)
				{
					String text = (String) item.data;
					if (!TextUtils.isEmpty(text))
					{
						holder.titleTextView.setText((String) item.data);
						holder.titleTextView.setVisibility(View.VISIBLE);
						holder.titleTextView.setContentDescription((String) item.data);
					}
					else
					{
						// An empty header title is hidden, so the header acts only as a full-width
						// break between sections.
						holder.titleTextView.setVisibility(View.GONE);
					}
					holder.itemView.setOnClickListener(null);
				}
			}
			else
			{
				DynamicMenuAction action = (DynamicMenuAction)item.data;

				if (item.type == GridItem.TYPE_MENU_ITEM)
				{
					if (holder.titleTextView != null)
					{
						holder.titleTextView.setText(action.getTitle());
						holder.titleTextView.setContentDescription(action.getTitle());
					}

					if (holder.detailTextView != null)
					{
						String description = action.getDescription();

						// The "player" item shows the current Bible's name instead of its own
						// description, when the Library and a current Bible are available.
						if (action.getAction().equalsIgnoreCase("player"))
						{
							Library lib = Managers.get(Library.class);
							if (lib != null)
							{
								Bible bible = lib.getCurrentBible();

								if (bible != null)
								{
									description = bible.getName();
								}
							}
						}
						holder.detailTextView.setText(description);
						holder.detailTextView.setContentDescription(description);
					}
				}

				if (holder.imageView != null)
				{
					String imageURL = action.getImageURL();
					if (imageURL != null)
					{
						if (imageURL.startsWith("resource://"))
						{
							Bitmap bm = BitmapUtils.loadBitmapResource(_context.getResources(), imageURL.replace("resource://", ""));
							holder.imageView.setImageBitmap(bm);
						}
						else
						{
							// A placeholder drawn from the item's title shows while the remote
							// image loads.
							holder.imageView.loadUri(Uri.parse(imageURL), -1, -1, BitmapUtils.createPlaceHolder(_context.getResources(), action.getTitle()), null);
						}
					}

					if (action.getTitle() != null)
					{
						holder.imageView.setContentDescription(action.getTitle());
					}

					if (action.isAnimate())
					{
						// The icon fades from full to half opacity over 2000 ms and reverses back.
						// It repeats forever, or 3 more times (4 runs in total) when repeat is
						// off. Recycled views that don't animate have their animation cleared.
						AlphaAnimation blinkanimation = new AlphaAnimation(1, 0.50f);
						blinkanimation.setDuration(2000);
						blinkanimation.setInterpolator(new AccelerateDecelerateInterpolator());
						blinkanimation.setRepeatCount(action.isAnimateRepeat() ? Animation.INFINITE : 3);
						blinkanimation.setRepeatMode(Animation.REVERSE);
						holder.imageView.startAnimation(blinkanimation);
					}
					else
					{
						holder.imageView.clearAnimation();
					}
				}

				if (action.getDescription() != null)
				{
					holder.itemView.setContentDescription(action.getDescription());
				}

				if (action.getEnabled())
				{
					holder.itemView.setAlpha(1.0f);
					holder.itemView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleClick((Integer)v.getTag());
						}
					});
				}
				else
				{
					// Disabled items are drawn at 25% opacity and get no click listener, so
					// performAction never sees them from the grid.
					holder.itemView.setAlpha(0.25f);
					holder.itemView.setOnClickListener(null);
				}
				// Only "related_content" items show a resource count badge. Other items hide it,
				// since a recycled view may still show an old badge.
				if (action.getAction().equalsIgnoreCase("related_content"))
				{
					setResourcesCount(holder);
				}
				else
				{
					if (holder.badgeView != null)
					{
						holder.badgeView.setVisibility(View.GONE);
					}
				}
			}
		}

		/**
		 * Shows how many resources exist for the currently selected verse, hiding the badge when
		 * the count is 0. It also replaces the detail text with the verse's formal name. Nothing
		 * happens if the layout has no badge view.
		 */
		private void setResourcesCount(GridItemViewHolder holder)
		{
			if (holder.badgeView != null)
			{
				BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);
				int nCount = ResourceManager.manager().getResourceCountPosition(biblePosition);

				if (nCount != 0)
				{
					holder.badgeView.setVisibility(View.VISIBLE);
					holder.badgeView.setText(String.valueOf(nCount));
				}
				else
				{
					holder.badgeView.setVisibility(View.GONE);
				}

				String posName = biblePosition.toFormalName();

				if (holder.detailTextView != null)
				{
					holder.detailTextView.setText(posName);
				}
			}
		}

		@Override
		public GridItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			GridItemViewHolder holder;
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (viewType == GridItem.TYPE_HEADER)
			{
				View view = inflater.inflate(R.layout.dynamic_menu_section_header, parent, false);
				holder = new GridItemViewHolder(view, viewType);
			}
			else if (viewType == GridItem.TYPE_MENU_ITEM)
			{
				// Menu items use the large layout only for LayoutStyle.LARGE. Headers and quick
				// actions always use their own layouts.
				int resId = (_layoutStyle == DynamicMenu.LayoutStyle.LARGE) ? R.layout.dynamic_menu_section_item_large : R.layout.dynamic_menu_section_item;

				View view = inflater.inflate(resId, parent, false);
				holder = new GridItemViewHolder(view, viewType);
			}
			else
			{
				View view = inflater.inflate(R.layout.dynamic_menu_quick_action, parent, false);
				holder = new GridItemViewHolder(view, viewType);
			}

			return holder;
		}

		/**
		 * Forwards the tapped position to the single listener, if one is set.
		 */
		private void handleClick(int position)
		{
			if (_itemClickListener != null)
			{
				_itemClickListener.onItemClick(this, position);
			}
		}
	}

	/**
	 * One adapter row: the view type plus either a header title String or a DynamicMenuAction.
	 */
	private static class GridItem
	{
		/**
		 * These values are returned by getItemViewType and compared in onCreateViewHolder and
		 * GridSpanLookup, so they must stay distinct.
		 */
		public static final int TYPE_HEADER = 0;
		public static final int TYPE_MENU_ITEM = 1;
		public static final int TYPE_QUICK_ACTION = 2;

		public final int type;
		public final Object data;

		public GridItem(final int type, final Object data)
		{
			this.type = type;
			this.data = data;
		}
	}

	private static class GridItemViewHolder extends RecyclerView.ViewHolder
	{
		public FSImageView imageView;
		public TextView titleTextView;
		public TextView detailTextView;
		public TextView badgeView;

		/**
		 * Header holders only look up the title view. Other types look up all four views, and any
		 * view missing from the layout stays null.
		 */
		public GridItemViewHolder(final View view, final int type)
		{
			super(view);
			if (type == GridItem.TYPE_HEADER)
			{
				titleTextView = (TextView)view.findViewById(R.id.dynamic_menu_section_header_text_view);
			}
			else
			{
				imageView = (FSImageView)view.findViewById(R.id.dynamic_menu_item_image_view);
				titleTextView = (TextView)view.findViewById(R.id.dynamic_menu_item_title_text_view);
				detailTextView = (TextView)view.findViewById(R.id.dynamic_menu_item_description_text_view);
				badgeView = (TextView)view.findViewById(R.id.dynamic_menu_item_resource_count_text_view);
			}
		}
	}

	/**
	 * Gives header rows the full row width and every other item one column. Example: with 3
	 * columns, a header spans 3 and each menu item spans 1. With one column every row spans 1.
	 */
	private static class GridSpanLookup extends GridLayoutManager.SpanSizeLookup
	{
		private GridAdapter _adapter;
		int _maxSpan;

		public GridSpanLookup(GridAdapter adapter, int maxSpan)
		{
			_adapter = adapter;
			_maxSpan = maxSpan;
		}

		@Override
		public int getSpanSize(int position)
		{
			// default to 1 column spans for data items.
			int columnSpan = 1;

			if (_maxSpan > 1)
			{
				// section titles use the full width of the grid.
				if (_adapter.getItemViewType(position) == GridItem.TYPE_HEADER)
				{
					columnSpan = _maxSpan;
				}
			}

			return columnSpan;
		}

		/**
		 * Replaces the column count used for header spans.
		 */
		public void setMaxSpan(int maxSpan)
		{
			_maxSpan = maxSpan;
		}
	}
}
