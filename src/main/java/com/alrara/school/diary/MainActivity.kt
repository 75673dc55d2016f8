/*
 * Hosts every main screen in one container. onCreate applies the theme saved under "theme" (or the
 * first entry of appThemes), draws edge to edge under a transparent status bar, and loads a banner
 * ad that stays hidden until it arrives. It then shows login when no users are stored, or the
 * diary, aimed at a user and day when an "alrara.show_day" intent asks for one. Each show method
 * calls replaceCurrentFragment before its transaction, so a DiaryFragment being left saves its
 * state first. The loading dialog methods share one dialog reference and are meant to be called in
 * pairs.
 */
package com.alrara.school.diary

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.afollestad.materialdialogs.MaterialDialog
import com.alrara.school.diary.data.Date
import com.alrara.school.diary.ui.fragment.DiaryFragment
import com.alrara.school.diary.ui.fragment.ElectivesListFragment
import com.alrara.school.diary.ui.fragment.LogInFragment
import com.alrara.school.diary.user.User
import com.yandex.metrica.YandexMetrica
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    var currentFragment: Fragment? = null
    lateinit var viewContainer: FrameLayout

    private var loadingDialog: MaterialDialog? = null
    lateinit var fragmentManager: FragmentManager

    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        val app = this.application as DiaryApplication

        // setTheme only affects views inflated after it, so it has to run before setContentView;
        // it is skipped when the stored name matches no theme.
        prefs.getString("theme", null)?.let { themeName ->
            appThemes.firstOrNull { it.name == themeName }?.also {
                this.setTheme(it.styleResource)
                selectedTheme = it
            }
        }
        // If no name was stored or none matched, selectedTheme falls back to the first entry of
        // appThemes.
        if (!isThemeVarInitialized()) {
            selectedTheme = appThemes[0]
        }
        app.maybeUpdateTermLists()
        fragmentManager = supportFragmentManager
        setContentView(R.layout.activity_main)
        viewContainer = findViewById(R.id.mainActivityContainer)

        initAdView()

        // The status bar colour only takes effect when the window draws system bar backgrounds and
        // the translucent status flag is cleared.
        this.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            statusBarColor = Color.TRANSPARENT
        }
        val decor = window.decorView
        decor.run {
            // On API 23 and above, a theme whose name does not start with "Dark" gets dark status
            // bar icons, for example "Light" gives LIGHT_STATUS_BAR or LAYOUT_FULLSCREEN. Older
            // versions only let content draw under the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                systemUiVisibility = (if (!selectedTheme.name.startsWith("Dark")) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0) or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Content now draws under the status bar, so the root is padded by the top inset.
        // Consuming the insets stops child views from padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainActivityRoot)) { _, windowInsets ->
            findViewById<View>(R.id.mainActivityRoot).setPadding(0, windowInsets.systemWindowInsetTop, 0, 0)
            windowInsets.consumeSystemWindowInsets()
        }



        if (diaryStorage.users.isEmpty()) {
            showLogIn()
        } else {
            if (intent != null) {
                // When this returns true the diary for the requested user and day is already
                // showing, so only false falls through to the default diary.
                if (checkIfIntentIsUserDate(intent!!)) {

                } else {
                    showDiary()
                }
            } else {
                showDiary()
            }

        }

        UpdateWorker.startService(this)
    }

    override fun onResume() {
        super.onResume()
        YandexMetrica.resumeSession(this)
    }

    override fun onPause() {
        YandexMetrica.pauseSession(this)
        super.onPause()
    }


    /**
     * The same flag goes to the fragment and decides whether Back can return to the previous
     * screen. commitAllowingStateLoss lets the commit go through even after the state has been
     * saved.
     */
    fun showLogIn(addToBackStack: Boolean = false) {
        replaceCurrentFragment(LogInFragment.newInstance(addToBackStack))
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainActivityContainer, currentFragment!!)
            if (addToBackStack) addToBackStack(null)
        }.commitAllowingStateLoss()
    }

    /**
     * Once the action matches, setIntent(null) clears the activity's intent so the same request is
     * not handled again. It returns false when the "day" extra is missing or no stored user has
     * the given username, a null username included.
     */
    fun checkIfIntentIsUserDate(intent: Intent): Boolean {
        if (intent.action == "alrara.show_day") {
            val username = intent.getStringExtra("username")
            val dateString = intent.getStringExtra("day")
            setIntent(null)
            if (dateString != null) {
                val date = Date(dateString)
                val user = diaryStorage.users.firstOrNull { it.username == username }
                if (user != null) {
                    showDiary(user, date)
                    return true
                }
            }
        }
        return false
    }

    /**
     * This is the only place a DiaryFragment is told to saveState before it stops being
     * currentFragment, so each transaction must go through it first.
     */
    fun replaceCurrentFragment(newFragment: Fragment) {
        ifCurrentFragmentIsDiarySaveItsState()
        currentFragment = newFragment
    }

    /**
     * A null user or date is passed to newInstance as is. The diary is not added to the back
     * stack, so it replaces whatever is showing.
     */
    fun showDiary(user: User? = null, date: Date? = null) {
        replaceCurrentFragment(DiaryFragment.newInstance(user, date))
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainActivityContainer, currentFragment!!)

        }.commitAllowingStateLoss()
    }

    /**
     * Added to the back stack, so Back returns to the screen underneath.
     */
    fun showSettings() {
        replaceCurrentFragment(PreferenceFragment())
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainActivityContainer, currentFragment!!)
            addToBackStack(null)
        }.commitAllowingStateLoss()
    }

    /**
     * The fragment gets only the username, under "username". Back returns to the previous screen.
     */
    fun showElectives(user: User) {
        replaceCurrentFragment(ElectivesListFragment().apply {
            this.arguments = Bundle().apply { putString("username", user.username) }
        })
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.mainActivityContainer, currentFragment!!)
            addToBackStack(null)
        }.commitAllowingStateLoss()
    }


    /**
     * The toast is shown for every request code and result, granted or not.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Toast.makeText(this, "Теперь нажмите на кнопку загрузки :)", Toast.LENGTH_SHORT).show()
    }

    /**
     * A running activity gets later intents here. A non-matching intent leaves the current screen
     * as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            checkIfIntentIsUserDate(intent)
        }
    }

    fun ifCurrentFragmentIsDiarySaveItsState() {
        if (currentFragment is DiaryFragment) {
            (currentFragment as DiaryFragment).saveState()
        }
    }

    fun shareText(text: String) {
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setText(text)
                .setChooserTitle(R.string.send_by)
                .startChooser()
    }

    private fun initAdView() {
        val adView = findViewById<BannerAdView>(R.id.adView)
        adView.setAdUnitId("YOUR_AD_UNIT_ID")
        // The sticky size takes the width in dp: pixels divided by density, rounded. For example
        // 1080 px at density 2.625 gives 411.43, so 411.
        adView.setAdSize(BannerAdSize.stickySize(this, (resources.displayMetrics.widthPixels / resources.displayMetrics.density).roundToInt()))
        // The banner is hidden until onAdLoaded shows it, and hidden again if loading fails.
        adView.visibility = View.GONE
        val adRequest = AdRequest.Builder().build()
        adView.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                adView.visibility = View.GONE
            }

            override fun onAdClicked() {

            }

            override fun onLeftApplication() {

            }

            override fun onReturnedToApplication() {

            }

            override fun onImpression(impressionData: ImpressionData?) {

            }
        })
        adView.loadAd(adRequest)
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel. It stays up until
     * closeLoadingDialog is called.
     */
    fun loadingDialog(text: String) {
        loadingDialog = MaterialDialog.Builder(this)
                .content(text)
                .progress(true, 0)
                .cancelable(false).show()
    }

    /**
     * Does nothing when no dialog is held, then clears the reference.
     */
    fun closeLoadingDialog() {
        loadingDialog?.cancel()
        loadingDialog = null
    }

    companion object {
        var exists = false
    }
}
