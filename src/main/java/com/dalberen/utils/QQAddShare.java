/*
 * Posts a share through TencentOpenAPI.addShare using the access token, app id and open id held by
 * the Login activity, then reports the outcome on that activity. Nothing is sent unless
 * satisfyConditions passes. Otherwise a progress dialog with id 0 is shown, and either callback
 * dismisses it: success shows the returned data, failure shows the error code and message.
 */
package com.dalberen.utils;

import android.os.Bundle;

import com.dalberen.Login;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.util.Date;

public class QQAddShare
{

    /**
     * Supplies both the credentials and the UI methods, so it must be non-null before addShare
     * runs.
     */
    private Login mActivity = null;

    public QQAddShare(Login activity)
    {
        mActivity = activity;
    }

    public void addShare()
    {
        // This check comes before showDialog, so an early return leaves no dialog to dismiss.
        if (!mActivity.satisfyConditions())
        {
            TDebug.msg("请先获取access token和open id", mActivity);
            return;
        }

        mActivity.showDialog(0);
        Bundle bundle = new Bundle();
        bundle.putString("title", "QQ登陆SDK：Add_Share测试");
        // Appending "#" and the current time in milliseconds gives the url a different value on
        // every call.
        bundle.putString("url", "http://www.qq.com#" + System.currentTimeMillis());
        bundle.putString("comment", "QQ登陆SDK：测试comment" + (new Date()));
        bundle.putString("summary", "QQ登陆SDK：测试summary");
        bundle.putString("images",
                "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif");
        bundle.putString("type", "5");
        bundle.putString("playurl",
                "http://player.youku.com/player.php/Type/Folder/Fid/15442464/Ob/1/Pt/0/sid/XMzA0NDM2NTUy/v.swf");

        TencentOpenAPI.addShare(mActivity.mAccessToken, mActivity.mAppid, mActivity.mOpenId, bundle,
                new Callback()
                {
                    @Override
                    public void onSuccess(final Object obj)
                    {

                        // Posts the dialog and message work to the UI thread, whichever thread
                        // delivers the callback.
                        mActivity.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                mActivity.dismissDialog(0);
                                mActivity.showMessage("同步发表动态到QQ空间返回数据", "share_id: "
                                        + obj.toString());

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
                                // Dismissing the same id 0 here as on success keeps the dialog
                                // from staying open after an error.
                                mActivity.dismissDialog(0);
                                TDebug.msg(ret + ": " + msg, mActivity);
                            }
                        });
                    }
                });
    }

}
