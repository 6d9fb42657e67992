/*
 * Fetches the user's info through TencentOpenAPI.userInfo with the Login activity's access token,
 * app id and open id, and shows the result on that activity. It returns early unless
 * satisfyConditions passes. Otherwise dialog 0 is shown and either callback dismisses it.
 */
package com.dalberen.utils;

import com.dalberen.Login;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

public class QQGetUserInfo
{

    private Login mActivity = null;

    public QQGetUserInfo(Login activity)
    {
        mActivity = activity;
    }

    public void getUserInfo()
    {
        // Checked before showDialog, so a failed check never leaves a dialog open.
        if (!mActivity.satisfyConditions())
        {
            TDebug.msg("请先获取access token和open id", mActivity);
            return;
        }

        mActivity.showDialog(0);
        TencentOpenAPI.userInfo(mActivity.mAccessToken, mActivity.mAppid, mActivity.mOpenId, new Callback()
        {

            @Override
            public void onSuccess(final Object obj)
            {
                // The dialog and message are handled on the UI thread, whatever thread delivers
                // the callback.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity.dismissDialog(0);
                        mActivity.showMessage("用户信息", obj.toString());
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
                        mActivity.dismissDialog(0);
                        // Shows the numeric code followed by the message, joined by ": ".
                        TDebug.msg(ret + ": " + msg, mActivity);
                    }
                });
            }

        });
    }

}
