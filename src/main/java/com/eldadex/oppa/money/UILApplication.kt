/*
 * Sets up the application process: it loads MultiDex, starts the analytics and metrics libraries,
 * VK and Realm, and makes sure a daily background job is scheduled. Google Analytics trackers are
 * made on first request and cached, so every later call gets the same instance. sendEvent always
 * goes through the APP_TRACKER entry, while getDefaultTracker keeps its own tracker outside the
 * map.
 */
package com.eldadex.oppa.money

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.eldadex.oppa.money.service.EveryDayCheckJob
import com.eldadex.oppa.money.service.JobCreator
import com.evernote.android.job.JobManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.vk.sdk.VKSdk
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.realm.Realm
import io.realm.RealmConfiguration
import retrofit2.Retrofit

class UILApplication : Application() {
    /**
     * Only getDefaultTracker fills and uses this; it is never stored in mTrackers.
     */
    private var mTracker: Tracker? = null
    private var retrofit: Retrofit? = null
    enum class TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Cache of one tracker per name; only getTracker writes to it, and it does so under the
     * instance lock.
     */
    internal var mTrackers = HashMap<TrackerName, Tracker>()

    /**
     * Any null argument leaves that field unset on the hit, so a call with only a category still
     * sends an event.
     */
    fun sendEvent(category: String?, action: String?, label: String?, value: Long?) {
        val t = getTracker(TrackerName.APP_TRACKER)

        // Build and send an Event.
        val builder = HitBuilders.EventBuilder()

        if (category != null) {
            builder.setCategory(category)
        }
        if (action != null) {
            builder.setAction(action)
        }
        if (label != null) {
            builder.setLabel(label)
        }
        if (value != null) {
            builder.setValue(value)
        }
        t.send(builder.build())
    }

    /**
     * Gets the tracker with the given name.
     */
    @Synchronized
    fun getTracker(trackerId: TrackerName): Tracker {
        // Each name gets one tracker, made on first use and returned from the cache after that.
        if (!mTrackers.containsKey(trackerId)) {

            val analytics = GoogleAnalytics.getInstance(this)
            val t: Tracker
            // All three branches load the same R.xml.app_tracker configuration, so the names only
            // separate cache entries.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker)
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker)
            } else {
                t = analytics.newTracker(R.xml.app_tracker)
            }
            t.enableAdvertisingIdCollection(true)
            mTrackers.put(trackerId, t)

        }
        // The put above runs for any missing key, so this lookup cannot be null.
        return mTrackers[trackerId]!!
    }

    @Synchronized
    fun getDefaultTracker(): Tracker {
        // Lazily made on first call; @Synchronized stops two threads from each making one.
        if (mTracker == null) {
            val analytics = GoogleAnalytics.getInstance(this)
            val t = analytics.newTracker(R.xml.app_tracker)
            mTracker = t
        }
        return mTracker!!
    }

    override fun onCreate() {
        super.onCreate()
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)
        // Automatic tracking of user activity.

        YandexMetrica.enableActivityAutoTracking(this)

        VKSdk.initialize(this)
        Realm.init(this)
        // When the stored schema no longer matches the models, Realm deletes the database file
        // instead of migrating, so the saved data is lost.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())

        // create() must run before instance() below, and the creator must be registered before any
        // job for this tag can be built.
        JobManager.create(this).addJobCreator(JobCreator())
        // The periodic job stays scheduled between starts, so it is scheduled only once.
        if (JobManager.instance().getAllJobRequestsForTag(EveryDayCheckJob.TAG).isEmpty()) {
            EveryDayCheckJob.scheduleJob()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after the base context is attached, so classes from secondary dex files
        // are loadable before onCreate runs.
        MultiDex.install(this)
    }
}
