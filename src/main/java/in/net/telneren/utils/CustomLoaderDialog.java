/*
 * Shows an untitled loading dialog that can't be cancelled, with an animated logo loaded through
 * Glide, and lets the caller dismiss it or check whether it is showing.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import in.net.telneren.activity.R;

public class CustomLoaderDialog {
    Context context;
    Dialog dialog;

    public CustomLoaderDialog(Context context){
        this.context = context;
    }

    public void show(){
        // Each show() builds a new Dialog and keeps only the latest one, so dismiss() and
        // isShowing() act on that one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press cannot close it, so the caller must call dismiss().
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_customloader);
        ImageView loader = dialog.findViewById(R.id.loader);
        Glide.with(context)
                .load(R.drawable.logo_loader_gif)
                .into(new DrawableImageViewTarget(loader));

        dialog.show();
    }

    public void dismiss(){
        // Calling dismiss() before any show() does nothing.
        if(dialog == null) return;
        dialog.dismiss();
    }

    public boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }
}
