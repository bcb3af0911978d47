/*
 * Reports the download and install of the organization's recommended bible in a loading dialog
 * that TvBibleFragment opens and cannot be cancelled. Start and progress calls update the dialog
 * text and bar. On success the bar turns indeterminate and BibleInstallTask runs on the io
 * scheduler, with its result delivered on the main thread to BibleInstallConsumer. Download
 * failures and install exceptions both end in onError, which closes the dialog, clears the
 * fragment's download flag and shows an alert.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;

import com.jalrafen.audiobible.databinding.LoadingDialogBinding;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.internal.observers.ConsumerSingleObserver;
import io.reactivex.rxjava3.internal.operators.single.SingleFromCallable;
import io.reactivex.rxjava3.internal.operators.single.SingleObserveOn;
import io.reactivex.rxjava3.internal.operators.single.SingleSubscribeOn;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.dortefen.lcmbible.R;

import unnamed.BibleInstallTask;

class BibleDownloadCallback implements ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>
{
   public final TvBibleFragment fragment;
   public final LoadingDialogBinding binding;
   public final String bibleId;
   public final AlertDialog dialog;

   BibleDownloadCallback(TvBibleFragment fragment, LoadingDialogBinding binding, String bibleId, AlertDialog dialog)
   {
      this.binding = binding;
      this.bibleId = bibleId;
      this.dialog = dialog;
      this.fragment = fragment;
   }

   @Override
   public void onError(int errorCode, String errorMessage)
   {
      dialog.dismiss();
      // Clearing the flag lets a later loadBibleIfNeeded call start the download again instead of
      // returning early.
      fragment.isBibleDownloading = false;

      new AlertDialog.Builder(fragment.requireContext())
            .setTitle(fragment.getString(R.string.error_downloading_bible))
            .setMessage(errorMessage)
            .setIcon(R.drawable.ic_dialog_alert)
            .setPositiveButton(fragment.getString(R.string.ok), null)
            .show();
   }

   @Override
   public void onStart(Object item)
   {
      binding.messageView.setText(fragment.getString(R.string.downloading_bible_message_format, ((BibleAppContentItem) item).getName()));
   }

   @Override
   public void onProgress(Object item, float percent)
   {
      // The dialog bar was given a maximum of 100, and the cast drops the fraction, so 42.9
      // percent shows as 42.
      binding.progressBar.setProgress((int)percent);
   }

   @Override
   public void onSuccess(BibleAppContentItem item)
   {
      binding.messageView.setText(fragment.getString(R.string.installing_new_bible_format, item.getName()));

      binding.progressBar.setProgress(100);
      // The install reports no percent, so the bar stops showing progress once the download has
      // reached 100.
      binding.progressBar.setIndeterminate(true);

      CompositeDisposable disposables = fragment.disposables;
      BibleInstallTask installTask = new BibleInstallTask(item, (byte)2);
      // subscribeOn moves the callable onto the io pool, and the observeOn wrapper below brings
      // the result back to the main thread, where the dialog and views can be touched.
      SingleSubscribeOn subscribeOn = new SingleSubscribeOn<>(new SingleFromCallable<>(installTask), Schedulers.io());
      Scheduler mainScheduler = AndroidSchedulers.mainThread();
      Single single = new SingleObserveOn<>(subscribeOn, mainScheduler);
      BibleInstallConsumer consumer = new BibleInstallConsumer(this, bibleId, dialog);
      // An install that throws ends like a failed download.
      io.reactivex.rxjava3.functions.Consumer<Throwable> onInstallError = throwable -> onError(0, throwable.getMessage());
      ConsumerSingleObserver observer = new ConsumerSingleObserver<>(consumer, onInstallError);
      single.subscribe(observer);
      // Kept in the fragment's disposables so that onDestroy stops an install result from reaching
      // a destroyed fragment.
      disposables.add(observer);
   }
}
