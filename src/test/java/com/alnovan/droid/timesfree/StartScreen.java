/*
 * Boots the app under Robolectric on a 360 by 640 dp xhdpi screen and waits until the launcher
 * activity shows text and background loads have settled. It then prints the activity title and
 * each visible text, and writes a PNG drawn from the decor view.
 */
package com.alnovan.droid.timesfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the content server stand-in on stubs/content, then the launcher activity; prints the text on the
 * screen and writes a PNG of it (-Dscreenshot=path, default target/screen.png). Run: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    /**
     * Runs once for the class, so the content server is up and content_url is set before any
     * activity fetches content; ShadowLog.stream sends Android log output to standard out.
     */
    @BeforeClass
    public static void startServer() {
        TestSupport.startContentServer();
        ShadowLog.stream = System.out;
    }

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent's component names the activity class, which is loaded by name and
        // checked to be an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible.
        final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        final View root = activity.getWindow().getDecorView();
        final List<String> texts = new ArrayList<>();
        // First wait: more than three visible texts, that is at least four, show the screen has
        // content; the list is cleared each round so it holds a single pass.
        TestSupport.waitFor(() -> {
            texts.clear();
            TestSupport.collectTexts(root, texts);
            return texts.size() > 3;
        });
        // The test then waits until loads go quiet and collects the texts again, because later
        // loads can change them.
        TestSupport.waitForLoads();
        texts.clear();
        TestSupport.collectTexts(root, texts);
        System.out.println("Title: " + activity.getTitle());
        for (String text : texts) {
            System.out.println("Screen: " + text);
        }
        // At w360dp-h640dp with xhdpi's factor of 2, the bitmap is about 720 by 1280 pixels; the
        // decor view must be laid out, since createBitmap throws for a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
