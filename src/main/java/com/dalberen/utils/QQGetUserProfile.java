/*
 * Requests the user's profile through TencentOpenAPI.userProfile with the credentials held by the
 * Login activity, then displays the returned object or the error on that activity. Progress dialog
 * 0 is shown only after satisfyConditions passes, and both callbacks close it.
 */
package com.dalberen.utils;

import com.dalberen.Login;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

public class QQGetUserProfile
{
    private Login mActivity = null;

    public QQGetUserProfile(Login activity)
    {
        mActivity = activity;
    }

    public void getUserProfile()
    {
        // Guarding first means no request is made and no dialog is shown without the required
        // credentials.
        if (!mActivity.satisfyConditions())
        {
            TDebug.msg("请先获取access token和open id", mActivity);
            return;
        }

        mActivity.showDialog(0);
        TencentOpenAPI.userProfile(mActivity.mAccessToken, mActivity.mAppid, mActivity.mOpenId, new Callback()
        {
            @Override
            public void onSuccess(final Object obj)
            {
                // runOnUiThread moves the UI work to the UI thread regardless of which thread the
                // callback uses.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity.dismissDialog(0);
                        mActivity.showMessage("用户真实信息", obj.toString());
                    }
                });
            }

            @Override
            public void onFail(final int ret, final String msg)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Closing dialog 0 on failure too keeps the progress dialog from staying
                        // up.
                        mActivity.dismissDialog(0);
                        TDebug.msg(ret + ": " + msg, mActivity);
                    }
                });
            }

        });
    }

}
