package unnamed;

import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.fragment.SearchResultsCallback;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Background block run with thread(block = ...). One constructor per owner, one case per selector.
 */
public final class AppLinkResolver implements Function0<Unit>
{
    public final Object owner;
    public final Object argument;
    public final byte selector;

    // --- store area: OnDemandSearchFragment (selector 28): searches the on-demand catalogue ---
    public AppLinkResolver(String query, SearchResultsCallback callback, byte selector)
    {
        this.owner = callback;
        this.argument = query;
        this.selector = selector;
    }

    // region MainActivity (developer "home2"): selector 29 resolves a short app link
    public AppLinkResolver(android.net.Uri shortLink, com.jalrafen.audiobible.activity.MainActivity activity)
    {
        this.owner = activity;
        this.argument = shortLink;
        this.selector = 29;
    }
    // endregion

    @Override
    public Unit invoke()
    {
        switch (selector)
        {
            // --- store area: series whose title, description or author holds the query ---
            case 28: {
                String query = ((String) argument).toLowerCase(Locale.getDefault());
                ArrayList<OnDemandSeries> results = new ArrayList<>();
                for (OnDemandSeries series : OnDemandCatalog.INSTANCE.getSeries()) {
                    if (matches(series.getTitle(), query) || matches(series.description, query)
                            || matches(series.getAuthor(), query)) {
                        results.add(series);
                    }
                }
                ((SearchResultsCallback) owner).onResults((String) argument, results);
                break;
            }
            // region MainActivity (developer "home2"): the short link's redirect target is the app link
            case 29: {
                final com.jalrafen.audiobible.activity.MainActivity activity = (com.jalrafen.audiobible.activity.MainActivity) owner;
                try {
                    // The short-link host answers over the web: an fs short link is asked for over http.
                    android.net.Uri shortLink = (android.net.Uri) argument;
                    if ("fs".equals(shortLink.getScheme()))
                        shortLink = shortLink.buildUpon().scheme("http").build();
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(shortLink.toString()).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    final String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location != null) {
                        final android.net.Uri appLink = android.net.Uri.parse(location);
                        activity.runOnUiThread(() -> activity.handleAppLink(appLink));
                    }
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger(AppLinkResolver.class).error("Unable to resolve app link " + argument, e);
                }
                break;
            }
            // endregion
        }
        return Unit.INSTANCE;
    }

    private static boolean matches(String text, String query)
    {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
