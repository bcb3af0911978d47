package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.jalrafen.audiobible.activity.FSAccountCreatorActivity;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.dortefen.lcmbible.R;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.widget.ColorButton;
import android.app.Activity;
import com.jalrafen.audiobible.activity.TvActivity;

/**
 * Click handler of a screen, chosen by selector. FSAccountCreatorActivity's selector 3 submits the
 * sign-up form ("CreateAccount"; the outcome goes to
 * FSAccountCreatorActivity.CreateAccountCallback).
 */
public final class ActivityClickListener implements View.OnClickListener, DialogInterface.OnClickListener
{
    public final Object owner;
    public final byte selector;

    public ActivityClickListener(FSAccountCreatorActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    // region ColorButton / PlaylistEditorActivity (developer "ucui")
    /** Selector 0: a click on the swatch goes on to the listener set on the ColorButton. */
    public ActivityClickListener(ColorButton button, int selector)
    {
        this.owner = button;
        this.selector = (byte) selector;
    }

    /** Selector 15: the tags footer opens the tag picker. */
    public ActivityClickListener(PlaylistEditorActivity activity, byte selector)
    {
        this.owner = activity;
        this.selector = selector;
    }
    // endregion

    // region PlayerMenuFragment (developer "audio")
    /** Selector 7: the side menu's header opens the account screen, or sign-in when signed out. */
    public ActivityClickListener(com.jalrafen.audiobible.fragment.PlayerMenuFragment fragment, byte selector)
    {
        this.owner = fragment;
        this.selector = selector;
    }
    // endregion PlayerMenuFragment

    // region TvActivity (developer "tv2")
    /** Selectors 12 and 14: the TV screen closes (after its error dialog). */
    public ActivityClickListener(TvActivity activity, byte selector)
    {
        this.owner = activity;
        this.selector = selector;
    }
    // endregion

    // region ToolbarAwareFragment (developer "home2")
    /** Selector 40: the toolbar's back icon goes back like the back key. */
    public ActivityClickListener(com.jalrafen.audiobible.fragment.ToolbarAwareFragment fragment)
    {
        this.owner = fragment;
        this.selector = 40;
    }
    // endregion

    @Override
    public void onClick(View view)
    {
        onClick();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        onClick();
    }

    public void onClick()
    {
        switch (selector)
        {
            // region ToolbarAwareFragment (developer "home2")
            case 40:
            {
                final Activity activity = ((com.jalrafen.audiobible.fragment.ToolbarAwareFragment) owner).getActivity();
                if (activity != null)
                {
                    activity.onBackPressed();
                }
                break;
            }
            // endregion
            // region PlayerMenuFragment (developer "audio")
            case 7:
            {
                com.jalrafen.audiobible.fragment.PlayerMenuFragment fragment = (com.jalrafen.audiobible.fragment.PlayerMenuFragment) owner;
                Class<?> screen = LoginManager.getInstance().isLoggedIn()
                        ? com.jalrafen.audiobible.activity.FSAccountDetailsActivity.class
                        : com.jalrafen.audiobible.activity.LoginActivity.class;
                fragment.startActivity(new android.content.Intent(fragment.mainActivity, screen));
                break;
            }
            // endregion PlayerMenuFragment
            // region tv
            case 12:
            case 14:
                ((Activity) owner).finish();
                break;
            // endregion tv
            // region ColorButton (developer "ucui")
            case 0:
                if (owner instanceof ColorButton)
                {
                    final ColorButton button = (ColorButton) owner;
                    if (button.onClickListener != null)
                    {
                        button.onClickListener.onClick(button);
                    }
                }
                break;
            // endregion
            // region PlaylistEditorActivity (developer "ucui")
            case 15:
                ((PlaylistEditorActivity) owner).showTagPicker();
                break;
            // endregion
            // region FSAccountCreatorActivity (developer "loginui")
            case 3:
            {
                final FSAccountCreatorActivity activity = (FSAccountCreatorActivity) owner;
                final String email = activity.binding.editEmailAddress.getText().toString().trim();
                final String password = activity.binding.editNewPassword.getText().toString();
                if (!email.contains("@"))
                {
                    activity.showErrorDialog(activity.getString(R.string.account_error), activity.getString(R.string.error_invalid_email), false);
                    break;
                }
                if (password.isEmpty())
                {
                    activity.showErrorDialog(activity.getString(R.string.account_error), activity.getString(R.string.error_field_required), false);
                    break;
                }
                final String firstName = activity.binding.editFirstName.getText().toString().trim();
                final String lastName = activity.binding.editLastname.getText().toString().trim();
                final String promoCode = activity.binding.editTextPromoCode.getText().toString().trim();
                final String orgId = activity.orgId;
                final LoginManager loginManager = Managers.get(LoginManager.class);
                final ManagerHelper.CallbackUIWithResult<String> callback = new FSAccountCreatorActivity.CreateAccountCallback(activity);
                activity.showLoadingDialog(activity.getString(R.string.please_wait));
                if (!NetworkUtils.isNetworkAvailable())
                {
                    loginManager.postError(callback, 1000, activity.getString(R.string.network_not_available));
                    break;
                }
                // "CreateAccount" answers with a message for the user (e.g. to verify the email).
                ManagerHelper.runWorker(() -> {
                    NetworkHelper.ServiceResponse response = loginManager.sendRequest("CreateAccount", "Email", email, "Password", password,
                            "FirstName", firstName, "LastName", lastName, "OrganizationID", orgId, "PromoCode", promoCode);
                    if (response.hasError())
                        loginManager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                    else
                        loginManager.handleCallbackWithResult(callback, response.response.optString("message", activity.getString(R.string.account_created_message)));
                }, false);
                break;
            }
            // endregion FSAccountCreatorActivity
        }
    }
}
