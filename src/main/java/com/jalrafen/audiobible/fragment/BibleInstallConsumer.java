package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;

import com.jalrafen.audiobible.data.bible.Library;

import org.dortefen.lcmbible.R;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Result of the install started by BibleDownloadCallback, delivered on the main thread: the
 * blocking dialog closes; an installed bible becomes current and the saved position reloads, a
 * failed install is reported.
 */
class BibleInstallConsumer implements Consumer<Library.InstallResult>
{
   public final BibleDownloadCallback callback;
   public final String bibleId;
   public final AlertDialog dialog;

   BibleInstallConsumer(BibleDownloadCallback callback, String bibleId, AlertDialog dialog)
   {
      this.callback = callback;
      this.bibleId = bibleId;
      this.dialog = dialog;
   }

   @Override
   public void accept(Library.InstallResult result)
   {
      TvBibleFragment fragment = callback.fragment;
      dialog.dismiss();
      fragment.isBibleDownloading = false;

      if (result.isFailure())
      {
         // A destroyed fragment has no context left to show the error in.
         if (fragment.getContext() == null)
            return;
         new AlertDialog.Builder(fragment.requireContext())
               .setTitle(fragment.getString(R.string.error_downloading_bible))
               .setMessage(result == Library.InstallResult.FAILED_NO_SPACE ? fragment.getString(R.string.not_enough_storage_space_to_download) : null)
               .setIcon(R.drawable.ic_dialog_alert)
               .setPositiveButton(fragment.getString(R.string.ok), null)
               .show();
         return;
      }

      Library.getInstance().setCurrentBible(bibleId);
      fragment.loadCurrentPosition();
   }
}
