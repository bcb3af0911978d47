/*
 * Keeps a product catalog, loaded from a local cache file and refreshed from a remote service, and
 * feeds its products into billing. initialize reads the catalog id and registers for application
 * events. postInitialize then decodes the cached JSON, indexes billing products and notifies
 * listeners before starting an update check. checkForUpdates runs on an IO coroutine: it fetches a
 * build number, compares it with the stored one, downloads the full catalog when the remote build
 * is newer, writes it to the cache, records the build and resyncs billing. All state lives in the
 * companion object, so every AppCatalog instance shares it; shutdown cancels a running update and
 * clears the initialized flag.
 */
package com.jalrafen.audiobible.data.appcatalog

import android.content.Context
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.billing.Product
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.slf4j.LoggerFactory

class AppCatalog : IManager, CoroutineScope {

    /**
     * Each read of this property builds a new context with a fresh Job, so launched coroutines
     * share no parent and the only handle for cancelling an update is updateJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    override fun isInitialized(): Boolean {
        return initialized
    }

    // The catalog id comes from the "app_catalog_id" setting; without one no catalog is fetched.
    fun initialize() {
        // Repeated calls do nothing, and because the flag is in the companion object it covers
        // every instance.
        if (!initialized) {
            catalogId = AppSettings.getString("app_catalog_id")
            BibleApplication.addSync(applicationEventSync)
            initialized = true
        }
    }

    override fun postInitialize() {
        if (initialized) {
            logger.info("AppCatalog post-initialize.")

            val id = catalogId
            if (!id.isNullOrEmpty()) {
                try {
                    // The cache holds text that checkForUpdates wrote through the same serializer,
                    // so the strict default Json can decode it.
                    val cached = readCachedCatalog()
                    if (cached != null) {
                        catalog = Json.decodeFromString(Catalog.serializer(), cached)

                        syncBillingProducts()

                        eventNotifier.notifyEvent(AppCatalogEventSync::onCatalogUpdated)
                    }
                }
                catch (e: Exception) {
                    logger.error("Error loading app catalog", e)
                }
            }

            // This runs even when no cache was found; checkForUpdates itself returns at once
            // without a catalog id.
            checkForUpdates()
        }
    }

    override fun shutdown() {
        if (initialized) {
            logger.info("AppCatalog shutting down.")

            BibleApplication.h(applicationEventSync)

            val job = updateJob
            // Only a running job is cancelled; a finished job is left in place and counts as
            // absent at the next check.
            if (job != null && job.isActive) {
                job.cancel()
                updateJob = null
            }

            initialized = false
        }
    }

    fun checkForUpdates() {
        val id = catalogId
        if (!id.isNullOrEmpty()) {
            // At most one update runs at a time, and a completed job does not block a new one.
            if (updateJob == null || !updateJob!!.isActive) {
                val job = launch {
                    val client = OkHttpClient().newBuilder().build()

                    // Any failure, including a non-2xx status or a missing body, is logged and
                    // becomes null, so no catalog download follows.
                    val buildInfo = try {
                        val request = Request.Builder()
                            .url("$baseUrl/build/$catalogId")
                            .get()
                            .addHeader("Accept", "application/json")
                            .build()
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) throw Exception(response.message)
                            response.body!!.use { body ->
                                Json { ignoreUnknownKeys = true }.decodeFromString(BuildInfo.serializer(), body.string())
                            }
                        }
                    }
                    catch (e: Throwable) {
                        logger.error("Error checking for app catalog update", e)
                        null
                    }

                    // With a remote build of 12, a stored 11 triggers the download and a stored 12
                    // does not; the default of 0 lets any positive build download on first run.
                    if (buildInfo != null && buildInfo.build > UserSettings.getInt("appCatalogBuildNumber", 0)) {
                        val newCatalog = try {
                            val request = Request.Builder()
                                .url("$baseUrl/$catalogId")
                                .get()
                                .addHeader("Accept", "application/json")
                                .build()
                            client.newCall(request).execute().use { response ->
                                if (!response.isSuccessful) throw Exception(response.message)
                                response.body!!.use { body ->
                                    val text = body.string()
                                    Json { ignoreUnknownKeys = true }.decodeFromString(Catalog.serializer(), text)
                                }
                            }
                        }
                        catch (e: Throwable) {
                            logger.error("Error updating app catalog", e)
                            null
                        }

                        if (newCatalog != null) {
                            // Re-encoding with the default Json keeps only fields the Catalog
                            // serializer knows, which is what the strict decode in postInitialize
                            // expects.
                            val catalogJson = Json.encodeToString(Catalog.serializer(), newCatalog)

                            // A failed write is only logged; the in-memory catalog and the stored
                            // build number below are still updated.
                            try {
                                BibleApplication.c().openFileOutput("appcatalog.json", Context.MODE_PRIVATE).use {
                                    it.write(catalogJson.toByteArray())
                                }
                                logger.info("AppCatalog saved")
                            }
                            catch (e: Exception) {
                                logger.error("Error writing app catalog", e)
                            }

                            catalog = newCatalog
                            UserSettings.setInt("appCatalogBuildNumber", newCatalog.build)

                            syncBillingProducts()

                            eventNotifier.notifyEvent(AppCatalogEventSync::onCatalogCleared)
                        }
                    }
                }

                // Recorded so that shutdown can cancel the job and later checks can see it is
                // still running.
                updateJob = job
            }
        }
    }

    override fun doUpdate() {
    }

    fun addSync(sync: AppCatalogEventSync) = eventNotifier.addSync(sync)

    fun removeSync(sync: AppCatalogEventSync) = eventNotifier.removeSync(sync)

    /**
     * Listeners override only the callbacks they need; the defaults do nothing.
     */
    abstract class AppCatalogEventSync : EventSync() {
        open fun onCatalogUpdated() {}
        open fun onCatalogCleared() {}
    }

