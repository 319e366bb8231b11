/*
 * Tests two custom views under Robolectric, with each test building its views on one activity that
 * is already set up. AspectRatioImageView is given a 100x50 drawable, measured with exact sizes,
 * and its measured size is checked against that 2:1 ratio, including a limit taken from an
 * ancestor whose id is named in the view's attributes. DetachingRecyclerView is checked for
 * keeping its adapter while it is in the window and losing it once it is removed.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Calling setup() takes the activity through its lifecycle, so its content frame exists and
     * the views added to it are attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The ancestor id and the ratio attributes are only added when limited is true, so an
     * unlimited view has none of them and is sized by its drawable alone.
     */
    private AspectRatioImageView imageView(String match, String widthRatio, String heightRatio, boolean limited) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
        if (limited) {
            // This names the same id that the test later gives to its FrameLayout ancestor.
            attrs.addAttribute(R.attr.limitingAncestor, "@android:id/text1");
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both dimensions are EXACTLY, so any other measured size comes from the view overriding the
     * spec.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndTheNamedAncestor() {
        AspectRatioImageView width = imageView("width", null, null, false);
        measure(width, 200, 1000);
        // Matching width keeps the 200 and scales the 100x50 drawable: 200 * 50 / 100 = 100.
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, null, false);
        measure(height, 1000, 200);
        // Matching height keeps the 200 and gives 200 * 100 / 50 = 400.
        assertEquals(400, height.getMeasuredWidth());

        AspectRatioImageView both = imageView("width|height", null, null, false);
        measure(both, 300, 400);
        // With both flags set, the width of 300 wins here, which gives 300x150 inside the 300x400
        // spec.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Half the width and a quarter of the height of a 400x400 ancestor: 200x100 fits.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.text1);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView limited = imageView("width|height", "0.5", "0.25", true);
        ancestor.addView(limited);
        // The ancestor is measured to 400x400 before the image view is measured.
        measure(ancestor, 400, 400);
        measure(limited, 400, 400);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // In a window with no ancestor of that id, the search ends at the window's root: no limit.
        AspectRatioImageView unmatched = imageView("width|height", "0.5", "0.25", true);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(unmatched);
        measure(unmatched, 300, 400);
        // A limit would have capped the height at 0.25 of the ancestor, so a height of 150, from
        // the 300 width, shows that no limit was applied.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // The adapter has three items, so the list has rows to lay out once it is
                // attached.
                return 3;
            }
        };
        list.setAdapter(adapter);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        assertSame(adapter, list.getAdapter());
        content.removeView(list);
        // Removing the list from the content frame detaches it from the window, and the test
        // expects the adapter to be gone.
        assertNull(list.getAdapter());
    }
}
