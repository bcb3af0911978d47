/*
 * Auto-rotating ViewPager of banner images that advances one page every five seconds through a
 * Handler on the main looper. The inner adapter keeps banner data keyed by identifier plus an
 * ordered identifier list, and with two or more banners it reports a fixed 1000 pages that wrap
 * onto the banners by modulo, so paging forward keeps cycling. Each data change rebuilds the pages
 * as BannerView instances carrying the current scale type and orientation. Touches pause rotation
 * and lifting or cancelling resumes it; detaching stops it and attaching restarts it.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BannerRotatorView extends ViewPager implements View.OnClickListener {
	public class BannerAdapter extends PagerAdapter {
		/**
		 * Maps each identifier to its "portrait" and "landscape" entries, which may hold resource
		 * ids or URL strings; identifiers fixes their page order.
		 */
		public final HashMap<String, HashMap<String, Object>> banners = new HashMap<>();
		public final ArrayList<String> identifiers = new ArrayList<>();
		public final BannerRotatorView owner;

		public BannerAdapter(BannerRotatorView parent) {
			owner = parent;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof BannerView) {
				View image = ((BannerView) object).image;
				if (image != null) {
					// Cancels any pending Glide load for the page being discarded.
					Glide.with(image.getContext()).clear(image);
				}
			}

			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// Two or more banners give the pager 1000 pages to wrap through, while one or none
			// give exactly that many.
			return banners.size() > 1 ? 1000 : banners.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every existing page as stale, so notifyDataSetChanged rebuilds them and a new
			// scale type or orientation takes effect.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Wraps the page onto a banner, so with three banners page 7 shows banner 1.
			int actualIndex = (position % banners.size());
			String identifier = identifiers.get(actualIndex);

			HashMap<String, Object> urls = banners.get(identifier);
			Object portraitImage = urls != null ? urls.get("portrait") : null;
			Object landscapeImage = urls != null ? urls.get("landscape") : null;

			final BannerView banner = new BannerView(getContext());
			banner.setIdentifier(identifier);
			banner.setOnClickListener(owner);
			banner.setScaleType(scaleType);
			banner.setOrientation(orientation);

			// Both entries must be the same kind; mixed or missing entries leave the banner
			// without an image.
			if (portraitImage instanceof Integer && landscapeImage instanceof Integer) {
				banner.setResources((Integer)portraitImage, (Integer)landscapeImage);
			} else if (portraitImage instanceof String && landscapeImage instanceof String) {
				banner.setImageUrls((String)portraitImage, (String)landscapeImage);
			}

			container.addView(banner);
			return banner;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public interface OnBannerClickListener {
		void onBannerClick(BannerView view);
	}

	public final BannerAdapter adapter;
	public OnBannerClickListener bannerClickListener;
	public final Handler handler;
	public ImageView.ScaleType scaleType;
	public DeviceUtils.Orientation orientation;

	/**
	 * Returns the pager's page count, which is 1000 once there are two or more banners rather than
	 * the number of banners.
	 */
	public int getBannerCount() { return adapter.getCount(); }

	public BannerRotatorView(Context context) { this(context, null); }

	public BannerRotatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		adapter = new BannerAdapter(this);
		scaleType = ImageView.ScaleType.FIT_CENTER;
		orientation = DeviceUtils.Orientation.UNKNOWN;

		setAdapter(adapter);

		// Message 1 is the only one used here: each one advances a page and queues the next, so a
		// single pending message keeps rotation going.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				setCurrentItem(getCurrentItem() + 1);
				handler.sendEmptyMessageDelayed(1, 5000);
				return true;
			}
		});
	}

	// Rotation stops while the view is detached and starts again when it is attached.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restartRotation();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops the queued advance so nothing is posted while the view is detached.
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View view) {
		if (view instanceof BannerView && bannerClickListener != null) {
			bannerClickListener.onBannerClick((BannerView)view);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			{
				// Pauses rotation while the user presses the pager.
				handler.removeMessages(1);
			}
			break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				// Resumes rotation five seconds after the touch ends or is cancelled.
				handler.sendEmptyMessageDelayed(1, 5000);
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				// Dragging also keeps rotation paused.
				handler.removeMessages(1);
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	public void setOnBannerClickListener(OnBannerClickListener listener) {
		bannerClickListener = listener;
	}

	public void setOrientation(DeviceUtils.Orientation newOrientation) {
		orientation = newOrientation;
		adapter.notifyDataSetChanged();
	}

	public void setScaleType(ImageView.ScaleType newType) {
		scaleType = newType;
		adapter.notifyDataSetChanged();
	}

	public final void addBanner(String landscapeUrl, String identifier) {
		String portraitUrl = null;
		// Portrait is stored as an empty string, so BannerView falls back to the landscape URL.
		portraitUrl = !TextUtils.isEmpty(portraitUrl) ? portraitUrl : "";
		landscapeUrl = !TextUtils.isEmpty(landscapeUrl) ? landscapeUrl : "";

		ArrayList<String> identifiers = adapter.identifiers;

		if (portraitUrl != null || landscapeUrl != null) {
			// Null or already-present identifiers are ignored, which keeps the map and the list in
			// step.
			if (identifier != null && !identifiers.contains(identifier)) {
				HashMap<String, Object> data = new HashMap<>();
				data.put("portrait", portraitUrl);
				data.put("landscape", landscapeUrl);

				identifiers.add(identifier);
				adapter.banners.put(identifier, data);
				adapter.notifyDataSetChanged();
			}
		}

		// Swiping is enabled only when there is more than one banner.
		setEnabled(adapter.getCount() > 1);

		restartRotation();
	}

	/** With two or more banners, replaces any queued advance with one 5 seconds from now. */
	private void restartRotation() {
		if (adapter.getCount() > 1) {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 5000);
		}
	}

	public final void clearBanners() {
		// Stops rotation first so no advance fires on the emptied pager.
		handler.removeMessages(1);
		adapter.banners.clear();
		adapter.identifiers.clear();
		adapter.notifyDataSetChanged();
	}
}
