/*
 * Measures AspectRatioImageView under exact specs and checks the size it settles on. With only its
 * enable flags set, the view should derive one or both sides from the drawable's intrinsic ratio.
 * With a parent id and ratios, it should cap its size at a share of the matching ancestor, and
 * keep the specs when no ancestor matches.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A drawable with a fixed intrinsic size. */
    private static Drawable image(int width, int height) {
        // Only the intrinsic size matters to the ratio; the colour just makes it a concrete
        // drawable.
        return new ColorDrawable(0xff336699) {
            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
    }

    private static AspectRatioImageView view(Activity activity, String flags, String parent, String widthRatio, String heightRatio) {
        // flags takes "width", "height" or both joined by |; the ratio attributes are added only
        // when a parent id is given.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioEnabled, flags);
        if (parent != null) {
            builder.addAttribute(R.attr.aspectRatioParent, parent)
                    .addAttribute(R.attr.aspectRatioWidth, widthRatio)
                    .addAttribute(R.attr.aspectRatioHeight, heightRatio);
        }
        return new AspectRatioImageView(activity, builder.build());
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY on both sides, so any other measured size must come from the view itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesTheImageByItsRatioAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Both flags with a square image in 300×200: the test expects the shorter side to win,
        // giving 200×200.
        AspectRatioImageView both = view(activity, "width|height", null, null, null);
        both.setImageDrawable(image(100, 100));
        measure(both, 300, 200);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Width flag: at 300 wide a 600×400 image gives 300×400/600 = 200 high, ignoring the 999
        // height spec.
        AspectRatioImageView byWidth = view(activity, "width", null, null, null);
        byWidth.setImageDrawable(image(600, 400));
        measure(byWidth, 300, 999);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        // Height flag: at 200 high the same image gives 200×600/400 = 300 wide.
        AspectRatioImageView byHeight = view(activity, "height", null, null, null);
        byHeight.setImageDrawable(image(600, 400));
        measure(byHeight, 999, 200);
        assertEquals(300, byHeight.getMeasuredWidth());
    }

    @Test
    public void ancestorLimitsTheSizeAndAMissingOneKeepsTheSpecs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        // The ancestor is 400×400 and carries the id that the next view names as its parent.
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));

        // Ratio 0.5 of the 400-wide ancestor caps the view at 200, below the 300 spec.
        AspectRatioImageView limited = view(activity, "width|height", "@id/list", "0.5", "0.5");
        limited.setImageDrawable(image(100, 100));
        ancestor.addView(limited);
        measure(limited, 300, 300);
        assertEquals(200, limited.getMeasuredWidth());

        // no ancestor carries the id: the walk ends at the window and the specs stand
        AspectRatioImageView unmatched = view(activity, "width|height", "@id/toolbar", "0.5", "0.5");
        unmatched.setImageDrawable(image(100, 100));
        // The first view is removed, so the frame holds only the unmatched one.
        ancestor.removeAllViews();
        ancestor.addView(unmatched);
        measure(unmatched, 300, 250);
        // With no cap, a square image in 300×250 takes the shorter side, 250.
        assertEquals(250, unmatched.getMeasuredWidth());
    }
}
