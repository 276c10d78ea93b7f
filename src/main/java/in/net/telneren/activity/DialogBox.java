/*
 * Builds and shows a custom dialog with a title, a message, an optional note, an optional GIF and
 * up to two buttons. The Builder collects values, and build() inflates the layout and hides each
 * part whose value was never set. Each button runs its listener and then dismisses the dialog. The
 * dialog is shown inside build(); the returned DialogBox holds no reference to it.
 */
package in.net.telneren.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.net.telneren.R;
import pl.droidsonroids.gif.GifImageView;

public class DialogBox {

    public static class Builder {

        private Activity activity;
        private String title, message,positiveBtnText,negativeBtnText,pBtnColor,nBtnColor,note;
        private DialogListener pListener,nListener;
        /**
         * This defaults to false, so unless isCancellable(true) is called, the back key cannot
         * cancel the dialog.
         */
        private boolean cancel;
        /**
         * A value of 0 means no GIF, and build hides the GIF view.
         */
        int gifImageResource;


        public Builder(Activity activity) {
            this.activity=activity;
        }

        public Builder setTitle(String title){
            this.title=title;
            return this;
        }

        public Builder setMessage(String message){
            this.message=message;
            return this;
        }
         public Builder setNote(String note){
            this.note=note;
            return this;
        }

        public Builder setPositiveBtnText(String positiveBtnText){
            this.positiveBtnText=positiveBtnText;
            return this;
        }

        /**
         * build passes this value to Color.parseColor, so it must be a form that method accepts,
         * such as "#FF5722"; otherwise build throws IllegalArgumentException.
         */
        public Builder setPositiveBtnBackground(String color){
            this.pBtnColor=color;
            return this;
        }

        public Builder setNegativeBtnText(String negativeBtnText){
            this.negativeBtnText=negativeBtnText;
            return this;
        }

        public Builder setNegativeBtnBackground(String color){
            this.nBtnColor=color;
            return this;
        }

        public Builder OnPositiveClicked(DialogListener clickListener){
            this.pListener=clickListener;
            return this;
        }

        public Builder OnNegativeClicked(DialogListener clickListener){
            this.nListener=clickListener;
            return this;
        }

        public Builder isCancellable(boolean cancel){
            this.cancel=cancel;
            return this;
        }
        /**
         * Unlike the other setters, this one is package-private, so only classes in this package
         * can add a GIF.
         */
        Builder setGifResource(int gifImageResource){
            this.gifImageResource=gifImageResource;
            return this;
        }
        public DialogBox build(){

            final Dialog dialog=new Dialog(activity);
            // The no-title feature must be requested before setContentView. The transparent window
            // background lets only the layout's own shapes show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(cancel);
            dialog.setContentView(R.layout.activity_dialog_box);

            TextView titleTV=dialog.findViewById(R.id.title);
            TextView messageTV=dialog.findViewById(R.id.message);
            Button negativeBtn=dialog.findViewById(R.id.negativeBtn);
            Button positiveBtn=dialog.findViewById(R.id.positiveBtn);
            GifImageView gifImageView=dialog.findViewById(R.id.gifImageView);
            TextView noteTv=dialog.findViewById(R.id.note);
            LinearLayout noteLay=dialog.findViewById(R.id.note_lay);
                // 0 is never a valid resource id, so here it marks that no GIF was set.
                if(gifImageResource==0){
                    gifImageView.setVisibility(View.GONE);
                }
            else{
                gifImageView.setImageResource(gifImageResource);
                }

            titleTV.setText(title);
            messageTV.setText(message);

            // A null note hides the whole note row. An empty string still shows the row, with no
            // text.
            if(note!=null){
                noteLay.setVisibility(View.VISIBLE);
                noteTv.setText(note);
            }
            else{
                noteLay.setVisibility(View.GONE);
            }

            // A button appears only if its text was set. A listener set without button text is
            // never called.
            if(positiveBtnText !=null){
                positiveBtn.setText(positiveBtnText);

                if(pBtnColor!=null){
                    // The cast requires the button's background in the layout to be a
                    // GradientDrawable; recoloring it keeps the drawable's shape.
                    GradientDrawable drawable=(GradientDrawable)positiveBtn.getBackground();
                    drawable.setColor(Color.parseColor(pBtnColor));
                }

                // The listener runs while the dialog is still open. The dialog is dismissed
                // whether or not a listener was given.
                positiveBtn.setOnClickListener(view -> {
                        if(pListener!=null) {
                            pListener.OnClick();
                        }
                        dialog.dismiss();
                });

            }
            else{
                positiveBtn.setVisibility(View.GONE);
            }


            if(negativeBtnText!=null){
                negativeBtn.setText(negativeBtnText);

                negativeBtn.setOnClickListener(view -> {
                    if(nListener!=null) {
                        nListener.OnClick();
                    }
                    dialog.dismiss();
                });

                if(nBtnColor!=null){
                    GradientDrawable drawable=(GradientDrawable)negativeBtn.getBackground();
                    drawable.setColor(Color.parseColor(nBtnColor));
                }
            }
            else{
                negativeBtn.setVisibility(View.GONE);
            }

            // After build returns, the dialog is already on screen. The caller cannot dismiss it
            // through the returned object.
            dialog.show();
            return new DialogBox();
        }
    }

}
