/*
 * Keeps the app's persisted settings and flags as key-value pairs in the default SharedPreferences
 * for the given Context, with a getter/setter pair per key. Each accessor opens that store on
 * every call, so any Context from the same app reaches the same data. Getters hand back a fixed
 * default when a key was never written. Setters write through an Editor, mostly with apply(). The
 * nested Settings object keeps notification, sound and interval options in the same store, and
 * isShowAd both reads and updates a timestamp to space out ads.
 */
package com.eldadex.oppa.money.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

object AppPreferences {
    /**
     * The string values of these constants are the keys actually stored on disk; changing a value
     * leaves data saved under the old key unreachable, since nothing here migrates it.
     */
    private val USER_NAME = "USER_NAME"
    private val START_SCREEN_TIMELAPSE_SHOWN = "START_SCREEN_TIMELAPSE_SHOWN"
    private val START_SCREEN_PHOTOLAPSE_SHOWN = "START_SCREEN_PHOTOLAPSE_SHOWN"
    private val ALPHA_EXPLANATION_SHOWN = "ALPHA_EXPLANATION_SHOWN"
    private val LAST_CHECK_TO_GOOGLE = "LAST_CHECK_TO_GOOGLE"
    private val IS_CHECKED_TO_GOOGLE = "IS_CHECKED_TO_GOOGLE"
    private val YOUTUBE_ACCESS_TOKEN = "YOUTUBE_ACCESS_TOKEN"
    private val ALL_LIKED_VIDEO = "ALL_LIKED_VIDEO"
    private val CURRENT_TIMER = "CURRENT_TIMER"
    private val CURRENT_MAX_DURATION = "CURRENT_MAX_DURATION"
    private val ZOOM_FACTOR = "ZOOM_FACTOR"
    private val MY_DEVICE_ID = "MY_DEVICE_ID"
    private val FIRST_LAUNCH = "FIRST_LAUNCH"
    private val ACCOUNT_EMAIL = "ACCOUNT_EMAIL"
    /**
     * Unlike the other keys this one is public and lowercase, so code outside this object can read
     * or watch the same entry directly.
     */
    val ACCOUNT_KEY = "accountName"
    private val AVATAR_URL = "AVATAR_URL"
    private val MY_ID_REFERAL = "MY_ID_REFERAL"
    private val COMMISSION = "COMMISSION"
    private val MIN_TRANSFER = "MIN_TRANSFER"
    private val REVIEW_TIMES = "REVIEW_TIMES"
    /**
     * GROUP_VK and VK_GROUP are two distinct keys backing two separate flags (isShowGroupVk and
     * isShowVKGroup); setting one does not affect the other.
     */
    private val GROUP_VK = "GROUP_VK"
    private val VK_GROUP = "VK_GROUP"
    private val LOTTERY_IDS = "LOTTERY_IDS"
    private val GAID = "GAID"

    private val IS_WATCHED_APP = "IS_WATCHED_APP"
    /**
     * Stored under the lowercase key "myId", not an uppercase name like most of the keys above.
     */
    private val MY_ID = "myId"
    private val TOKEN = "TOKEN"
    private val ALARM_LAST_CHECK = "ALARM_LAST_CHECK"
    private val PASSWORD = "PASSWORD"
    private val RESOLUTION_WIDTH = "RESOLUTION_WIDTH"
    private val RESOLUTION_HEIGHT = "RESOLUTION_HEIGHT"
    private val PAID_VERSION = "PAID_VERSION"
    private val RANDOM_DEVICE_ID = "RANDOM_DEVICE_ID"
    private val LAST_SHOW_AD = "LAST_SHOW_AD"
    private val ACTIVE_SERVICE = "ACTIVE_SERVICE"
    private val FRAME_INTERVAL = "FRAME_INTERVAL"
    private val CURRENT_FILTER = "CURRENT_FILTER"
    private val START_SCREEN_SHOWN = "START_SCREEN_SHOWN"


