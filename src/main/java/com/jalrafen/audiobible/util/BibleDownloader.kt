/*
 * Downloads and installs a Bible behind a modal progress dialog. LoginManager fetches the content
 * item and reports start, progress, success or error through one callback object. On success,
 * BibleInstallTask runs on an IO thread and its result comes back on the main thread. The dialog
 * is closed and any error alert is shown only while the context's activity is still alive. The
 * caller's callback receives the Bible id only after an install that did not fail.
 */
package com.jalrafen.audiobible.util

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.databinding.LoadingDialogBinding
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.dortefen.lcmbible.R
import unnamed.BibleInstallTask

object BibleDownloader {

    fun downloadBible(bibleId : String, bibleName: String, context : Context, callback : (bibleId: String) -> Unit) {

        val binding = LoadingDialogBinding.inflate(LayoutInflater.from(context))
        binding.titleView.visibility = View.GONE
        binding.messageView.text = context.getString(R.string.preparing_to_download_bible_msg)
        binding.progressBar.also {
            // Determinate 0–100 scale, matching the percentage values that onProgress writes.
            it.isIndeterminate = false
            it.max = 100
        }
        // Not cancelable, so only the code below can close the dialog.
        val dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(binding.rootLayout)
            .create()
        dialog.show()

        Managers.get(LoginManager::class.java).requestAppContent(bibleId, object : ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem> {
            override fun onSuccess(data: BibleAppContentItem) {
                data.let { item ->
                    binding.messageView.text = context.getString(R.string.installing_new_bible_format, item.name)
                    binding.progressBar.also {
                        // The bar is filled and then switched to indeterminate, because the
                        // install reports no progress of its own.
                        it.progress = 100
                        it.isIndeterminate = true
                    }
                    // The install runs off the main thread. Its result is delivered on the main
                    // thread, where the dialog and views are touched.
                    // An install that throws is shown as a failed one.
                    Single.fromCallable(BibleInstallTask(item, 0.toByte()))
                        .onErrorReturnItem(Library.InstallResult.FAILED)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Library.InstallResult> {
                        override fun accept(result: Library.InstallResult) {
                            // When the activity is finishing or destroyed, the dialog is left
                            // alone and no alert is built on its context.
                            if (isActivityAlive(context)) dialog.dismiss()
                            if (result.isFailure) {
                                if (isActivityAlive(context)) AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.error_downloading_bible))
                                    .setMessage(if (result == Library.InstallResult.FAILED_NO_SPACE)
                                        context.getString(R.string.not_enough_storage_space_to_download)
                                    else null)
                                    .setIcon(R.drawable.ic_dialog_alert)
                                    .setPositiveButton(context.getString(R.string.ok), null)
                                    .create()
                                    .show()
                            } else {
                                // Runs on the main thread, after the dialog has been dismissed.
                                callback(bibleId)
                            }
                        }
                    })
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                // When the activity is gone, neither the dismissal nor the alert happens.
                if (isActivityAlive(context)) {
                    dialog.dismiss()
                    AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.error_downloading_bible))
                        .setMessage(message)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(context.getString(R.string.ok), null)
                        .create()
                        .show()
                }
            }

            override fun onProgress(data: Any?, progress: Float) {
                // Fractions are truncated, e.g. 42.9 becomes 42.
                binding.progressBar.progress = progress.toInt()
            }

            override fun onStart(data: Any?) {
                binding.messageView.text = context.getString(R.string.downloading_bible_message_format, bibleName)
            }

        })
    }

    /**
     * A context that is not an Activity, such as the application context, always counts as alive.
     */
    fun isActivityAlive(context: Context) : Boolean =
        (context as? Activity)?.let { activity -> !activity.isFinishing && !activity.isDestroyed } ?: true

}
