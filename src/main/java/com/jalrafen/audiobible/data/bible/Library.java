/*
 * Manages the installed bibles under libraryPath and which one is current. loadBibles scans each
 * subdirectory that holds info.def and bible.def and drops any bible isBibleEnabled rejects. It
 * may then install zips bundled with the app, and it notifies listeners. Installing with
 * notification, removeBible and onLogout all end in reinitialize, which clears the list, reloads
 * it and restores or replaces the current bible. setCurrentBible stores the chosen id in
 * UserSettings for postInitialize to read on the next start, and syncs billing, the tracker and
 * the daily verse widget. The bibles field doubles as the loaded flag, so lookups return null
 * until loadBibles has run.
 */
package com.jalrafen.audiobible.data.bible;

import android.content.Context;
import android.content.Intent;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.DailyVerseWidgetProvider;
import com.jalrafen.billing.Product;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ErrorReporter;

public class Library extends ManagerHelper<Library.LibraryEventSync, Library.LibraryEventNotifier> implements IManager
{
	/**
	 * Callbacks are empty by default, so a subclass overrides only the events it needs.
	 */
	public abstract static class LibraryEventSync extends EventSync
	{
		public void onBibleListChanged() {}
		public void onBibleSelected() {}
		public void onShutdown() {}
	}

    public static class LibraryEventNotifier extends EventNotifier<LibraryEventSync> {}

	/**
	 * Returns the instance registered with Managers; get() is a shorter alias.
	 */
	public static Library getInstance()
	{
		return Managers.get(Library.class);
	}

	public static Library get()
	{
		return getInstance();
	}

	public final Logger logger2 = LoggerFactory.getLogger(Library.class);

	/**
	 * Raw map that loadBibles fills from BuildConfig.CONFIG each time it gets past its loaded
	 * check.
	 */
	public final HashMap config = new HashMap<>();

	/**
	 * Directory with one subdirectory per installed bible, plus the kept copy of each installed
	 * zip.
	 */
	public final String libraryPath;
	/**
	 * Null until loadBibles runs, and null again after reinitialize or shutdown; isInitialized and
	 * findBible depend on it.
	 */
	public ArrayList<Bible> bibles;

	public Bible currentBible;
	
	public Library(String cacheDir)
	{
		this.libraryPath = cacheDir;
	}

    @Override
    public final LibraryEventNotifier createNotifier() {
        return new LibraryEventNotifier();
    }

	/**
	 * Added to TrackerManager.eventNotifier near the end of loadBibles and removed in shutdown.
	 */
	public final TrackerManager.TrackerManagerEventSync trackerSync = new TrackerManager.TrackerManagerEventSync()
	{
		@Override
		public final void onChanged()
		{
			// Keep the tracker on the Library's current bible.
			if (Library.this.isInitialized())
				TrackerManager.ensureTracker(currentBible);
		}
	};

	@Override
	public final void postInitialize() {
		// The bible chosen on an earlier start (setCurrentBible keeps its id) is current again.
		final String id = UserSettings.getString("currentBible");
		// A bible that is already selected is not replaced, and setCurrentBible only logs an
		// unknown saved id.
		if (currentBible == null && id != null)
			setCurrentBible(id);
	}

	@Override
	public final void doUpdate() {
		// Selects this bible first, then removes its leftover rsv-ce.v3.audio directory; the id
		// match in the loop ignores case and stops at the first hit.
		setCurrentBible("rsv_ce_study_ot_nt");

		for (Bible bible : bibles)
		{
			if (!bible.id.equalsIgnoreCase("rsv_ce_study_ot_nt"))
				continue;

			File audio = new File(FileUtils.resolvePath(bible.basePath, "rsv-ce.v3.audio"));
			if (audio.exists() && FileUtils.deleteRecursively(audio))
			{
				logger2.info("Removed obsolete rsv-ce.v3.audio audio during app update.");
			}

			break;
		}
	}

	@Override
	public final boolean isInitialized()
	{
		return bibles != null;
	}

