// The start: runs the app in its host, Robolectric, from the manifest's launcher. It starts the
// backend stand-in, plays the system's part, prints each screen reached and writes a PNG of each
// screen and dialog under target/screens/. Not part of the test run: mvn -B test -Dtest=Start
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File screens = new File("target/screens");
    private int count;

    @Test
    public void run() throws Exception {
        Host.setUp();
        screens.mkdirs();
        Host.launch();
        Set<Object> seen = new HashSet<>();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            Host.pump();
            Activity top = Host.top();
            if (top != null && seen.add(top)) {
                shot(top.getWindow().getDecorView(), top.getClass().getSimpleName());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
                shot(dialog.getWindow().getDecorView(), dialog.getClass().getSimpleName());
            }
            Thread.sleep(50);
        }
    }

    private void shot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, (++count) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
