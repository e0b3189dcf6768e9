package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README): Robolectric launches MainActivity with the stand-ins up,
 * lets it settle, prints the texts on screen and writes a screenshot to target/start.png. Not part
 * of the test command (its name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.settle();
        for (String text : AppHost.texts(activity)) System.out.println(text);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File(System.getProperty("standin.keystore")).getParentFile().getParentFile();
        try (FileOutputStream file = new FileOutputStream(new File(out, "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