    /**
     * Returns the app's default preferences file, the same one every other accessor here opens
     * through PreferenceManager, so values written by either route are visible to both.
     */
    private fun getsPref(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    private fun getsPrefEdit(context: Context): SharedPreferences.Editor {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
    }

    /**
     * The non-null default "" means a missing key yields an empty string, so the !! does not throw
     * just because no id was saved yet.
     */
    fun getMyId(context: Context): String {
        return getsPref(context).getString(MY_ID, "")!!
    }

    fun setMyId(context: Context, id: String) {
        val editor = getsPrefEdit(context)
        editor.putString(MY_ID, id)
        editor.apply()
    }

    /**
     * Returns null when no referral id has been stored, so callers must handle the absent case.
     */
    fun getMyReferalId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MY_ID_REFERAL, null)
    }

    fun setMyReferalId(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(MY_ID_REFERAL, id)
        editor.apply()
    }

    fun getCommission(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(COMMISSION, null)
    }

    fun setCommission(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(COMMISSION, id)
        editor.apply()
    }

    /**
     * Declared nullable, but the default is "", so an unset GAID comes back as an empty string
     * rather than null.
     */
    fun getGaid(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(GAID, "")
    }

    fun setGaid(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(GAID, id)
        editor.apply()
    }


    /**
     * False until setWatchedApp runs; the setter only ever stores true, so through this object the
     * flag can be raised but never cleared.
     */
    fun isWatchedApp(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_WATCHED_APP, false)
    }

    fun setWatchedApp(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(IS_WATCHED_APP, true)
        editor.apply()
    }


    /**
     * An unset value comes back as "," rather than an empty string, so a caller testing for
     * emptiness will not see the unset case as empty.
     */
    fun getLotteryIds(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LOTTERY_IDS, ",")!!
    }

    /**
     * Overwrites the whole stored string; nothing here merges the new value with what was saved
     * before.
     */
    fun setLotteryIds(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(LOTTERY_IDS, id)
        editor.apply()
    }

    /**
     * The minimum is kept as text with a default of "20", so callers have to parse it before using
     * it as a number.
     */
    fun getMinTransfer(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MIN_TRANSFER, "20")!!
    }

    fun setMinTransfer(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(MIN_TRANSFER, id)
        editor.apply()
    }

    fun getReviewTimes(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(REVIEW_TIMES, null)
    }

    fun setReviewTimees(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(REVIEW_TIMES, id)
        editor.apply()
    }

    /**
     * The Context parameter is nullable and passed straight to PreferenceManager; an unset id
     * returns "".
     */
    fun getMyDeviceId(context: Context?): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MY_DEVICE_ID, "")!!
    }

    fun setMyDeviceId(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(MY_DEVICE_ID, id)
        editor.apply()
    }

    fun getZoomFactor(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ZOOM_FACTOR, null)
    }

    fun setZoomFactor(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ZOOM_FACTOR, id)
        editor.apply()
    }

    fun getAccountName(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACCOUNT_KEY, null)
    }

    fun setAccountName(context: Context, name: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ACCOUNT_KEY, name)
        editor.apply()
    }

    fun getEmail(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACCOUNT_EMAIL, null)
    }

    fun setEmail(context: Context, email: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ACCOUNT_EMAIL, email)
        editor.apply()
    }

    fun getAvatarURL(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AVATAR_URL, null)
    }

    fun setAvatarURL(context: Context, avatarURL: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(AVATAR_URL, avatarURL)
        editor.apply()
    }

    fun getCurrentFilter(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_FILTER, null)
    }

    fun setCurrentFilter(context: Context, name: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(CURRENT_FILTER, name)
        editor.apply()
    }

    fun getCurrentTimer(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_TIMER, null)
    }

    fun setCurrentTimer(context: Context, name: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(CURRENT_TIMER, name)
        editor.apply()
    }

    fun getCurrentMaxDuration(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_MAX_DURATION, null)
    }

    fun setCurrentMaxDuration(context: Context, name: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(CURRENT_MAX_DURATION, name)
        editor.apply()
    }

    /**
     * Defaults to 1f when no interval has been saved.
     */
    fun getFrameInterval(context: Context): Float {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(FRAME_INTERVAL, 1f)
    }

    /**
     * The parameter is nullable but forced with !!, so passing null throws NullPointerException
     * before anything is written.
     */
    fun setFrameInterval(context: Context, id: Float?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putFloat(FRAME_INTERVAL, id!!)
        editor.apply()
    }

    fun getPassword(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PASSWORD, null)
    }

    fun setPassword(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(PASSWORD, id)
        editor.apply()
    }

    /**
     * Width and height both read as 0 when unset, which callers can use to tell that no resolution
     * has been stored yet.
     */
    fun getResolutionWidth(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RESOLUTION_WIDTH, 0)
    }

    fun setResolutionWidth(context: Context, id: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(RESOLUTION_WIDTH, id!!)
        editor.apply()
    }

    fun getResolutionHeight(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RESOLUTION_HEIGHT, 0)
    }

    fun setResolutionHeight(context: Context, id: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(RESOLUTION_HEIGHT, id!!)
        editor.apply()
    }

    /**
     * Takes a nullable Context like getMyDeviceId and returns "" when no token has been stored.
     */
    fun getToken(context: Context?): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN, "")!!
    }

    fun setToken(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(TOKEN, id)
        editor.apply()
    }

    fun getAlarmLastCheck(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ALARM_LAST_CHECK, null)
    }

    fun setAlarmLastCheck(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ALARM_LAST_CHECK, id)
        editor.apply()
    }

    fun getYoutubeAccessToken(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(YOUTUBE_ACCESS_TOKEN, null)
    }

    fun setYoutubeAccessToken(context: Context, token: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(YOUTUBE_ACCESS_TOKEN, token)
        editor.apply()
    }

    fun getAllLikedVideos(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ALL_LIKED_VIDEO, null)
    }

    /**
     * Replaces the entire stored value under ALL_LIKED_VIDEO with the given string; it does not
     * append to an existing list.
     */
    fun setAllLikesVideos(context: Context, videoId: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ALL_LIKED_VIDEO, videoId)
        editor.apply()
    }

    /**
     * Groups user-facing options that live in the same default store as the outer object; its key
     * constants are public, so other code can reference them.
     */
    object Settings {

        val HISTORY_PARSE_ENABLE = "HISTORY_PARSE_ENABLE"
        /**
         * Returns 5 until an interval is saved. INTERVAL is declared at the end of the object, but
         * it is only read inside functions, and those run after the object has finished
         * initializing.
         */
        fun getInterval(context: Context): Int {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(INTERVAL, 5)
        }

        /**
         * A null argument fails on !! and nothing is written.
         */
        fun setInterval(context: Context, num: Int?) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putInt(INTERVAL, num!!)
            editor.apply()
        }

        fun isHistoryParseEnable(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HISTORY_PARSE_ENABLE, false)
        }

        fun setHistoryParseEnable(context: Context, bool: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(HISTORY_PARSE_ENABLE, bool)
            editor.apply()
        }

        val IS_PUSH = "IS_PUSH"
        /**
         * Push notifications count as on until setIsPush(false) is stored.
         */
        fun isPush(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_PUSH, true)
        }

        fun setIsPush(context: Context, bool: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(IS_PUSH, bool)
            editor.apply()
        }

        val IS_SOUND = "IS_SOUND"
        /**
         * Sound likewise defaults to on when never set.
         */
        fun isSound(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_SOUND, true)
        }

        fun setIsSound(context: Context, bool: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(IS_SOUND, bool)
            editor.apply()
        }

        val INTERVAL = "INTERVAL"
    }

    /**
     * Defaults to true and setShowVKGroup only ever writes false, so once dismissed this flag
     * stays off through this API.
     */
    fun isShowVKGroup(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(VK_GROUP, true)
    }

    fun setShowVKGroup(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(VK_GROUP, false)
        editor.apply()
    }


    /**
     * Read by isShowAd; while this is true, isShowAd returns false and leaves the ad timestamp
     * untouched.
     */
    fun isPaidVersion(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PAID_VERSION, false)
    }

    fun setPaidVersion(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(PAID_VERSION, true)
        editor.apply()
    }

    fun isActiveService(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ACTIVE_SERVICE, false)
    }

    fun setActiveService(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(ACTIVE_SERVICE, b)
        editor.apply()
    }

    /**
     * Same one-way pattern as isShowVKGroup but under the separate GROUP_VK key: true until
     * setShowGroupVk stores false.
     */
    fun isShowGroupVk(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(GROUP_VK, true)
    }

    fun setShowGroupVk(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(GROUP_VK, false)
        editor.apply()
    }

    fun isStartScreenShown(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(START_SCREEN_SHOWN, false)
    }

    fun setStartScreenShown(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(START_SCREEN_SHOWN, b)
        editor.apply()
    }

    fun isStartScreenPhotolapseShown(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(START_SCREEN_PHOTOLAPSE_SHOWN, false)
    }

    fun setStartScreenPhotolapseShown(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(START_SCREEN_PHOTOLAPSE_SHOWN, b)
        editor.apply()
    }

    fun isStartScreenTimelapseShown(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(START_SCREEN_TIMELAPSE_SHOWN, false)
    }

    fun setStartScreenTimelapseShown(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(START_SCREEN_TIMELAPSE_SHOWN, b)
        editor.apply()
    }

    fun isAlphaExplanationShown(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ALPHA_EXPLANATION_SHOWN, false)
    }

    fun setAlphaExplanationShown(ctx: Context, b: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(ALPHA_EXPLANATION_SHOWN, b)
        editor.apply()
    }

    /**
     * Returns -1 when no check has been recorded, which callers can compare against to detect the
     * first run.
     */
    fun getLastTimeCheckToGoogle(ctx: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(LAST_CHECK_TO_GOOGLE, -1)
    }

    /**
     * Records the current wall-clock time in milliseconds, not a value the caller supplies.
     */
    fun setLastTimeCheckToGoogle(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putLong(LAST_CHECK_TO_GOOGLE, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * True until setFirstLaunch runs, which only ever stores false, so the first-launch state is
     * reported until that call.
     */
    fun isFirstLaunch(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_LAUNCH, true)
    }

    fun setFirstLaunch(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(FIRST_LAUNCH, false)
        editor.apply()
    }

    fun isCheckedToGoogle(ctx: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_CHECKED_TO_GOOGLE, false)
    }

    fun setCheckedToGoogle(ctx: Context, bo: Boolean) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putBoolean(IS_CHECKED_TO_GOOGLE, bo)
        editor.apply()
    }

    fun getRandomDeviceId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(RANDOM_DEVICE_ID, null)
    }

    fun setRandomDeviceId(context: Context, id: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(RANDOM_DEVICE_ID, id)
        editor.apply()
    }

    /**
     * Acts as a throttle with a side effect: a true result also records the current time, so
     * calling this without actually showing an ad still starts a new 80-second window.
     */
    fun isShowAd(ctx: Context): Boolean {
        // With no ad recorded, getLastShowAd gives -1 and the limit is 79,999 ms, so the first
        // call passes. If an ad was logged at 1,000,000 ms, a call at 1,050,000 fails (the limit
        // is 1,080,000), while one at 1,090,000 passes. In the paid version the condition always
        // fails.
        if ((System.currentTimeMillis() > (AppPreferences.getLastShowAd(ctx) + 80_000)) && !isPaidVersion(ctx)) {
            // Stamping the time before returning true is what blocks the next call within 80
            // seconds from also returning true.
            setLastShowAd(ctx)
            return true
        }
        return false
    }

    /**
     * Private, so the timestamp is read only by isShowAd; -1 stands for no ad shown yet.
     */
    private fun getLastShowAd(ctx: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(LAST_SHOW_AD, -1)
    }

    /**
     * Unlike the other setters this uses commit(), which writes synchronously on the calling
     * thread before returning; its boolean result is ignored.
     */
    fun setLastShowAd(ctx: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        editor.putLong(LAST_SHOW_AD, System.currentTimeMillis())
        editor.commit()
    }
}