	public final boolean hasRelatedMaterial(String audioFile)
	{
		// Owners of the bible's product, and .list files, always have access.
		if (BillingManager.getInstance().isOwned(currentBible.productId) || (audioFile != null && audioFile.endsWith(".list")))
			return true;

		if (audioFile == null)
			return false;

		String fileName;

		// A URL string is reduced to the last segment of its path; text without a protocol fails
		// URL parsing and falls back to File.getName, so 'media/notes.mp3' also yields
		// 'notes.mp3'.
		try
		{
			fileName = new File(new URL(audioFile).getPath()).getName();
		}
		catch (MalformedURLException e)
		{
			fileName = new File(audioFile).getName();
		}

		// Otherwise only related material of the free books is accessible.
		for (int bibleIndex : (ArrayList<Integer>) currentBible.freeBooks)
		{
			// freeBooks holds book indexes, each looked up at chapter 0, verse 0; a material
			// matches when its file name equals fileName ignoring case, whatever its directory.
			Book book = currentBible.getBook(new BiblePosition(bibleIndex, 0, 0));
			if (book != null && book.relatedMaterial != null)
			{
				for (Object entry : Collections.unmodifiableList(book.relatedMaterial))
				{
					RelatedMaterial material = (RelatedMaterial) entry;
					if (new File(material.file).getName().equalsIgnoreCase(fileName))
						return true;
				}
			}
		}

		return false;
	}

	public final void installBundledBibles()
	{
		boolean updatesInstalled = false;

		try
		{
			final String bibleDir = "/android_asset/bibles";

			// Install any *.zip bible files that came with the app.
			for (final String zipPath : FileUtils.listNames(bibleDir))
			{
				if (!zipPath.endsWith(".zip"))
					continue;

				final String fullPath = FileUtils.resolvePath(bibleDir, zipPath);
				final String installedKey = "previous_install:" + zipPath;
				// Records, by the zip's file name, that this bundled zip was handled on an earlier
				// run.
				final boolean wasInstalled = UserSettings.getBoolean(installedKey);
				final boolean[] wasFailure = new boolean[1];

				// If this is not the first time app has run and this bible was previously installed, don't install it again.
				if (bibles.size() != 0 && wasInstalled)
					continue;

				// notifyChange is false so the library reloads once after the loop rather than
				// once per zip; bibles must already be loaded for the version check in installZip.
				InstallResult result = installZip(fullPath, false, wasFailure);

				if (result == InstallResult.INSTALLED)
					updatesInstalled = true;

				// Also set for NOT_NEEDED, so an up-to-date bundled zip is not checked again; a
				// failed install leaves the flag unset so the zip is retried on the next run.
				if (!wasFailure[0])
					UserSettings.setBoolean(installedKey, true);
			}
		}
		catch (final Exception e)
		{
			logger2.error("Failed to read {}.", "/android_asset/bibles", e);
		}

		if (updatesInstalled)
			reinitialize();
	}

	public final List<Bible> getBibles()
	{
		// Read-only view, or null while the library is not loaded.
		return bibles != null ? Collections.unmodifiableList(bibles) : null;
	}

	public final Bible getCurrentBible()
	{
		return currentBible;
	}

	public final Bible getBible(String id)
	{
		return findBible(id);
	}

	public final boolean bibleInstalled(String id)
	{
		return findBible(id) != null;
	}

	/**
	 * Installs a downloaded "<dir>.<id>.<version>.zip" and reloads the library.
	 */
	public final InstallResult installBible(String zipPath)
	{
		return installZip(zipPath, true, null);
	}

	/**
	 * Deletes the bible's directory and the kept copy of its zip, then reloads the library. If it
	 * was the current bible, reinitialize selects the first remaining one.
	 */
	public final void removeBible(Bible bible)
	{
		logger2.info("Removing bible '" + bible.name + " (" + bible.id + ")'.");

		FileUtils.deletePath(bible.basePath);

		final String[] names = FileUtils.listNames(libraryPath);
		if (names != null)
		{
			for (final String name : names)
			{
				// Matches kept zips by id and version: for id 'abc' at version 7, 'text.abc.7.zip'
				// is deleted whatever its leading directory part.
				if (name.endsWith("." + bible.id + "." + bible.version + ".zip"))
					FileUtils.deletePath(FileUtils.resolvePath(libraryPath, name));
			}
		}

		reinitialize();
	}

