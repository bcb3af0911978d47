package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.login.UserSession;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.json.JSONObject;

/**
 * Built with a review manager and an activity: once the review request completes, the in-app
 * review is shown and "hasAskedForReview" is stored so that it is not asked again.
 * Built with LoginManager: selector 13 loads the user's profile ("GetUserProfile"), stores its
 * names and email and hands the profile JSON to callback; selector 14 does the same with no
 * callback (refresh after start).
 */
public final class ReviewRequestListener implements OnCompleteListener<ReviewInfo>, ManagerHelper.Worker, Runnable
{
    public final ReviewManager reviewManager;
    public final Activity activity;
    public final LoginManager manager;
    public final ManagerHelper.CallbackWithResult callback;
    public final byte selector;

    public ReviewRequestListener(ReviewManager reviewManager, Activity activity)
    {
        this.reviewManager = reviewManager;
        this.activity = activity;
        this.manager = null;
        this.callback = null;
        this.selector = -1;
    }

    public ReviewRequestListener(LoginManager manager, ManagerHelper.CallbackWithResult callback, byte selector)
    {
        this.reviewManager = null;
        this.activity = null;
        this.manager = manager;
        this.callback = callback;
        this.selector = selector;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task)
    {
        if (reviewManager == null || activity == null || !task.isSuccessful())
            return;

        activity.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putBoolean("hasAskedForReview", true).apply();
        reviewManager.launchReviewFlow(activity, task.getResult());
    }

    @Override
    public void run()
    {
        switch (selector)
        {
            case 13:
            case 14:
            {
                NetworkHelper.ServiceResponse response = manager.sendRequest("GetUserProfile");
                if (response.hasError())
                {
                    manager.handleCallbackError(callback, response.errorCode, response.errorMessage);
                    return;
                }
                JSONObject profile = response.response;
                UserSession user = manager.getUserInfo();
                user.email = profile.optString("email", user.email);
                user.firstName = profile.optString("given_name", user.firstName);
                user.lastName = profile.optString("family_name", user.lastName);
                user.userName = profile.optString("user_name", user.userName);
                user.save();
                manager.handleCallbackWithResult(callback, profile);
                break;
            }

            default:
                break;
        }
    }
}
