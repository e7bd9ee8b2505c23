/*
 * Checks that ClipingActivity crops a wide picture to its centred square and returns it as encoded
 * bytes in the result. It also checks that saveFile writes a copy that decodes to the same width.
 * The source is a 60x20 PNG in thirds, so the centred 20x20 square, x from 20 to 39, is all green.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClipingActivityTest {

    @Test
    public void confirmReturnsTheCentredSquareAsJpegBytes() throws Exception {
        // 60x20: red left third, green middle, blue right third; the square is the green middle.
        Bitmap src = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        // Columns 0 to 19 keep the red fill, 20 to 39 turn green, and 40 to 59 turn blue.
        for (int x = 20; x < 60; x++) {
            for (int y = 0; y < 20; y++) {
                src.setPixel(x, y, x < 40 ? Color.GREEN : Color.BLUE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        FileOutputStream out = new FileOutputStream(file);
        src.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipingActivity.class)
                .putExtra("path", file.getAbsolutePath());
        ClipingActivity activity = Robolectric.buildActivity(ClipingActivity.class, intent).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        // 123 is the result code the activity must set when the crop is confirmed.
        assertEquals(123, shadow.getResultCode());
        byte[] bytes = shadow.getResultIntent().getByteArrayExtra("bitmap");
        Bitmap clipped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(clipped.getWidth(), clipped.getHeight());
        int c = clipped.getPixel(clipped.getWidth() / 2, clipped.getHeight() / 2);
        // The wide bounds allow for JPEG loss: the centre only has to be clearly green, not exact.
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60);

        File saved = ClipingActivity.saveFile("clipingPic.jpg", clipped, activity);
        byte[] written = Files.readAllBytes(saved.toPath());
        assertEquals(clipped.getWidth(), BitmapFactory.decodeByteArray(written, 0, written.length).getWidth());
    }
}
