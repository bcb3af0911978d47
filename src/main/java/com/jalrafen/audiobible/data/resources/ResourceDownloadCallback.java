/*
 * Downloads one external resource after an earlier step has produced its link, and reports each
 * stage to a UI callback through the resource manager. The provider opens a content stream for the
 * link, resource, product and current login info. The stream is written in chunks to a temporary
 * file in the resource's base directory, and each chunk sends a progress update. The finished file
 * is then copied to the path resolved from the download link, and the result is reported and
 * logged to analytics. Any failure goes to the manager's error handler with a numeric code.
 */
package com.jalrafen.audiobible.data.resources;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.dortefen.lcmbible.R;

class ResourceDownloadCallback implements ManagerHelper.CallbackWithResult<String>
{
	/**
	 * 64 KiB read buffer; each non-empty read sends exactly one progress update.
	 */
	private static final int BUFFER_SIZE_BYTES = 64 * 1024;

	public final ManagerHelper.CallbackWithProgressAndResult callback;
	public final ExternalResource resource;
	public final Product product;
	public final ResourceManager manager;

	public ResourceDownloadCallback(ResourceManager resourcemanager, ExternalResource resource, Product product, ManagerHelper.CallbackWithProgressAndResult callback)
	{
		this.resource = resource;
		this.product = product;
		this.callback = callback;

		manager = resourcemanager;
	}
	
	@Override
	public void onError(int code, String errorMsg) {
		// Errors from the step that produces the link are forwarded unchanged to the UI callback.
		manager.handleCallbackError(callback, code, errorMsg);
	}

	@Override
	public void onSuccess(String link)
	{
		InputStream inputStream;
		
        try
        {
        	LoginManagerHelper loginMgr = Managers.get(LoginManager.class);
        	inputStream = manager.getProvider().getResourceContentStream(link, resource,
        			product, loginMgr.getLoginInfo());
        }
        catch (ExternalResourceProvider.ResourceProviderException e)
        {
			// Returning here keeps the finally block below from running, so it only ever closes a
			// stream that was actually opened.
			manager.handleCallbackError(callback, 700, e.getMessage());
			return;
        }
        
        try
        {

            // The target path is resolved here for naming the temp file, and resolved again for
            // the final copy.
            String fullPath = resource.downloadLink.resolveUrl();
            File tmpFile = null;
            if (fullPath != null)
            {
                  // The prefix is the decimal hash of the target path, and createTempFile adds a
                  // unique suffix, so two downloads to the same target never share a temp file.
                  tmpFile = File.createTempFile(Integer.toString(fullPath.hashCode()), ".tmp", new File(resource.basePath));

            manager.handleCallbackProgressStart(callback, resource);

            // The progress percentage is bytesRead / totalBytes * 100, e.g. 32768 bytes read of
            // 131072 gives 25.0.
            int totalBytes = resource.downloadLink.kind;
            int bytesRead = 0;

            FileOutputStream fdos = new FileOutputStream(tmpFile);
            BufferedOutputStream out = new BufferedOutputStream(fdos);
            try
            {

            byte readBuf[] = new byte[BUFFER_SIZE_BYTES];
            int read;

            // read returns -1 at end of stream; zero-length reads are skipped, so no progress
            // update is sent without new data.
            while ((read = inputStream.read(readBuf)) >= 0)
            {
                if (read == 0)
                    continue;

                bytesRead += read;

                out.write(readBuf, 0, read);

                float percentComplete = ((float) bytesRead / totalBytes) * 100f;
                manager.handleCallbackWithProgress(callback, resource, percentComplete);
            }

            // The descriptor is taken before close. flush moves the buffered bytes into the file
            // stream, and sync forces them to storage before the file is copied.
            FileDescriptor fd = fdos.getFD();

            out.flush();
            fd.sync();

            out.close();
            }
            catch (Exception e)
            {
                // A failed write closes the file and removes the partial temp file, then rethrows
                // so the outer catch reports code 900.
                fdos.close();
                tmpFile.delete();
                throw e;
            }
            }

            // tmpFile is null when the download link resolved to no path, so this also reports an
            // unresolvable target as code 2.
            if (tmpFile == null || !tmpFile.exists())
            {
                manager.handleCallbackError(callback, 2,
                        BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                return;
            }

            // The result callback and the analytics event come only after the copy succeeds; the
            // temp file is deleted either way once the copy returns.
            FileUtils.copyPath(tmpFile.getAbsolutePath(), resource.downloadLink.resolveUrl(), false);
            tmpFile.delete();

            manager.handleCallbackWithResult(callback, resource);

            AnalyticsTracker.getInstance().logEvent(0L, "media", "downloaded", resource.name);

        }
        catch (Exception e)
        {
			manager.handleCallbackError(callback, 900, e.getMessage());
        }
        finally
        {
            try
            {
                // The stream is always closed once opened, and close failures are swallowed so
                // they cannot replace the reported outcome.
                inputStream.close();
            }
            catch (Exception ignored)
            {
            }
        }
	}
}
