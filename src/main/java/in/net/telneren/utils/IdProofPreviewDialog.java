/*
 * Shows a non-cancellable preview dialog of the front and back images of an ID proof, hosted by a
 * fragment's activity. The Builder takes either bitmap through its setters; build inflates the
 * layout, reveals the card for each bitmap that was supplied, wires the close icon to dismiss,
 * shows the dialog and returns an object that holds no reference to it.
 */
package in.net.telneren.utils;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import in.net.telneren.activity.R;

public class IdProofPreviewDialog {
    public static class Builder {
        private Fragment fragment;
        private Bitmap frontViewIdImg;
        private Bitmap backViewIdImg;
        private ImageView frontViewIdImage;
        private ImageView backViewIdImage;
        private ImageView close;
        private RelativeLayout frontViewIdCardLay;
        private RelativeLayout backViewIdCardLay;

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setFrontViewIdImg(Bitmap bitmap) {
             this.frontViewIdImg=bitmap;
            return this;
        }

        public Builder setBackViewIdImg(Bitmap bitmap) {
            this.backViewIdImg=bitmap;
            return this;
        }

        public IdProofPreviewDialog build() {

            // The fragment must be attached when build is called, since its activity is the
            // dialog's context.
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With cancelling turned off, the back key does nothing and the close icon is left as
            // the way to dismiss the dialog.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.fragment_id_proof_preview);

            frontViewIdImage=dialog.findViewById(R.id.front_view_id_image);
            backViewIdImage=dialog.findViewById(R.id.back_view_id_image);
            frontViewIdCardLay=dialog.findViewById(R.id.front_view_id_card);
            backViewIdCardLay=dialog.findViewById(R.id.back_view_id_card);
            close=dialog.findViewById(R.id.close_preview);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // A side whose bitmap is null is left untouched, so its card keeps the visibility the
            // layout gives it.
            if(frontViewIdImg!=null){
                frontViewIdCardLay.setVisibility(View.VISIBLE);
                frontViewIdImage.setImageBitmap(frontViewIdImg);
            }

            if(backViewIdImg!=null){
                backViewIdCardLay.setVisibility(View.VISIBLE);
                backViewIdImage.setImageBitmap(backViewIdImg);
            }
            dialog.show();
            return new IdProofPreviewDialog();
        }
    }
}
