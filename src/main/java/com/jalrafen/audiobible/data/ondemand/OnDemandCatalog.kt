package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.dortefen.lcmbible.R
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The on-demand catalogue: categories (rows of series), ads, series and their episodes, read from
 * the catalogue host (setting "onDemandCatalogUrl", default the on_demand_catalog_url string).
 *
 * `<host>catalog.json` holds "series" (objects with seriesId, sku, title, description, image
 * URLs, audioOnly, isPaid, relatedSeriesId), "items" (in display order: {"type":"category",
 * "categoryId", "title", "description" (row style: featured/wide/narrow/live/standard),
 * "series":[ids]} or {"type":"ad","adUrl"}), "popular" and "recent" (lists of series ids).
 * `<host>series/<seriesId>.json` holds the series' "episodes".
 *
 * Loading starts when the catalogue is first used; listeners hear onCatalogLoading, then
 * onCatalogUpdated and onCatalogChanged.
 */
object OnDemandCatalog {

    abstract class OnDemandCatalogEventSync : EventSync() {
        open fun onCatalogLoading() {}
        open fun onCatalogUpdated() {}
        open fun onCatalogChanged() {}
    }

    class OnDemandCatalogEventNotifier : EventNotifier<OnDemandCatalogEventSync>()

    private val logger = LoggerFactory.getLogger(OnDemandCatalog::class.java)

    val eventNotifier = OnDemandCatalogEventNotifier()

    @Volatile
    var loading = false
        private set

    @Volatile
    var loaded = false
        private set

    /** Categories and ads in display order. */
    var items: List<Any> = emptyList()
        private set
    var categories: List<OnDemandCategory> = emptyList()
        private set
    /** Top-level series (those with no parent series). */
    var series: List<OnDemandSeries> = emptyList()
        private set
    /** Series that belong to a parent series (relatedSeriesId set). */
    var childSeries: List<OnDemandSeries> = emptyList()
        private set
    /** Every series of the catalogue by id. */
    var seriesById: Map<Int, OnDemandSeries> = emptyMap()
        private set
    /** Every series by id, parents included, for looking up the parent of a child series. */
    var oldSeries: Map<Int, OnDemandSeries> = emptyMap()
        private set
    var popularSeries: List<OnDemandSeries> = emptyList()
        private set
    var recentSeries: List<OnDemandSeries> = emptyList()
        private set

    init {
        refresh()
    }

    fun addSync(sync: OnDemandCatalogEventSync) = eventNotifier.addSync(sync)

    fun removeSync(sync: OnDemandCatalogEventSync) = eventNotifier.removeSync(sync)

    val baseUrl: String
        get() {
            val url = AppSettings.getString("onDemandCatalogUrl").ifEmpty {
                BibleApplication.getAppContext().getString(R.string.on_demand_catalog_url)
            }
            return if (url.endsWith("/")) url else "$url/"
        }

    /** Reloads the catalogue in the background; does nothing while a load runs. */
    @Synchronized
    fun refresh() {
        if (loading) return
        loading = true
        eventNotifier.notifyEvent { it.onCatalogLoading() }
        thread(name = "OnDemandCatalog") {
            try {
                parseCatalog(JSONObject(download(baseUrl + "catalog.json")))
                loaded = true
            } catch (e: Throwable) {
                logger.error("Error loading the on-demand catalog", e)
            } finally {
                loading = false
                eventNotifier.notifyEvent { it.onCatalogUpdated() }
                eventNotifier.notifyEvent { it.onCatalogChanged() }
            }
        }
    }

    /** A series is owned when its product is owned; purchase checks stay with BillingManager. */
    fun isOwned(series: OnDemandSeries): Boolean {
        val sku = series.sku
        if (sku.isNullOrEmpty()) return false
        return BillingManager.getInstance()?.isOwned(sku) == true
    }

    /** True when a child series of this series is owned. */
    fun checkChildren(series: OnDemandSeries): Boolean =
        childSeries.any { it.relatedSeriesId == series.seriesId && isOwned(it) }

    /** Makes sure the series' episodes are loaded, then hands the series to the callback on the main thread. */
    fun fetchSeries(series: OnDemandSeries, callback: (OnDemandSeries) -> Unit) {
        if (series.episodes != null) {
            EventNotifier.MainHandlerHolder.handler.post { callback(series) }
            return
        }
        thread(name = "OnDemandSeries") {
            var failed = false
            try {
                val json = JSONObject(download(baseUrl + "series/" + series.seriesId + ".json"))
                series.episodes = parseEpisodes(json.optJSONArray("episodes") ?: JSONArray())
            } catch (e: Throwable) {
                logger.error("Error loading on-demand series " + series.seriesId, e)
                series.episodes = emptyList<OnDemandEpisode>()
                failed = true
            }
            EventNotifier.MainHandlerHolder.handler.post {
                callback(series)
                if (failed) series.episodes = null
            }
        }
    }

    /** Adds the series' episodes to it (loading them when needed) and reports the series. */
    fun add(series: OnDemandSeries, callback: (OnDemandSeries) -> Unit) = fetchSeries(series, callback)

