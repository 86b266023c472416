package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView component that allows ImageView views to be scaled proportionately to fit within a given parent,
 * without having to set the layout width and/or height to a fixed size. The image will be set to the largest size that fits
 * within the available space.
 */
public class AspectRatioImageView extends ImageView {

    private final double widthRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;

    /**
     * Only the XML-inflation constructors exist; the attribute set supplies every ratio setting.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // obtain the values of our custom attributes
        TypedArray customAttr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit mask: bit 1 enables the width ratio and bit 2 the height ratio, so
        // 3 enables both. The default 0 disables both, and onMeasure then defers to ImageView.
        useWidthRatio = (customAttr.getInt(0, 0) & 1) == 1;
        useHeightRatio = (customAttr.getInt(0, 0) & 2) == 2;

        // An id of -1 means no ancestor is searched; onMeasure tests for exactly -1.
        parentViewId = customAttr.getResourceId(1, -1);
        // Both ratios default to 1.0. When both are 1.0 the ancestor search is skipped, even if an
        // id is set.
        widthRatio = customAttr.getFloat(2, 1.0f);
        heightRatio = customAttr.getFloat(3, 1.0f);

        // release the TypedArray so that it can be reused.
        customAttr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double parentWidth;
        double parentHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // start from the size offered by the measure specs, minus the padding
        parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // find the parent view
            View view = (View) getParent();
            // Walks up from the direct parent to the first ancestor with the id. If none matches,
            // the sizes from the specs are kept.
            while (view != null) {
                if (view.getId() == parentViewId) {
                    // found it -- limit the available size to the given fraction of the parent's size
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive fixed layout size wins over the measured size, because
                        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative. Example: width
                        // 400, ratio 0.5 and padding 20 give a maximum of 180.
                        double maxWidth = (layoutParams.width > 0) ? ((layoutParams.width * widthRatio) - paddingWidth)
                                          : ((view.getMeasuredWidth() * widthRatio) - paddingWidth);
                        double maxHeight = (layoutParams.height > 0) ? ((layoutParams.height * heightRatio) - paddingHeight)
                                           : ((view.getMeasuredHeight() * heightRatio) - paddingHeight);

                        // Limits only ever shrink the space. A non-positive limit, or one larger
                        // than the spec size, is ignored.
                        if (maxHeight > 0 && parentHeight > maxHeight) {
                            parentHeight = maxHeight;
                        }
                        if (maxWidth > 0 && parentWidth > maxWidth) {
                            parentWidth = maxWidth;
                        }
                    }

                    break;
                }

                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                int origWidth = drawable.getIntrinsicWidth();
                int origHeight = drawable.getIntrinsicHeight();

                if (origWidth <= 0 || origHeight <= 0) {
                    // something is not configured right -- just use what was given to us
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // calculate the largest possible image that will fit
                double heightScale = Math.abs(parentHeight / origHeight);
                double widthScale = Math.abs(parentWidth / origWidth);
                // The tighter axis sets the scale so the image fits both ways. Example: a 300x200
                // space and a 100x100 image give scales 3 and 2, so the image is 200x200.
                double targetScale = Math.min(widthScale, heightScale);

                // Adding 0.5 before truncating rounds non-negative values to the nearest int, so
                // 149.6 becomes 150.
                int targetHeight = (int) (origHeight * targetScale + 0.5);
                int targetWidth = (int) (origWidth * targetScale + 0.5);

                // Padding is added back because EXACTLY specs cover the whole view, padding
                // included.
                widthSize = targetWidth + paddingWidth;
                heightSize = targetHeight + paddingHeight;

                // calculate the size spec to use
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useWidthRatio) {
                int origWidth = drawable.getIntrinsicWidth();

                // An intrinsic width of 0 or -1 (no intrinsic size) falls back to default
                // measuring and avoids a division by zero.
                if (origWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                int origHeight = drawable.getIntrinsicHeight();

                // widthSize is reused here to hold the derived height, and only the height spec is
                // replaced. Example: width 300 and a 600x400 image give 200 plus vertical padding.
                widthSize = (int) ((parentWidth * origHeight / (double) origWidth) + 0.5) + paddingHeight;

                // calculate the size spec to use
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useHeightRatio) {
                int origHeight = drawable.getIntrinsicHeight();

                if (origHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                int origWidth = drawable.getIntrinsicWidth();

                // heightSize is reused here to hold the derived width, and only the width spec is
                // replaced. Example: height 200 and a 600x400 image give 300 plus horizontal
                // padding.
                heightSize = (int) ((origWidth * parentHeight / (double) origHeight) + 0.5) + paddingWidth;

                // calculate the size spec to use
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // With no ratio flag set, the view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no aspect ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
