/*
 * Downloads a notification's image off the UI thread and hands the same notification object, with
 * the decoded bitmap attached, back to the host through ImageDownloadListener. An optional loader
 * dialog is shown before the download starts and dismissed before the listener is called, both on
 * the UI thread.
 */
package in.net.telneren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import in.net.telneren.domain.AppNotificationDomain;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadNotificationImages extends AsyncTask<AppNotificationDomain,Void,AppNotificationDomain> {
    Context context;
    CustomLoaderDialog loaderDialog;
    boolean showLoading;

    ImageDownloadListener imageDownloadListener;
    public DownloadNotificationImages(Context context,CustomLoaderDialog loaderDialog,boolean showLoading){
        this.context=context;
        this.loaderDialog=loaderDialog;
        this.showLoading=showLoading;
        // The context must implement ImageDownloadListener, or this cast throws ClassCastException
        // when the task is constructed.
        imageDownloadListener = (ImageDownloadListener)context;
    }


    @Override
    protected AppNotificationDomain doInBackground(AppNotificationDomain... params) {
        Bitmap notificationImage = null;
        try {
            InputStream in = new URL(params[0].getImageSrc()).openStream();
            notificationImage = BitmapFactory.decodeStream(in, null, null);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the first argument is used; if opening or reading fails the bitmap stays null and
        // is still set.
        params[0].setNotificationImage(notificationImage);
        return params[0];
    }

    @Override
    protected void onPreExecute() {
        if(showLoading)
            loaderDialog.show();
    }

    @Override
    protected void onPostExecute(AppNotificationDomain apn) {
        if(showLoading)
            loaderDialog.dismiss();
        imageDownloadListener.onDownload(apn);
    }
}
