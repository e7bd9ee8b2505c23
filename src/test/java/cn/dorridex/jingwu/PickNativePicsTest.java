/*
 * Tests the image picker. The test writes three small images with fixed modification times into
 * the public DCIM and Pictures folders, one of them in a subfolder, plus a text file. It then
 * opens PickNativePics with a limit of two. The grid must list only the images, newest first,
 * refuse a third tick with a toast, and on confirm return the ticked paths as "photos" with
 * RESULT_OK.
 */
package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickNativePicsTest {
    @Test
    public void returnsTickedImagesUpToTheLimit() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The times are 3,000,000, 2,000,000 and 1,000,000 ms, so the expected grid order is new,
        // mid, old. old.jpg sits in Camera, so nested folders must be scanned too.
        File newest = image(new File(pictures, "new.png"), 3000000L);
        File middle = image(new File(dcim, "mid.jpeg"), 2000000L);
        File oldest = image(new File(dcim, "Camera/old.jpg"), 1000000L);
        // notes.txt must not be listed, which is why the count is 3 for four files.
        new File(pictures, "notes.txt").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickNativePics.class).putExtra("picsLimit", 2);
        PickNativePics activity = Robolectric.buildActivity(PickNativePics.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_pics);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(Arrays.asList(newest, middle, oldest),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));

        // Trace of the ticks: 0 gives {0}, 2 gives {0,2}, and 1 would make three, so it is refused
        // with the toast. Ticking 2 again removes it, leaving {0}, and ticking 1 gives {0,1}, that
        // is newest and middle.
        tick(grid, 0);
        tick(grid, 2);
        tick(grid, 1);
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        tick(grid, 2);
        tick(grid, 1);
        activity.findViewById(R.id.bt_title_right).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Here grid order and tick order are the same (0 then 1), so this check cannot tell them
        // apart.
        assertEquals(Arrays.asList(newest.getAbsolutePath(), middle.getAbsolutePath()),
                shadow.getResultIntent().getStringArrayListExtra("photos"));
    }

    private static void tick(GridView grid, int position) {
        // No item view is passed; the position is also used as the item id.
        grid.performItemClick(null, position, position);
    }

    private static File image(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A 4×4 bitmap is encoded as PNG or JPEG to match the file's extension, so each file holds
        // real image data of its named type.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(
                file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The modification time is set after the stream is closed, because writing the file would
        // replace it with the current time.
        file.setLastModified(modified);
        return file;
    }
}
