/*
 * Dialog click listener that opens one entry of a website choice. The clicked index selects the
 * URL and the title, and the four flags fixed at construction go unchanged to the handler's
 * performWebAction for every choice.
 */
package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.fragment.DynamicMenuActionHandler;

/**
 * Choice of DynamicMenuActionHandler's website chooser (developer "home2"): opens the chosen
 * "url;title" entry with the options of the menu action.
 */
public final class WebSelectionClickListener implements DialogInterface.OnClickListener
{
    public final DynamicMenuActionHandler handler;
    public final String[] urls;
    public final String[] titles;
    public final boolean forceExternal;
    public final boolean restorePurchasesOnClose;
    public final boolean hideNavBar;
    public final boolean openInPopup;

    public WebSelectionClickListener(DynamicMenuActionHandler handler, String[] urls, String[] titles, boolean forceExternal,
                                     boolean restorePurchasesOnClose, boolean hideNavBar, boolean openInPopup)
    {
        this.handler = handler;
        this.urls = urls;
        this.titles = titles;
        this.forceExternal = forceExternal;
        this.restorePurchasesOnClose = restorePurchasesOnClose;
        this.hideNavBar = hideNavBar;
        this.openInPopup = openInPopup;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // urls and titles are parallel arrays indexed by which, so entry i of each must belong to
        // the same dialog item. An index past either array's end throws
        // ArrayIndexOutOfBoundsException.
        handler.performWebAction(urls[which], titles[which], forceExternal, restorePurchasesOnClose, hideNavBar, openInPopup);
    }
}
