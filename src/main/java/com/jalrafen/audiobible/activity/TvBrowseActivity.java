/*
 * Hosts a Leanback TV screen in one fragment, either a browse fragment or a vertical grid, and
 * routes item clicks to an overridable openItem hook. onCreate attaches the BackgroundManager to
 * the window with no image, and subclasses then call setupFragment to create the fragment and
 * install it. setContentAdapter and setTitle act on whichever fragment field is non-null, so they
 * do nothing before setupFragment. While the loading flag is set, onKeyDown drops every key except
 * Back.
 */
package com.jalrafen.audiobible.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BaseSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.databinding.ActivityTvBrowseBinding;

import org.dortefen.lcmbible.R;

public abstract class TvBrowseActivity extends TvActivity implements OnItemViewClickedListener
{
	/**
	 * setupFragment sets at most one of these two fields; the other stays null.
	 */
	public BrowseSupportFragment browseFragment;
	public VerticalGridSupportFragment gridFragment;
	public BackgroundManager backgroundManager;

	public ActivityTvBrowseBinding binding;

	public boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		binding = ActivityTvBrowseBinding.inflate(getLayoutInflater(), null);
		setContentView(binding.getRoot());

		// Reuse the background manager already attached to this activity, if any
		BackgroundManager backgroundManager = BackgroundManager.getInstance(this);

		this.backgroundManager = backgroundManager;

		// The manager is attached before loadBackground, whose null argument starts the screen
		// with no background image.
		this.backgroundManager.attach(getWindow());
		loadBackground(null);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// While loading, swallow every key except Back
		if (loading && keyCode != KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
	{
		openItem(item);
	}

	/**
	 * Empty default hook called for every clicked item; subclasses override it to act on the item.
	 */
	@SuppressWarnings("unused")
	public void openItem(Object item)
	{
	}

	/**
	 * The grid path casts, so a grid screen needs an ArrayObjectAdapter; with neither fragment
	 * set, the adapter is ignored.
	 */
	public final void setContentAdapter(final ObjectAdapter adapter)
	{
		if (browseFragment != null)
		{
			browseFragment.setAdapter(adapter);
			browseFragment.setOnItemViewClickedListener(this);
		}
		else if (gridFragment != null)
		{
			gridFragment.setAdapter((ArrayObjectAdapter) adapter);
			gridFragment.setOnItemViewClickedListener(this);
		}
	}

	/**
	 * A null url clears the background; otherwise Glide loads a center-cropped bitmap, caches the
	 * source data on disk, and gives the bitmap to the BackgroundManager.
	 */
	public final void loadBackground(String url)
	{
		if (url != null)
		{
			final RequestBuilder<Bitmap> backgroundLoader =
			        Glide.with(this)
			              .asBitmap()
			              .load(url)
			              .diskCacheStrategy(DiskCacheStrategy.DATA)
			              .transform(new CenterCrop());

			backgroundLoader.into(new CustomTarget<Bitmap>()
			{
				private final TvBrowseActivity activity = TvBrowseActivity.this;

				// Once Glide clears the load its bitmap may be reused, so the manager switches to
				// the drawable Glide supplies instead.
				@Override
				public void onLoadCleared(Drawable drawable)
				{
					activity.backgroundManager.setDrawable(drawable);
				}

				@Override
				public void onResourceReady(Bitmap bitmap, Transition transition)
				{
					activity.backgroundManager.setBitmap(bitmap);
				}
			});
		}
		else
		{
			backgroundManager.setBitmap(null);
		}
	}

	/**
	 * The title must not be null because toString is called on it, and before setupFragment it is
	 * dropped.
	 */
	@Override
	public final void setTitle(CharSequence title)
	{
		if (browseFragment != null)
		{
			browseFragment.setTitle(title.toString());
		}
		else if (gridFragment != null)
		{
			gridFragment.setTitle(title.toString());
		}
	}

	@Override
	public final void setTitle(int titleId) {setTitle(getString(titleId));}

	/**
	 * The class is fixed to VerticalGridSupportFragment, so the grid branch is taken, with a large
	 * zoom focus highlight and three columns.
	 */
	public final void setupFragment()
	{
		try
		{
			final Class<?> fragmentClass = VerticalGridSupportFragment.class;
			final BaseSupportFragment fragment = (BaseSupportFragment) fragmentClass.getDeclaredConstructor().newInstance();

			if (fragment instanceof BrowseSupportFragment)
			{
				browseFragment = (BrowseSupportFragment) fragment;
				browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color, null));
			}
			else if (fragment instanceof VerticalGridSupportFragment)
			{
				gridFragment = (VerticalGridSupportFragment) fragment;
				gridFragment.setGridPresenter(new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, true));
				gridFragment.getGridPresenter().setNumberOfColumns(3);
			}
			else
			{
				throw new IllegalArgumentException("Class must be either BrowseFragment or VerticalGridFragment.");
			}

			// An empty adapter is set first, and subclasses swap in a filled one through
			// setContentAdapter.
			setContentAdapter(new ArrayObjectAdapter(new ListRowPresenter()));

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment, null);
			transaction.commit();
		}
		catch (ReflectiveOperationException ex)
		{
			// If construction fails, no fragment is installed and both fragment fields stay null.
			ex.printStackTrace();
		}
	}
}