    class AppCatalogEventNotifier : EventNotifier<AppCatalogEventSync>()

    companion object {
        private val logger = LoggerFactory.getLogger(AppCatalog::class.java)

        @JvmField val instance = AppCatalog()
        val eventNotifier =  AppCatalogEventNotifier()

        // The catalog host comes from the "appCatalogUrl" setting (default: the app_catalog_url
        // string resource), followed by the service's API path.
        private val baseUrl: String
            get() = AppSettings.getString("appCatalogUrl").ifEmpty { BibleApplication.c().getString(R.string.app_catalog_url) } + "api/v1"
        /**
         * Set by initialize; while null or empty, no catalog is loaded or fetched.
         */
        var catalogId : String? = null
        private var initialized = false

        /**
         * Stays null until a cache load or a download succeeds, and is writable only inside this
         * class.
         */
        var catalog: Catalog? = null
            private set

        private var updateJob: Job? = null


        /**
         * When the application asks for a catalog refresh, an update check starts on the shared
         * instance, but only if a catalog id is set.
         */
        val applicationEventSync = object : BibleApplication.BibleApplicationEventSync() {
            override fun refreshCatalog() {
                val catalogId = catalogId
                if (!catalogId.isNullOrEmpty())
                    instance.checkForUpdates()
            }
        }

        /**
         * Returns null when no catalog is loaded. For example, types ["book"] with freeTrial false
         * keep only "book" items that have showOnBuyPage true and a purchaseSku, sorted by
         * ascending priority; free items also pass when freeTrial is true.
         */
        fun getCatalogItemsForBuyPage(productTypes: ArrayList<String>, freeTrial: Boolean): List<CatalogItem>? {
            val products = catalog?.products ?: return null
            // "*" selects every product as it is, without filtering or sorting
            val includeAll = productTypes.contains("*")
            if (includeAll) {
                return products
            }
            val filteredProducts = products.filter {
                productTypes.contains(it.type)
            }
            // When no product type matches, the result is an empty list rather than null.
            if (filteredProducts.isEmpty()) {
                return emptyList()
            }

            val finalList = filteredProducts.filter {
                (freeTrial && it.isFreeItem) || (it.showOnBuyPage == true && it.purchaseSku != null)
            }
            return finalList.sortedBy { it.priority }
        }

        /**
         * Returns null when the file is missing or cannot be read; lines are rejoined with "\n",
         * which is enough for the JSON it holds.
         */
        fun readCachedCatalog(): String? {
            try {
                val appCatalogFile = File(BibleApplication.c().filesDir, "appcatalog.json")
                if (!appCatalogFile.exists()) {
                    return null
                }
                return BibleApplication.c().openFileInput("appcatalog.json").bufferedReader().use {
                    it.lineSequence().joinToString("\n")
                }
            }
            catch (e: Exception) {
                logger.error("Error reading app catalog", e)
            }
            return null
        }

        /**
         * Indexes one billing Product per catalog product that has a SKU whose platform equals
         * BibleApplication.f(); products without one are skipped. The platform SKU goes into
         * developerPayload, the catalog name becomes the billing sku, and products of type "free"
         * are marked as already purchased.
         */
        fun syncBillingProducts() {
            val catalog = catalog ?: return
            val platform = BibleApplication.f()

            for (product in catalog.products) {
                @Suppress("ReplaceGetOrSet")
                val productSku = product.skus?.firstOrNull { sku -> sku.platform == platform } ?: continue

                val billingProduct = Product()
                billingProduct.developerPayload = productSku.sku
                billingProduct.sku = product.name
                billingProduct.title = product.description
                billingProduct.purchased = product.productType == "free"
                billingProduct.freeTrial = product.showOnBuyPage == true
                BillingManager.getInstance().indexProduct(billingProduct)
            }

            // Called once after all products are indexed, so prices are refreshed for the full
            // set.
            BillingManager.getInstance().refreshPrices(false)
        }
    }
}
