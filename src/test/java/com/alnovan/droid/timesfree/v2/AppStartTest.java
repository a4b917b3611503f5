/*
 * Checks the app's cold start under Robolectric. The first test resolves the package's launcher
 * intent to its activity class and builds it, polls the rendered views until the first section's
 * list, the breaking news bar and a decoded bitmap all appear, and then checks the analytics
 * recorded in FlurryAgent's static fields. The second test builds a VerveApplication that reads
 * assets from the system resources and expects onCreate to refuse to start. The content server is
 * started once per class, its URL property is cleared afterwards, and analytics state is reset
 * before each test.
 */
package com.alnovan.droid.timesfree.v2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnovan.droid.timesfree.R;
import com.alnovan.droid.timesfree.TestSupport;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternNewsFragment;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The app's start: VerveApplication.onCreate, then the launcher against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.startContentServer();
    }

    @AfterClass
    public static void clearUrl() {
        // content_url is a JVM-wide system property, so clearing it keeps this class's server
        // address from reaching later test classes.
        System.clearProperty("content_url");
    }

    @Before
    public void clearAnalytics() {
        // FlurryAgent's key and event list are static, so they are reset here; otherwise the key
        // check and the event search could pass on an earlier test's output.
        FlurryAgent.apiKey = null;
        FlurryAgent.events.clear();
    }

    @After
    public void waitForLoads() throws Exception {
        TestSupport.waitForLoads();
    }

    @Test
    public void launcherShowsFirstSectionAndBreakingNewsAndHandlersReport() throws Exception {
        VerveApplication app = VerveApplication.getInstance();
        // The activity is resolved from the package manager's launcher intent rather than named
        // directly, so the cast to NavigationActivity fails if the launcher entry points
        // elsewhere.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        NavigationActivity activity = (NavigationActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        View bar = activity.findViewById(R.id.breakingNewsBar);
        ViewGroup frame = activity.findViewById(R.id.contentFrame);
        List<String> list = new ArrayList<>();
        List<String> breaking = new ArrayList<>();
        // Both lists are cleared on every poll because collectTexts appends. The condition needs
        // more than one text in the content frame, the budget headline in the bar, and an image
        // that already holds a bitmap.
        TestSupport.waitFor(() -> {
            list.clear();
            breaking.clear();
            TestSupport.collectTexts(frame, list);
            TestSupport.collectTexts(bar, breaking);
            return list.size() > 1
                    && breaking.contains("Council passes budget 6-3") && hasBitmap(frame);
        });
        assertEquals("Top Stories", activity.getMenuSelectedBlock().getName());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof PatternNewsFragment);
        assertEquals(Arrays.asList("City council approves new budget after late-night session",
                "Storm expected to bring heavy snow by Friday"), list.subList(0, 2));
        // The bar's bottom edge must be at or above the frame's top edge, so the bar sits above
        // the content instead of over it.
        assertTrue(bar.getBottom() <= frame.getTop());
        assertEquals("FLURRY-DEMO-KEY", FlurryAgent.apiKey);
        // A Screen View whose pageurl is the section name shows that the page-view handlers got
        // the first section's report.
        assertTrue(FlurryAgent.events.stream().anyMatch(e -> e.name.equals("Screen View")
                && "Top Stories".equals(e.params.get("pageurl"))));
    }

    @Test
    public void missingConfigurationStopsTheStart() {
        // This anonymous subclass is attached to Robolectric's application context but takes its
        // assets from the framework's system resources, so the app's own asset files can't be
        // reached during onCreate.
        VerveApplication app = new VerveApplication() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        IllegalStateException e = assertThrows(IllegalStateException.class, app::onCreate);
        assertEquals("Invalid configuration", e.getMessage());
    }

    /**
     * Searches the view tree depth first and returns true at the first ImageView holding a
     * BitmapDrawable. It returns false for an empty group or a tree with no such image.
     */
    private static boolean hasBitmap(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasBitmap(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
