/*
 * Runs the fragment's recommended-bible check again when the organization-settings fetch ends,
 * whether it succeeded or failed, so the check uses whatever menu is present after the attempt.
 */
package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.manager.ManagerHelper;

class OrganizationSettingsCallback implements ManagerHelper.CallbackUIWithResult<Boolean>
{
   private final TvBibleFragment fragment;

   OrganizationSettingsCallback(TvBibleFragment fragment)
   {
      this.fragment = fragment;
   }

   @Override
   public void onError(int errorCode, String errorMessage)
   {
      fragment.loadBibleIfNeeded();
   }

   @Override
   public void onSuccess(Boolean result)
   {
      fragment.loadBibleIfNeeded();
   }
}