	/**
	 * Called by BillingManager once a user logged in: the current bible's product is synced to
	 * the account.
	 */
	public final void onLogin()
	{
		if (currentBible != null)
			syncBillingProduct();
	}

	/**
	 * Called by BillingManager once the user logged out: owned-only bibles (isBibleEnabled) are
	 * re-evaluated by reloading the library.
	 */
	public final void onLogout()
	{
		if (isInitialized())
			reinitialize();
	}

	public final Bible findBible(String id)
	{
		// The id match is case-sensitive; null comes back before the library is loaded or when no
		// bible has the id.
		if (bibles == null)
			return null;

		for (final Bible bible : bibles)
		{
			if (bible.id.equals(id))
				return bible;
		}

		return null;
	}

	public static boolean isBibleEnabled(final String bibleId)
	{
		// Only this one id is gated, on ownership of the sku resolved from 'rsvce.study'; every
		// other id is enabled.
		if (bibleId.equalsIgnoreCase("1e739f19a1c94e5ea7bc444ec9ab010a"))
		{
			final String sku = BillingManager.getInstance().resolveSku("rsvce.study");
			return BillingManager.getInstance().isOwned(sku);
		}

		return true;
	}

	/// <summary>
	/// Loads the bible definitions found in the library path.
	/// </summary>
	public final void loadBibles(final boolean install)
	{
		// Does nothing once loaded; reinitialize clears bibles first to force a fresh scan.
		if (isInitialized())
			return;

		logger2.info("Initializing Library.");

		final String path = libraryPath;
		logger2.info("Library path set to '{}'.", path);

		try
		{
			config.putAll(BuildConfig.CONFIG);

			final String[] libraryDirs = FileUtils.listNames(path);
			bibles = new ArrayList<>();

			if (libraryDirs != null)
			{
				for (final String libraryDir : libraryDirs)
				{
					// A name ending in _tmp is a staging directory from installZip and is deleted
					// rather than loaded.
					if (libraryDir.endsWith("_tmp"))
					{
						FileUtils.deletePath(FileUtils.resolvePath(path, libraryDir));
						continue;
					}

					final String infoName = FileUtils.resolvePath(libraryDir, "info.def");
					final String infoPath = FileUtils.resolvePath(path, infoName);
					final String bibleDef = FileUtils.resolvePath(libraryDir, "bible.def");
					final String bibleDef2 = FileUtils.resolvePath(path, bibleDef);
					// Only directories containing both info.def and bible.def are loaded; anything
					// else is skipped without a log entry.
					if (!FileUtils.exists(infoPath) || !FileUtils.exists(bibleDef2))
					{
						continue;
					}

					try
					{
						logger2.info("Loading definition: '{}'.", infoName);

						// Errors are logged per definition, so one broken bible does not stop the
						// others from loading.
						final Bible bible = new Bible(infoPath, bibleDef2);
						// A rejected bible stays on disk, so a later reinitialize can add it back
						// once it is enabled.
						if (isBibleEnabled(bible.id))
							bibles.add(bible);

						logger2.info("Loaded definition: '{}'.\n{}", infoName, bible);
					}
					catch (final IOException e)
					{
						logger2.error("Failed to read definition: '{}'.", infoName, e);
					}
					catch (final MissingPropertyException e)
					{
						logger2.error("Incomplete definition: '{}'.", infoName, e);
					}
					catch (final Exception e)
					{
						logger2.error("Failed to parse definition: '{}'.", infoName, e);
					}
				}
			}

			// Runs after the scan, since installBundledBibles checks bibles.size() and installZip
			// compares versions through findBible.
			if (install)
				installBundledBibles();

			((LibraryEventNotifier) getNotifier()).notifyEvent(new ErrorReporter((byte) 26));

			// Listen to TrackerManager so its tracker follows the current bible.
			TrackerManager.eventNotifier.addSync(trackerSync);
		}
		catch (final Exception e)
		{
			logger2.error("Failed to get dir list.", e);
		}
	}

