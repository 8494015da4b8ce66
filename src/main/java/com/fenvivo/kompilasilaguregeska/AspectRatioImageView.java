package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView that will size itself to preserve aspect ratio and fit a container.
 *
 * Scales proportionally up or down to match bounds of container (indicated by
 * parentViewId). Original aspect ratio preserved.
 *
 */
public class AspectRatioImageView extends ImageView 
{
    /**
     * Fractions of the parent's size. If both are 1.0 the parent is never searched, even when
     * parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentViewId;
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a flag set: bit 1 enables width-based sizing and bit 2 height-based. With
        // both set, the image fits inside the available box.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no parent id was given, which disables the parent search.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // The TypedArray is recycled here, so nothing may be read from it after this line.
        a.recycle();
    }//public AspectRatioImageView

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //  Calculate additional space due to padding
        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();

        //  Adjust our available space by the amount of padding
        double availableWidth = widthSize - extraWidth;
        double availableHeight = heightSize - extraHeight;

        //  Search for a parent with the indicated id and scale our width or height based on corresponding dimension
        //	If we were given an aspect ratio less than 100%, then we should only fill that percentage of our parent
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View parent = (View)getParent();
            while (parent != null)
            {
                //  Are we the one we're looking for?
                if (parent.getId() == parentViewId)
                {
                    //  Yes, we found what we're looking for
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    // A fixed positive layout size wins over the measured one. Example: parent
                    // width 400, widthRatio 0.5, padding 20 gives 400 * 0.5 - 20 = 180.
                    if (layoutParams != null)
                    {
                        //	Width
                        double newAvailableWidth = (layoutParams.width > 0) ?
                            (double)(layoutParams.width) * widthRatio - (double)(extraWidth) :
                            (double)(parent.getMeasuredWidth()) * widthRatio - (double)(extraWidth);

                        //	Height
                        double newAvailableHeight = (layoutParams.height > 0) ?
                            (double)(layoutParams.height) * heightRatio - (double)(extraHeight) :
                            (double)(parent.getMeasuredHeight()) * heightRatio - (double)(extraHeight);

                        //	Are our new sizes smaller than what we got passed in?
                        if (newAvailableHeight > 0.0 && availableHeight > newAvailableHeight) availableHeight = newAvailableHeight;
                        // This can only shrink the space. A larger or non-positive result leaves
                        // the spec size in place.
                        if (newAvailableWidth > 0.0 && availableWidth > newAvailableWidth) availableWidth = newAvailableWidth;
                    }//if
                    // Stops at the first match, so ancestors further up are never checked.
                    break;
                }//if
                // The window's root has no View above it, which ends the search.
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }//while
        }//if

        //	How to size our image is based on the aspect ratio of the image
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (useWidthRatio && useHeightRatio)
            {
                //  Get the image in hand
                double imageWidth = (double)(drawable.getIntrinsicWidth());
                double imageHeight = (double)(drawable.getIntrinsicHeight());
                // Drawables without an intrinsic size report -1. In that case measuring falls back
                // to the default behaviour.
                if (imageWidth > 0.0 && imageHeight > 0.0)
                {
                    //  Calculate the ratio of available area to image size based on width and height
                    double wRatio = Math.abs(availableWidth / imageWidth);
                    // The smaller ratio keeps the image inside both bounds. Example: 300x300
                    // available and a 600x400 image give ratios 0.5 and 0.75; 0.5 yields 300x200.
                    double hRatio = Math.abs(availableHeight / imageHeight);

                    //  Resize the image by the appropriate ratio to conform to available space (preserving original aspect ratio)
                    double ratio = Math.min(wRatio, hRatio);
                    // Adding 0.5 rounds to the nearest pixel before the int cast. Padding is added
                    // back because an EXACTLY spec includes padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(ratio * imageWidth + 0.5) + extraWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(ratio * imageHeight + 0.5) + extraHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                double imageWidth = (double)(drawable.getIntrinsicWidth());
                double imageHeight = (double)(drawable.getIntrinsicHeight());
                // Width stays as given and height follows the image. Example: a 200x100 image with
                // 300 available width gets height 150 plus padding.
                if (imageWidth > 0.0)
                {
                    //  Resize the image by the appropriate ratio based on width only
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(imageHeight * availableWidth / imageWidth + 0.5) + extraHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                //  Get the image in hand
                double imageWidth = (double)(drawable.getIntrinsicWidth());
                double imageHeight = (double)(drawable.getIntrinsicHeight());
                // Height stays as given and width follows the image. Example: a 200x100 image with
                // 50 available height gets width 100 plus padding.
                if (imageHeight > 0.0)
                {
                    //  Resize the image by the appropriate ratio based on height only
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(imageWidth * availableHeight / imageHeight + 0.5) + extraWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }//if
    }//protected void onMeasure
}//public class AspectRatioImageView
