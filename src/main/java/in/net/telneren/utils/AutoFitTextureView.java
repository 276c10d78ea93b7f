/*
 * A TextureView that, once given an aspect ratio, measures itself to the largest size with that
 * ratio that fits the space its parent offers. With no ratio set, it takes the full offered size.
 */
package in.net.telneren.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * When either value is zero, no ratio is applied, so setAspectRatio(0, 0) returns the view to
     * that state.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    @Override
    protected void onMeasure(int widthMeasureSrc, int heightMeasureSrc){
        super.onMeasure(widthMeasureSrc, heightMeasureSrc);

        int width = MeasureSpec.getSize(widthMeasureSrc);
        int height = MeasureSpec.getSize(heightMeasureSrc);
        if(0 == mRatioWidth || 0 == mRatioHeight){
            setMeasuredDimension(width, height);
        }else{
            // Example: for a 4:3 ratio with 1080 by 1920 offered, 1920*4/3 = 2560 exceeds 1080, so
            // the size becomes 1080 by 810. Integer division truncates, so a result can be a pixel
            // short of the exact ratio.
            if(width < (height * mRatioWidth) / mRatioHeight){
                setMeasuredDimension(width, (width * mRatioHeight) / mRatioWidth);
            }
            else {
                setMeasuredDimension((height * mRatioWidth) / mRatioHeight, height);
            }
        }
    }

    public AutoFitTextureView(Context context){
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height){
        // Zero is allowed and turns the ratio off. Only negative values throw.
        if(width < 0 || height < 0){
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        mRatioWidth = width;
        mRatioHeight = height;
        // requestLayout makes the view measure again with the new ratio.
        requestLayout();
    }
}
