/*
 * Robolectric tests that check the app's custom views and its Glide setup by driving them directly
 * and asserting on the results: measuring with exact specs, calling onDraw with a fake Canvas,
 * attaching to and detaching from an activity's content view, and parsing the manifest. The
 * helpers image and capped build AspectRatioImageView instances from attribute sets and give each
 * a blank bitmap, so only the drawable's pixel size shapes the measurement. CanvasLimits is static
 * state that the draw test writes and then reads back.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The adjust string is passed as the raw flag value. The bitmap's contents are never drawn, so
     * only its width and height matter.
     */
    private AspectRatioImageView image(String adjust, int imageWidth, int imageHeight) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * EXACTLY fixes the size offered to the view, yet the tests expect the view to report a
     * different measured size when its image ratio calls for one.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFollowsItsImage() {
        // The image is 3:2, so keeping width 300 gives height 300*400/600 = 200, and the 50
        // offered for height is ignored.
        AspectRatioImageView byWidth = image("byWidth", 600, 400);
        byWidth.measure(exactly(300), exactly(50));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        // Keeping height 100 gives width 100*600/400 = 150.
        AspectRatioImageView byHeight = image("byHeight", 600, 400);
        byHeight.measure(exactly(300), exactly(100));
        assertEquals(150, byHeight.getMeasuredWidth());

        // With both flags on a 2:1 image, width 400 gives height 200, which fits inside the 300
        // offered, so the image ends up 400x200.
        AspectRatioImageView inside = image("byWidth|byHeight", 200, 100);
        inside.measure(exactly(400), exactly(300));
        assertEquals(400, inside.getMeasuredWidth());
        assertEquals(200, inside.getMeasuredHeight());
    }

    /**
     * widthRatio 0.5 together with parentViewId ties the view's width to half that ancestor's
     * width. The square 100x100 image makes the measured height equal that width.
     */
    private static AspectRatioImageView capped(String ancestorId) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "byWidth")
                        .addAttribute(R.attr.parentViewId, ancestorId)
                        .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        AspectRatioImageView view = capped("@android:id/content");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        // The ancestor is never measured, so its 1000 comes only from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        view.measure(exactly(800), exactly(800));
        // Half of 1000 is 500, and the square image turns that into a height of 500, even though
        // 800 was offered.
        assertEquals(500, view.getMeasuredHeight());

        // In a window, whose root has no view as parent, an ancestor id that is not there caps nothing.
        AspectRatioImageView uncapped = capped("@android:id/list");
        // The window's content view holds no android.R.id.list, so the result is the full 800
        // offered.
        Robolectric.setupActivity(Activity.class).<FrameLayout>findViewById(android.R.id.content).addView(uncapped);
        uncapped.measure(exactly(800), exactly(800));
        assertEquals(800, uncapped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // The list needs a real window so that removeView truly detaches it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A minimal one-item adapter; the test only checks that this same adapter instance is
        // returned.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        list.setAdapter(adapter);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        assertSame(adapter, list.getAdapter());
        content.removeView(list);
        // Detaching from the window alone must clear the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsCanvasLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // Drawing must start enabled, or onDraw would never be reached during a real draw.
        assertEquals(false, layout.willNotDraw());
        // This fake canvas reports hardware acceleration and bitmap limits of 4096x2048.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // CanvasLimits holds static fields, so these values outlive the test and are visible to
        // any later code in the same process.
        assertEquals(4096, CanvasLimits.maxBitmapWidth);
        assertEquals(2048, CanvasLimits.maxBitmapHeight);
        // After recording the limits, the layout turns drawing off, so later draws skip onDraw;
        // that is the "once" in the test name.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideConfigurationIsFoundInTheManifestAndApplied() {
        // ManifestParser reads the GlideModule entries declared in the app manifest's metadata,
        // and exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        // A one-element array lets the anonymous subclass record the value from inside its
        // override.
        final DecodeFormat[] applied = new DecodeFormat[1];
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                applied[0] = format;
                // Calling super keeps the builder's normal behaviour and its return value for
                // chaining.
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, applied[0]);
    }
}
