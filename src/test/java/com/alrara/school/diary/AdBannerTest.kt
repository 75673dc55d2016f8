package com.alrara.school.diary

import android.os.Looper
import android.view.View
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdBannerTest {
    @Test
    fun bannerStaysHiddenWhenNoAdLoads() {
        startHost()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val adView = controller.get().findViewById<BannerAdView>(R.id.adView)
        // Shown by hand before the ad stand-in's answer, posted by banner.e, reaches the listener.
        adView.visibility = View.VISIBLE
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, adView.visibility)
        // Later lifecycle steps must not bring the hidden banner back.
        controller.start().resume().visible()
        assertEquals(View.GONE, adView.visibility)
        controller.pause().stop().destroy()
    }
}
