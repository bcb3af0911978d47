/*
 * Base for fragments that list related study material and hand a chosen file to a
 * StudyOptionsContainerFragment parent. showStudyOptions first checks the audio unlock with
 * BillingManager, unless the arguments set "byPassPurchaseCheck" or the filename ends in ".list".
 * When locked, it shows the purchase prompt and stops.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;

public abstract class RelatedMaterialFragment extends Fragment {
    /** Runs the action on the UI thread while the fragment is still attached. */
    public static void runOnUIThread(Runnable action, Fragment fragment) {
        android.app.Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Checked again inside the posted runnable, because the fragment can be detached
                // between posting and running.
                if (fragment.isAdded()) {
                    action.run();
                }
            });
        }
    }

    public void showStudyOptions(String filename, String title) {
        Bundle arguments = getArguments();
        if (arguments == null || arguments.getBoolean("byPassPurchaseCheck", false) != true) {
            if (!filename.endsWith(".list")) {
                BillingManager billingManager = Managers.get(BillingManager.class);
                if (!billingManager.isAudioUnlocked(null)) {
                    billingManager.showPurchasePromptIfNeeded(getActivity(), null, null, false);
                    return;
                }
            }
        }

        Fragment parentFragment = getParentFragment();
        // With any other parent, or none, nothing is opened.
        if (parentFragment instanceof StudyOptionsContainerFragment) {
            StudyOptionsContainerFragment studyOptionsContainerFragment = (StudyOptionsContainerFragment) parentFragment;
            studyOptionsContainerFragment.openRelatedMaterial(filename, title);
        }
    }
}
