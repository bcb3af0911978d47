/*
 * Takes the download service from its binder and stores it on the fragment. If the audio
 * connection has not already marked the fragment bound, it sets the shared flag and loads the
 * saved position.
 */
package com.jalrafen.audiobible.fragment;

import android.content.ComponentName;
import android.os.IBinder;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;

class DownloadServiceConnection extends ServiceConnection
{
   public final TvBibleFragment fragment;

   DownloadServiceConnection(TvBibleFragment fragment)
   {
      this.fragment = fragment;
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder service)
   {
      DownloadService downloadService = ((DownloadService.DownloadServiceBinder)service).service;

      fragment.downloadService = downloadService;

      // TvBibleFragment.onConnected checks the same flag, so only the first of the two connections
      // loads the position.
      if (!fragment.isServiceBound)
      {
         fragment.isServiceBound = true;

         fragment.loadCurrentPosition();
      }
   }
}
