package com.example.zcai_tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsButtonsTurnsPageAndLoadsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.text_WebView);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) web.getLayoutParams();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_xz).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ykq).getVisibility());
        assertEquals(90f, web.getRotation(), 0f);
        assertEquals(metrics.heightPixels, params.width);
        assertEquals(metrics.widthPixels, params.height);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.url_zcai, shadowOf(web).getLastLoadedUrl());
    }
}
