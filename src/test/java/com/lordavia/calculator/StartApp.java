/*
 * Builds MainActivity through its full lifecycle and waits until the rate list has rows. It then
 * lays out the window at a fixed 1080 by 1920 pixels, so the printed rows and the saved image come
 * from one real layout pass.
 */
package com.lordavia.calculator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.calculator.component.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The app's host here: starts CurrencyApp and MainActivity under Robolectric, with the rate
 * server stand-in running, prints the first screen and saves it to target/start-screen.png.
 * Not a test: run it by name, `mvn test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup runs create, start, resume and visible, so the fragments and their views exist on
        // return.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // The list fills from background work, so the main looper is idled until the adapter
        // reports a row; idleUntil fails after 200 tries.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives the views a fixed phone-sized frame before the
        // children are read or drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);

        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                + " (" + activity.getSupportActionBar().getSubtitle() + ")");
        // Only rows the RecyclerView has laid out are children, so rows below the 1920-pixel
        // height are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.currency_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.currency_display_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.result)).getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }
}
