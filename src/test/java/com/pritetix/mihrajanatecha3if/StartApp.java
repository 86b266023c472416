/*
 * Launches one activity under Robolectric with native graphics and saves its window as a PNG in
 * target/. start keeps an AppHost open for the whole run, and launch works inside it: it picks the
 * activity, takes it through setup and visible, calls the host's runServices, then draws the decor
 * view into a 480 by 800 bitmap.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the media host, launches the manifest's launcher activity,
 * or the one named by -Dscreen=ClassName, under Robolectric and writes a PNG of its window to
 * target/. Not run by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            launch(host);
        }
    }

    private void launch(AppHost host) throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // A name without a dot is taken as a class in the app's package, so -Dscreen=Main
            // becomes com.pritetix.mihrajanatecha3if.Main; a dotted name is used as given.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    screen.contains(".") ? screen : "com.pritetix.mihrajanatecha3if." + screen);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.runServices();

        View decor = activity.getWindow().getDecorView();
        // The exact 480 by 800 measure and layout give the decor the bitmap's size, so the drawing
        // fills the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file takes the activity's simple name, so each run of a screen overwrites the last
        // PNG; FileOutputStream throws if target does not exist.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; window written to " + png.getAbsolutePath());
    }
}
