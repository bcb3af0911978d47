package com.jalrafen.audiobible.app;

import java.io.File;

import org.dortefen.lcmbible.R;

/**
 * DownloadService's download thread: takes requests from the queue by priority and downloads
 * each (audio link, then timing marks) until the queue is empty, a stop is requested or the
 * shutdown request arrives. Failures are reported and the queue goes on.
 */
public final class ResultClickListener implements Runnable
{
    public final DownloadService service;

    public ResultClickListener(DownloadService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        final DownloadService s = service;
        try
        {
            while (!s.stopRequested)
            {
                final DownloadService.PriorityRequest request = s.queue.poll();
                if (request == null || request == DownloadService.SHUTDOWN_REQUEST)
                    break;

                final String path = request.audioFile.getPath();
                s.currentRequest = request;
                s.progress = 0;
                s.showDownloadNotification(s.getString(R.string.downloading) + " " + request.bibleName);
                s.notifyRequestEvent(request, "downloadStarted");
                try
                {
                    // The parent folder of a new chapter file may not exist yet.
                    final File parent = new File(path).getParentFile();
                    if (parent != null)
                        parent.mkdirs();
                    s.resolveAndDownload(request);
                    s.notifyRequestEvent(request, "downloadFinished");
                }
                catch (DownloadService.DownloadException e)
                {
                    s.logger.error("Download of {} failed", path, e);
                    new File(path).delete();
                    // A stop request disconnects the active connection: that is no failure.
                    if (!s.stopRequested)
                    {
                        DownloadService.notifyQueueEvent(DownloadService.DOWNLOAD_FAILED, path);
                        s.showErrorNotification(s.getString(R.string.download_error), e.getMessage());
                    }
                }
                finally
                {
                    s.queuedPaths.remove(path.toLowerCase(java.util.Locale.US));
                    s.currentRequest = null;
                }
            }
        }
        finally
        {
            synchronized (s)
            {
                s.threadRunning = false;
            }
            s.cancelDownloadNotification();
            if (s.queue.isEmpty())
                DownloadService.notifyQueueEvent(DownloadService.DOWNLOAD_QUEUE_EMPTIED, null);
        }
    }
}
