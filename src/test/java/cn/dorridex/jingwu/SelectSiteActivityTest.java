package cn.dorridex.jingwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.amap.api.maps2d.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectSiteActivityTest {

    @Test
    public void confirmReturnsTheTappedPointAndItsAddress() {
        SelectSiteActivity activity = Robolectric.buildActivity(SelectSiteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectSiteActivity.class)
                        .putExtra("lat", 30.5).putExtra("lon", 120.5)).setup().get();
        activity.onMapClick(new LatLng(30.6, 120.7));
        activity.findViewById(R.id.bt_title_right).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(30.6, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(120.7, result.getDoubleExtra("lon", 0), 1e-9);
        assertNotNull(result.getStringExtra("addresss"));
    }
}
