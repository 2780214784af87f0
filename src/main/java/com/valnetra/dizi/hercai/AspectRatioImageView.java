package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. An ancestor's size, scaled by the
 * ratios, can also cap the available space.
 */
public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The flags are bits. Value 1 turns on the width ratio and 2 the height ratio.
        // With 3, both are on and the drawable is fitted inside both bounds.
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 1) == 1);
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 2) == 2);
        // NO_ID means no ancestor constraint.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_ratioRelativeTo, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
        
        // The TypedArray must be recycled once all values are read.
        a.recycle();
	}
	
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        int totalHorizontalPaddingPx = (getPaddingLeft() + getPaddingRight());
        int totalVerticalPaddingPx = (getPaddingTop() + getPaddingBottom());
        double width = MeasureSpec.getSize(widthMeasureSpec) - totalHorizontalPaddingPx;
        double height = MeasureSpec.getSize(heightMeasureSpec) - totalVerticalPaddingPx;
        
        // Ratios of exactly 1.0 on both axes skip the ancestor search, even when an id is set.
        if ((relativeToId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0f)))
        {
        	// Go up the parent stack and look for a view with the specified id.
        	// That "relative to" view's width and height, scaled by the ratios,
        	// restrict the width and height of this view.

        	View vp = (getParent() instanceof View) ? (View) getParent() : null;
        	while (vp != null)
        	{
        		if (vp.getId() == relativeToId)
        		{
        			final ViewGroup.LayoutParams lpParent = vp.getLayoutParams();
        			if (lpParent != null)
        			{
    			    	// A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are
    			    	// negative, so the measured size is used instead, and it can still be 0.
    			    	// Example: width 400, widthRatio 0.5 and padding 20 give w = 180.
    			    	double pw = ((lpParent.width > 0) ? lpParent.width : vp.getMeasuredWidth());
    			    	double ph = ((lpParent.height > 0) ? lpParent.height : vp.getMeasuredHeight());
    			    	double w = (pw * widthRatio) - totalHorizontalPaddingPx;
    			    	double h = (ph * heightRatio) - totalVerticalPaddingPx;
    			    	
    			    	// Take the most constrained dimension
    			    	if ((w > 0) && (width > w)) width = w;
    			    	if ((h > 0) && (height > h)) height = h;
        			}
        			// Only the nearest ancestor with the id counts. The search stops there even if
        			// that ancestor has no layout params.
        			break;
        		} else vp = (vp.getParent() instanceof View) ? (View) vp.getParent() : null;
        	}
        }
        
        final Drawable d = getDrawable();
        if (d != null)
        {
        	if ((useWidthRatio) && (useHeightRatio))
        	{
		        // Scale the drawable to fit inside the available space
		        final double intrinsicWidth = d.getIntrinsicWidth();
		        final double intrinsicHeight = d.getIntrinsicHeight();
		        // Drawables with no intrinsic size (reported as -1) fall back to normal measuring.
		        if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
		        {
		        	// The smaller factor keeps both sides inside the space. Example: space 300x200
		        	// and drawable 100x100 give min(3, 2) = 2, so 200x200. The +0.5 rounds on the
		        	// int cast.
		        	final double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
		    		final double useWidth = intrinsicWidth * scale + 0.5;
		    		final double useHeight = intrinsicHeight * scale + 0.5;
		    		
		    		super.onMeasure(MeasureSpec.makeMeasureSpec((int) useWidth + totalHorizontalPaddingPx, MeasureSpec.EXACTLY),
		    					    MeasureSpec.makeMeasureSpec((int) useHeight + totalVerticalPaddingPx, MeasureSpec.EXACTLY));
		        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else
        	{
        		if (useWidthRatio)
        		{
        			// Compute a height from the given width to preserve the
        			// aspect ratio of the drawable that came with this view
        			final double intrinsicWidth = d.getIntrinsicWidth();
        			final double intrinsicHeight = d.getIntrinsicHeight();
        			if (intrinsicWidth > 0)
        			{
            			// Width comes from the spec. Example: width 300 and drawable 200x100 give
            			// height 150, plus vertical padding, as EXACTLY. The width spec is passed
            			// on unchanged, so an ancestor cap affects only the height.
            			final double useHeight = (width * intrinsicHeight / intrinsicWidth) + 0.5;
		    		
            			super.onMeasure(widthMeasureSpec,
            					         MeasureSpec.makeMeasureSpec((int) useHeight + totalVerticalPaddingPx, MeasureSpec.EXACTLY));
        			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		} else
        		{
        			if (useHeightRatio)
        			{
            			// Compute a width from the given height to preserve the
            			// aspect ratio of the drawable that came with this view
            			final double intrinsicWidth = d.getIntrinsicWidth();
            			final double intrinsicHeight = d.getIntrinsicHeight();
            			if (intrinsicHeight > 0)
            			{
                 			// Mirror of the width case: the height spec passes through and only
                 			// the width is forced.
                 			final double useWidth = (height * intrinsicWidth / intrinsicHeight) + 0.5;
    		    		
                 			super.onMeasure(MeasureSpec.makeMeasureSpec((int) useWidth + totalHorizontalPaddingPx, MeasureSpec.EXACTLY),
                 					         heightMeasureSpec);
            			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;
}
