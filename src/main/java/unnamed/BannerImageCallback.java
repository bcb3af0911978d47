package unnamed;

import android.view.View;

import com.jalrafen.audiobible.widget.BannerView;
import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Load outcome of a BannerView image (developer "home2"); selector 0 the portrait image, 1 the
 * landscape one. Either way the banner's progress bar is hidden once the load has ended.
 */
public final class BannerImageCallback implements FSImageView.OnImageSetListener
{
    public final BannerView banner;
    public final byte selector;

    public BannerImageCallback(BannerView banner, byte selector)
    {
        this.banner = banner;
        this.selector = selector;
    }

    @Override
    public void onImageSet(boolean success)
    {
        switch (selector)
        {
            case 0:
            case 1:
                banner.progressBar.setVisibility(View.GONE);
                break;
        }
    }
}
