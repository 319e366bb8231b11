/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads the
 * matching flags, an optional limiting ancestor id and two ratios from styled attributes into
 * final fields. onMeasure first may shrink the usable area to a fraction of that ancestor's size.
 * It then derives one or both dimensions from the drawable's intrinsic shape and hands EXACTLY
 * specs to ImageView's own measuring. With no drawable, a non-positive intrinsic size or no flag
 * set, it measures as a plain ImageView.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Delegates with a defStyle of 0, so only the layout attributes and the theme supply
        // values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit flag: bit 1 turns on width matching and bit 2 turns on height
        // matching, so a value of 3 turns on both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no limiting ancestor, and onMeasure then skips the ancestor search.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, -1);
        // Both ratios default to 1.0, and when both are 1.0 the ancestor search is skipped even if
        // an id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Padding is taken off here and added back to the final sizes, so the drawable is scaled
        // only within the content area.
        double usableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double usableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Limit the usable size to a fraction of the ancestor whose id is parentId.
        if(parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Walks up the parents and stops at the first one that is not a View, so the nearest
            // ancestor with the id wins.
            for(ViewParent parent = getParent(); parent instanceof View; parent = ((View) parent).getParent())
            {
                View parentView = (View)parent;
                if(parentView.getId() == parentId)
                {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if(params != null)
                    {
                        double w = parentView.getMeasuredWidth();
                        // A positive layout width overrides the measured width, while MATCH_PARENT
                        // and WRAP_CONTENT are negative and fall back to the measured width.
                        if(params.width > 0)
                            w = params.width;
                        w *= widthRatio;
                        double h = parentView.getMeasuredHeight();
                        if(params.height > 0)
                            h = params.height;
                        h *= heightRatio;
                        w -= paddingWidth;
                        h -= paddingHeight;
                        // The limit can only shrink the usable size, never grow it, and a
                        // non-positive limit is ignored. Example: an ancestor 1000 wide,
                        // widthRatio 0.5 and padding 20 give w = 480, so a usable width of 700
                        // becomes 480.
                        if(w > 0.0D && usableWidth > w)
                            usableWidth = w;
                        if(h > 0.0D && usableHeight > h)
                            usableHeight = h;
                    }
                    break;
                }
            }
        }
        Drawable d = getDrawable();
        if(d == null)
		{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if(matchWidth && matchHeight)
        {
            double drawableWidth = d.getIntrinsicWidth();
            double drawableHeight = d.getIntrinsicHeight();
            if(drawableWidth <= 0.0D || drawableHeight <= 0.0D)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else
			{
                // Taking the smaller scale makes the drawable fit inside both usable sizes.
                // Example: usable 400x300 and a drawable 200x100 give scales 2 and 3, min 2, so
                // the content is 400x200.
                double scaleFactorW = Math.abs(usableWidth / drawableWidth);
                double scaleFactorH = Math.abs(usableHeight / drawableHeight);
                double scaleFactor = Math.min(scaleFactorW, scaleFactorH);
                drawableWidth *= scaleFactor;
                drawableHeight *= scaleFactor;
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                widthSize = (int)(0.5D + drawableWidth) + paddingWidth;
                heightSize = (int)(0.5D + drawableHeight) + paddingHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
            }
            return;
        }
        if(matchWidth)
        {
            double drawableWidth = d.getIntrinsicWidth();
            if(drawableWidth <= 0.0D)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else
			{
                double drawableHeight = d.getIntrinsicHeight();
                // The height follows the usable width and the width spec is passed on unchanged.
                // Example: usable width 300 and a drawable 200x100 give a height of 150 plus
                // padding.
                heightSize = (int)(0.5D + usableWidth * drawableHeight / drawableWidth) + paddingHeight;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
            }
            return;
        }
        if(matchHeight)
        {
            double drawableHeight = d.getIntrinsicHeight();
            if(drawableHeight <= 0.0D)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else
			{
                double drawableWidth = d.getIntrinsicWidth();
                // Mirrors the width-matching case: the width follows the usable height, and the
                // height spec is passed on unchanged.
                widthSize = (int)(0.5D + usableHeight * drawableWidth / drawableHeight) + paddingWidth;
                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
        else
{
            // Reached when neither flag is set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * All five fields are set once in the constructor and only read in onMeasure.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
}
