/*
 * Tests the components that work without the main screen. Market238318 opens store links in one of
 * three ways: a Play web link when no market handler resolves, a market link when one does, or an
 * Amazon link when the device maker is Amazon. AspectRatioImageView sizes itself from its
 * drawable's 2:1 shape, optionally within a fraction of a named ancestor. DetachingRecyclerView
 * drops its adapter on detach, and the Glide module read from the manifest sets a decode format.
 * Each test reads what was started from the shared application through its shadow.
 */
package com.valnetra.dizi.hercai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StandaloneJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next activity started from the application, requires it to be a VIEW intent and
     * returns its link.
     */
    private String openedLink() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void marketWithoutHandlerOpensPlayWebLink() {
        new Market238318().runIntent(app);
        // No activity resolves the market link, so the web link is used instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.dizi.hercai", openedLink());
    }

    @Test
    public void marketOpensMarketLinkThroughInstalledHandler() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Main";
        // A handler registered for exactly this market link is what makes runIntent choose the
        // market form.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.dizi.hercai")), info);
        new Market238318().runIntent(app);
        assertEquals("market://details?id=com.example.dizi.hercai", openedLink());
    }

    @Test
    public void marketOnAmazonDeviceUsesAmazonLinks() {
        // The manufacturer string alone switches links to the Amazon form.
        ShadowBuild.setManufacturer("Amazon");
        new Market238318().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.dizi.hercai", openedLink());
        // Link forms with no package id have no Amazon form.
        assertEquals("", MarketLinks.amazonAppId("developer?id=Someone"));
    }

    private AspectRatioImageView ratioView(String flags, String relativeTo) {
        // Ratios of 0.5 apply when a ratioRelativeTo ancestor caps the space. The 200x100 drawable
        // gives the 2:1 shape that the measured sizes follow.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, flags).addAttribute(R.attr.ratioWidth, "0.5")
                .addAttribute(R.attr.ratioHeight, "0.5");
        if (relativeTo != null) {
            attrs.addAttribute(R.attr.ratioRelativeTo, relativeTo);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewTakesHeightFromWidth() {
        AspectRatioImageView view = ratioView("width", null);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // With the width fixed at 300, the height comes from the drawable's shape: 300 * 100 / 200
        // = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsInsideCappingAncestor() {
        AspectRatioImageView view = ratioView("width|height", "@android:id/custom");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.custom);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(view.getContext());
        ancestor.addView(parent);
        parent.addView(view);
        // Half the ancestor caps the space at 200x200; the 2:1 drawable fits as 200x100.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // An id that no ancestor holds leaves the space as given, up to the window's root.
        AspectRatioImageView shown = ratioView("width|height", "@android:id/empty");
        ((Activity) shown.getContext()).setContentView(shown);
        shown.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // Within 300x300, the 2:1 drawable is 300 wide, so it is 150 high.
        assertEquals(150, shown.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root is the content view, so views added to it are attached to a window and can then
        // be detached.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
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
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Removing the list from an attached parent detaches it, and that clears the adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleFromManifestPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(app);
        // The format is read from Glide's private decodeFormat field, so this test depends on that
        // field's name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
