package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.download.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The start run (README): the host's part only. It starts the stand-ins, launches the app,
 * creates the download service that the app starts, runs the main looper through the splash and
 * prints the texts of each screen it reaches. A fresh debug build first shows the country picker,
 * where it taps the first row as a user would. A screenshot goes to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandIns.start();
        PMMainActivity activity = Robolectric.buildActivity(PMMainActivity.class).setup().get();
        Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1);
        // Half a second of looper turns gives the splash time to put up whatever screen the start
        // leads to before the picker row is looked for.
        run(500);
        View picker = activity.findViewById(R.id.poland_clickable);
        // A null row means the picker is not on screen, so no click is made and the run goes
        // straight to the longer wait.
        if (picker != null) {
            print("Country picker", activity);
            picker.performClick();
        }
        run(6000);
        print("Reached", activity);
        View decor = activity.getWindow().getDecorView();
        // A view that was never laid out reports 0 by 0, and createBitmap rejects a zero
        // dimension, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if no target
        // directory exists there.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void run(long millis) throws InterruptedException {
        // Stops once the wall clock passes the end time, idling the main looper and then sleeping
        // 20 ms on each turn; run(500) is about 25 turns.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String heading, PMMainActivity activity) {
        Object screen = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("== " + heading + ": " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        printTexts(activity.findViewById(R.id.fragment_container));
    }

    private static void printTexts(View view) {
        // A GONE or INVISIBLE view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Prints the text when there is any, else the hint in brackets, else nothing; an empty
            // field with the hint Email prints as [Email].
            String shown = tv.getText().length() > 0 ? tv.getText().toString() : (tv.getHint() == null ? "" : "[" + tv.getHint() + "]");
            if (shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
