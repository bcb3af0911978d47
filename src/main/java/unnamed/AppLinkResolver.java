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
        }
        return Unit.INSTANCE;
    }

    private static boolean matches(String text, String query)
    {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
