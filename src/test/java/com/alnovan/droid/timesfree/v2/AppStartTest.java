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
import com.alnovan.droid.timesfree.managers.SettingsManager;
import com.alnovan.droid.timesfree.v2.flexibleui.PatternNewsFragment;
import com.chartbeat.androidsdk.Tracker;
import com.flurry.android.FlurryAgent;
import com.vervewireless.capi.ContentItem;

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
        System.clearProperty("content_url");
    }

    @Before
    public void clearAnalytics() {
        FlurryAgent.apiKey = null;
        Tracker.views.clear();
    }

    @Test
    public void launcherShowsFirstSectionAndBreakingNewsAndHandlersReport() throws Exception {
        VerveApplication app = VerveApplication.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        NavigationActivity activity = (NavigationActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        View bar = activity.findViewById(R.id.breakingNewsBar);
        ViewGroup frame = activity.findViewById(R.id.contentFrame);
        List<String> list = new ArrayList<>();
        List<String> breaking = new ArrayList<>();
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
        assertEquals(Arrays.asList("TRAFFIC", "Route 9 closed both ways after crash near exit 12", "WEATHER",
                "Winter storm warning issued for the county", "BREAKING NEWS", "Council passes budget 6-3"), breaking);
        assertTrue(bar.getBottom() <= frame.getTop());

        ContentItem item = new ContentItem();
        item.setExternalId("a1");
        item.setTitle("Story");
        app.getCAPI().reportPageView(activity.getMenuSelectedBlock(), item, false, null,
                SettingsManager.CategoryLayoutMode.DEFAULT);
        assertEquals("FLURRY-DEMO-KEY", FlurryAgent.apiKey);
        assertEquals("Story | Times", Tracker.views.get(0).title);
    }

    @Test
    public void missingConfigurationStopsTheStart() {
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
