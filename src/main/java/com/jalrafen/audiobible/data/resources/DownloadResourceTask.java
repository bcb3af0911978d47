package com.jalrafen.audiobible.data.resources;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import unnamed.DeviceFlowConfigCallback;

/**
 * Downloads a resource's content in the background. A link with a content type is first resolved
 * through the provider to the URL to fetch; the content is then streamed by
 * ResourceDownloadCallback, which reports progress and the result to the callback.
 */
public class DownloadResourceTask implements Runnable
{
	public final ResourceManager manager;
	public final ExternalResource resource;
	public final ManagerHelper.CallbackWithProgressAndResult callback;

	public DownloadResourceTask(ResourceManager manager, ExternalResource resource, ManagerHelper.CallbackWithProgressAndResult callback)
	{
		this.manager = manager;
		this.resource = resource;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		Product product = BillingManager.getInstance().findProductForResource(resource);
		ResourceDownloadCallback downloadCallback = new ResourceDownloadCallback(manager, resource, product, callback);

		String appContentId = resource.downloadLink.getContentType();
		if (appContentId.isEmpty())
		{
			downloadCallback.onSuccess(resource.downloadLink.getPath());
		}
		else
		{
			new DeviceFlowConfigCallback(manager, product, resource, appContentId, downloadCallback, (byte) 3).run();
		}
	}
}