	/// <summary>
	/// Replaces an existing bible data directory with a new one.
	/// </summary>
	/// <param name="update"> Bible zip file to install. </param>
	/// <param name="notifyChange"> Indicates whether to re-initialize the library after installing. </param>
	/// <param name="outFailure"> If not null, its first element is set to true when the install failed. </param>
	public final InstallResult installZip(String update, boolean notifyChange, boolean[] outFailure)
	{
		final String fileName = new File(update).getName();
		final String[] parts = fileName.replace(".zip", "").split("\\.");

		boolean installed = false;
		InstallResult result = null;
		// The name must split into exactly three dot-separated parts: 'text.abc.7.zip' gives
		// destDir 'text', id 'abc' and version 7; any other shape returns NOT_NEEDED and leaves
		// the file alone. A non-numeric version throws NumberFormatException out of this method.
		if (parts.length == 3)
		{
			final String destDir = parts[0];
			final String id = parts[1];
			final int version = Integer.parseInt(parts[2]);

			final Bible existing = findBible(id);
			// Only a new bible or a higher version is installed; an equal or lower version returns
			// NOT_NEEDED without deleting the zip.
			if (existing == null || existing.version < version)
			{
				final String finalDir = FileUtils.resolvePath(libraryPath, destDir);
				final String tempDir = FileUtils.resolvePath(libraryPath, destDir + "_tmp");
				boolean finalDirTouched = false;

				try
				{
					if (existing == null)
						logger2.info("Adding new bible " + update + ".");
					else
						logger2.info("Applying update for " + existing.name + " (" + existing.version + " -> " + version + ").");

					// Unpacking into the _tmp directory first keeps the installed copy intact if
					// extraction fails.
					FileUtils.unzip(update, tempDir);

					// Set before the old directory is deleted, so the catch knows finalDir may be
					// missing or half copied.
					finalDirTouched = true;
					FileUtils.deletePath(finalDir);
					FileUtils.copyPath(tempDir, finalDir, true);

					final String bibleZipPath = FileUtils.resolvePath(libraryPath, fileName);

					try
					{
						// removeBible later deletes this kept copy; failing to make it is only
						// logged and does not fail the install.
						FileUtils.copyPath(update, bibleZipPath, false);
					}
					catch (final Exception e)
					{
						logger2.error("Failed to copy bible zip to " + libraryPath, e);
					}

					installed = true;
				}
				catch (final IOException e)
				{
					logger2.error("Failed to unzip " + update + ".", e);

					// If the final dir was already replaced, remove what is left of it.
					if (finalDirTouched)
						FileUtils.deletePath(finalDir);

					// Check for out of space error.
					Throwable cause = e;
					// Walks the cause chain: if the message of the exception or of any nested
					// cause contains ENOSPC or 'No space left', the result is FAILED_NO_SPACE;
					// reaching the end of the chain gives FAILED.
					while (true)
					{
						if (cause == null)
						{
							result = InstallResult.FAILED;
							break;
						}

						final String message = cause.getMessage();
						if (message != null && (message.contains("ENOSPC") || message.contains("No space left")))
						{
							result = InstallResult.FAILED_NO_SPACE;
							break;
						}

						cause = cause.getCause();
					}

					if (outFailure != null)
						outFailure[0] = true;
				}
				finally
				{
					// Both the staging directory and the source zip are deleted on success and on
					// failure.
					FileUtils.deletePath(tempDir);
					FileUtils.deletePath(update);
				}
			}
		}

		if (installed && notifyChange)
			reinitialize();

		if (installed)
			return InstallResult.INSTALLED;

		// result stays null when no install was attempted, which reports NOT_NEEDED; exceptions
		// other than IOException leave this method after the finally block.
		return result != null ? result : InstallResult.NOT_NEEDED;
	}

