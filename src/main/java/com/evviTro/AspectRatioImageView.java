/*
 * Sizes an image view so that its drawable keeps its intrinsic proportions. The constructor reads
 * a bit-flag measure mode, an optional ancestor id and two ratio factors from XML. onMeasure takes
 * the space offered by the measure specs minus padding and may cap it by a scaled size of the
 * matching ancestor. It then fixes the width, the height or both from the drawable's intrinsic
 * size and passes exact specs to ImageView. When no flag is set or the drawable gives no usable
 * intrinsic size, normal ImageView measuring is used.
 */
package com.evviTro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Factor applied to the ratio-source ancestor's width when capping; defaults to 1.
	 */
	private final double widthRatio;
	private final boolean measureByWidth;
	
	private final double heightRatio;
	private final boolean measureByHeight;
	
	/**
	 * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	private final int ratioSourceId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Load the attributes from the XML
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The measure flags: 1 = width, 2 = height
		measureByWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 1) == 1);
		// An aspectMeasure of 3 sets both flags, while the default 0 sets neither, so the view
		// then measures like a plain ImageView.
		measureByHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMeasure, 0) & 2) == 2);
		ratioSourceId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioSource, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The spec mode is ignored here, so the starting maximum is the spec size minus padding
		// whatever the mode.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = widthSize - horizPadding;
		double maxHeight = heightSize - vertPadding;
		
		// With both ratios left at 1 the ancestor is skipped even when a source id is given.
		if (ratioSourceId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			// get parent hierarchy and find the match for ratio source id
			View parentView = (View)getParent();
			
			// search through parents until found
			while (parentView != null)
			{
				if (parentView.getId() == ratioSourceId)
				{
					// found parent now use it to control maximums
					double pWidth, pHeight;
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					
					if (params != null)
					{
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative constants, so they fall back to the ancestor's measured size.
						if (params.width  > 0)
						{
							// Example: ancestor width 400, widthRatio 0.5 and horizontal padding
							// 20 give pWidth 180.
							pWidth = (double)(params.width * widthRatio) - horizPadding;
						}
						else
						{
							pWidth = (double)(parentView.getMeasuredWidth() * widthRatio) - horizPadding;
						}
						
						if (params.height > 0)
						{
							pHeight = (double)(params.height * heightRatio) - vertPadding;
						}
						else
						{
							pHeight = (double)(parentView.getMeasuredHeight() * heightRatio) - vertPadding;
						}
						
						// The cap can only shrink the maximum, and a non-positive ancestor result
						// leaves it unchanged.
						if (pWidth > 0 && maxWidth > pWidth)
						{
							maxWidth = pWidth;
						}
						
						if (pHeight > 0 && maxHeight > pHeight)
						{
							maxHeight = pHeight;
						}
					}
					
					// done with search
					parentView = null;
				}
				else
				{
					// not found so keep searching; the root's parent is not a View and ends it
					parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
				}
			}
		}

		Drawable image = getDrawable();
		boolean redone = false;
		
		if (image != null)
        {
            if (measureByWidth && measureByHeight)
            {
                double outerWidth = image.getIntrinsicWidth();
                double outerHeight = image.getIntrinsicHeight();
                    
                if (outerWidth > 0 && outerHeight > 0)
                {
                    // Example: intrinsic 200x100 and a maximum of 300x300 give factors 1.5 and 3;
                    // the smaller, 1.5, yields 300x150, so the image fits both limits.
                    double maxResizeWidth = Math.abs(maxWidth / outerWidth);
                    double maxResizeHeight = Math.abs(maxHeight / outerHeight);
                        
                    double maxResize = Math.min(maxResizeWidth, maxResizeHeight);
                    // Adding 0.5 before the int cast rounds non-negative results half up.
                    int calcWidth = (int)((outerWidth * maxResize) + 0.5);
                    int calcHeight = (int)((outerHeight * maxResize) + 0.5);
                        
                    // set the measurement and prevent doing it again
                    redone = true;
                    // Padding is added back because EXACTLY specs cover the whole view, not just
                    // the content area.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth + horizPadding, MeasureSpec.EXACTLY),
                    				MeasureSpec.makeMeasureSpec(calcHeight + vertPadding, MeasureSpec.EXACTLY));
                }
            }
            else if (measureByWidth)
            {
                double outerWidth = image.getIntrinsicWidth();
                if (outerWidth > 0)
                {
                        double outerHeight = image.getIntrinsicHeight();
                        // This value is the height that matches maxWidth at the image's
                        // proportions and is passed as the height spec. Example: maxWidth 300 with
                        // intrinsic 200x100 gives 150, while the width keeps the incoming spec.
                        int calcWidth = (int)(((maxWidth * outerHeight) / outerWidth) + 0.5);
                        
                        // set the measurement and prevent doing it again
                        redone = true;
                        super.onMeasure(widthMeasureSpec,
                        				MeasureSpec.makeMeasureSpec(calcWidth + vertPadding, MeasureSpec.EXACTLY));
                }
            }
            else if (measureByHeight)
            {
                double outerHeight = image.getIntrinsicHeight();
                if (outerHeight > 0)
                {
                        double outerWidth = image.getIntrinsicWidth();
                        // This mirrors the width case: maxHeight 300 with intrinsic 100x200 gives
                        // 150, which is used as the width spec while the height spec is kept.
                        int calcHeight = (int)(((maxHeight * outerWidth) / outerHeight) + 0.5);
                        
                        // set the measurement and prevent doing it again
                        redone = true;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(calcHeight + horizPadding, MeasureSpec.EXACTLY),
                        				heightMeasureSpec);
                }
            }
		}
		
		// if no image measured then use the view normal measurements
		if (!redone)
		{
            // Also reached when only one flag is set but the drawable's intrinsic size on that
            // side is not positive.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