    private fun download(url: String): String {
        val client = OkHttpClient().newBuilder().build()
        val request = Request.Builder().url(url).get().addHeader("Accept", "application/json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP " + response.code + " for " + url)
            return response.body!!.string()
        }
    }

    private fun url(o: JSONObject, key: String): URL? {
        val value = o.optString(key, "")
        if (value.isEmpty()) return null
        return try { URL(value) } catch (e: Exception) { null }
    }

    private fun parseCatalog(json: JSONObject) {
        val byId = LinkedHashMap<Int, OnDemandSeries>()
        val seriesArray = json.optJSONArray("series") ?: JSONArray()
        for (i in 0 until seriesArray.length()) {
            val o = seriesArray.getJSONObject(i)
            val s = OnDemandSeries()
            s.seriesId = o.optInt("seriesId")
            s.sku = o.optString("sku", "")
            s.title = o.optString("title", "")
            s.description = o.optString("description", "")
            s.author = o.optString("author", "")
            s.isFeatured = o.optBoolean("isFeatured")
            s.isNew = o.optBoolean("isNew")
            s.audioOnly = o.optBoolean("audioOnly")
            s.isPaid = o.optBoolean("isPaid")
            if (o.has("relatedSeriesId") && !o.isNull("relatedSeriesId")) s.relatedSeriesId = o.optInt("relatedSeriesId")
            s.imageUrlString = o.optString("imageUrl", "")
            s.imageUrl = url(o, "imageUrl")
            s.thumbnailUrl = url(o, "thumbnailUrl") ?: s.imageUrl
            s.bannerUrl = url(o, "bannerUrl")
            s.featuredImageUrl = url(o, "featuredImageUrl") ?: s.imageUrl
            s.wideImageUrl = url(o, "wideImageUrl") ?: s.imageUrl
            s.narrowImageUrl = url(o, "narrowImageUrl") ?: s.imageUrl
            s.liveImageUrl = url(o, "liveImageUrl") ?: s.imageUrl
            s.defaultImageUrl = url(o, "defaultImageUrl") ?: s.imageUrl
            s.shareUrl = url(o, "shareUrl")
            s.feedUrl = url(o, "feedUrl")
            s.websiteUrl = url(o, "websiteUrl")
            s.trailerUrl = url(o, "trailerUrl")
            s.previewUrl = url(o, "previewUrl")
            byId[s.seriesId] = s
        }

        fun seriesList(array: JSONArray?): List<OnDemandSeries> {
            val list = ArrayList<OnDemandSeries>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    byId[array.optInt(i)]?.let { list.add(it) }
                }
            }
            return list
        }

        val newItems = ArrayList<Any>()
        val newCategories = ArrayList<OnDemandCategory>()
        val itemArray = json.optJSONArray("items") ?: JSONArray()
        for (i in 0 until itemArray.length()) {
            val o = itemArray.getJSONObject(i)
            if (o.optString("type") == "ad") {
                val ad = OnDemandAd()
                ad.adUrl = url(o, "adUrl")
                newItems.add(ad)
            } else {
                val category = OnDemandCategory()
                category.categoryId = o.optInt("categoryId")
                category.title = o.optString("title", "")
                category.description = o.optString("description", "")
                category.episodes = seriesList(o.optJSONArray("series"))
                newItems.add(category)
                newCategories.add(category)
            }
        }

        val all = ArrayList(byId.values)
        items = newItems
        categories = newCategories
        series = all.filter { it.relatedSeriesId == null }
        childSeries = all.filter { it.relatedSeriesId != null }
        seriesById = byId
        oldSeries = byId
        popularSeries = seriesList(json.optJSONArray("popular"))
        recentSeries = seriesList(json.optJSONArray("recent"))

        // Paid series are products, so that the account's items can name them; registering grants nothing.
        // The account's items are asked for again, as those that came before the catalogue were dropped.
        BillingManager.getInstance()?.let { billing ->
            all.filter { it.isPaid && !it.sku.isNullOrEmpty() }
                .forEach { billing.registerProduct(it.sku, it.sku, it.title, false, null, null, null, it.sku) }
            LoginManager.getInstance()?.requestServerCheck()
        }
    }

    private fun parseEpisodes(array: JSONArray): List<OnDemandEpisode> {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val episodes = ArrayList<OnDemandEpisode>()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val e = OnDemandEpisode()
            e.id = o.optInt("id")
            e.sku = o.optString("sku", "")
            e.title = o.optString("title", "")
            e.description = o.optString("description", "")
            e.episodeNumber = o.optInt("episodeNumber")
            e.audioUrl = url(o, "audioUrl")
            e.imageUrl = url(o, "imageUrl")
            e.transcriptUrl = url(o, "transcriptUrl")
            e.captions = url(o, "captions")
            e.hasCaptions = o.optBoolean("hasCaptions")
            e.isDownloadable = o.optBoolean("isDownloadable")
            e.durationSeconds = o.optInt("durationSeconds")
            e.sortOrder = o.optInt("sortOrder")
            val published = o.optString("publishDate", "")
            if (published.isNotEmpty()) {
                e.publishDate = try { dateFormat.parse(published) } catch (ex: Exception) { null }
            }
            episodes.add(e)
        }
        return episodes.sortedBy { it.sortOrder }
    }
}