	/**
	 * Returns true when the id is already current or gets selected, and false only when findBible
	 * finds no such id; a failure after the lookup is logged and still returns true.
	 */
	public final boolean setCurrentBible(String id)
	{
		if (currentBible == null || !currentBible.id.equals(id))
		{
			Bible bible = findBible(id);
			if (bible == null)
			{
				logger2.error("Failed to set bible: Invalid bible identifier '" + id + "'.");
				return false;
			}

			try
			{
				AnalyticsTracker.getInstance().logEvent(0L, "bible", "selected bible", bible.name);

				// Force a reload of the bible contents if different
				// bibles are being selected.
				bible.loadDetails();

				// The previous bible's loaded testaments are released, so they are read again if
				// it is selected later.
				if (currentBible != null)
					currentBible.testaments = null;

				currentBible = bible;

				logger2.info("Current bible set to '" + bible.name + " (" + id + ")'.");

				// postInitialize reads this back on the next start.
				UserSettings.setString("currentBible", id);

				syncBillingProduct();

				TrackerManager.ensureTracker(bible);

				try
				{
					DailyVerseProvider.loadDailyVerse(BibleApplication.getContext());
				}
				catch (final Exception e)
				{
					logger2.error("Failed to cache daily verse for widget.", e);
				}

				// Force an update for the Daily Verse Widget.
				final Context context = BibleApplication.getContext();
				final Intent intent = new Intent(context, DailyVerseWidgetProvider.class);
				intent.setAction("com.jalrafen.audiobible.widget.ACTION_UPDATE_WIDGET");
				context.sendBroadcast(intent);

				((LibraryEventNotifier) getNotifier()).notifyEvent(new ErrorReporter((byte) 27));
			}
			catch (final Exception e)
			{
				logger2.error("Failed to set bible.", e);
			}
		}

		return true;
	}

	public final void reinitialize()
	{
		logger2.info("1 or more bibles installed, updated or removed. Re-initializing.");

		bibles = null;
		// The old selection is captured before loadBibles replaces the list with new Bible
		// objects.
		Bible oldBible = currentBible;
		loadBibles(false);

		if (oldBible != null)
		{
			Bible newBible = findBible(oldBible.id);
			// Cleared so setCurrentBible does not return early on the same id and selects the
			// reloaded Bible object instead; if the old bible is gone the first bible is chosen,
			// an empty list selects none, and nothing is selected when no bible was current
			// before.
			currentBible = null;
			if (newBible != null)
			{
				setCurrentBible(newBible.id);
			}
			else
			{
				if (bibles.size() > 0)
					setCurrentBible(bibles.get(0).id);
			}
		}
	}

	@Override
	public final void shutdown()
	{
		// Remove event listener.
		TrackerManager.eventNotifier.removeSync(trackerSync);
		
		// With bibles null, isInitialized is false again and loadBibles may run anew.
		bibles = null;
	}

	public final void syncBillingProduct()
	{
		// Skipped unless a user is logged in; currentBible must be non-null.
		if (LoginManager.getInstance() != null && LoginManager.getInstance().isLoggedIn())
		{
			// The sku joins the lowercased bibleType, or the translation when bibleType is null,
			// with the platform name: bibleType 'Study' gives 'Bible_study_' followed by that
			// name.
			final String sku = "Bible_" + (currentBible.bibleType != null ? currentBible.bibleType.toLowerCase() : currentBible.translation.toLowerCase()) + "_" + BibleApplication.getPlatformName();
			Product product = new Product();
			product.sku = currentBible.name;
			product.title = currentBible.description;
			product.description = sku;
			product.orderId = currentBible.translation + "_" + currentBible.id;
			LoginManager.getInstance().requestProductPurchase(product, sku, null);
		}
	}

	/**
	 * isFailure is true only for FAILED and FAILED_NO_SPACE.
	 */
	public static enum InstallResult
	{
		INSTALLED,
		NOT_NEEDED,
		FAILED,
		FAILED_NO_SPACE;
		public boolean isFailure() { return this == FAILED || this == FAILED_NO_SPACE; }
	};
}
