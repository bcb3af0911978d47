/*
 * Builds and immediately shows a cancelable dialog with a message, an indeterminate progress bar
 * and the title hidden. The dialog is already showing when it is returned, so the caller only
 * needs to dismiss it.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.jalrafen.audiobible.databinding.LoadingDialogBinding

internal object DynamicMenuDialogs {

    fun createLoadingDialog(
        activity: FragmentActivity,
        inflater: LayoutInflater,
        messageText: String
    ): AlertDialog {
        val binding = LoadingDialogBinding.inflate(inflater)
        binding.titleView.visibility = View.GONE
        binding.messageView.text = messageText
        binding.progressBar.isIndeterminate = true
        val dialog = AlertDialog.Builder(activity)
            .setCancelable(true)
            .setView(binding.root)
            .create()
        dialog.show()
        return dialog
    }
}
