/*
 * Holds stand-alone helpers for the task screens: package and version lookups through
 * PackageManager, dp-to-pixel conversion, Russian noun forms, three styles for a task row, date
 * formatting around a three-day wait, link opening, and network and reCAPTCHA checks. The row
 * helpers enabledLL, notEnabledLL and changeStateLL move a row between its ready, too-early and
 * done looks. getFormattedDate and isReadyToCompleteThirdDay shift the stored date by the same
 * three days, so the date shown and the unlock moment agree.
 */
package com.eldadex.oppa.money.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.loging.L
import com.google.android.gms.safetynet.SafetyNet

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar

fun getAppVersion(context: Context?): String {
    // Stays "1" when the context is null or the lookup throws, since the NullPointerException from
    // !! is caught as well.
    var versionCode = "1"
    try {
        val packageName = context!!.packageName
        versionCode =
            "" + context.packageManager.getPackageInfo(packageName, 0).versionCode.toString()

    } catch (e: Exception) {
        e.printStackTrace()
    }
    return versionCode
}

fun isPackageInstalled(packagename: String, context: Context?): Boolean {
    // A null context also yields false, because the !! exception is caught with the lookup's own.
    return try {
        context!!.packageManager.getPackageInfo(packagename, 0)
        true
    } catch (e: Exception) {
        false
    }
}

fun convertDpToPixel(dp: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // Scales by densityDpi over 160; on a 480 dpi screen, 180 dp gives 180 × 3 = 540 px.
    return dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
}

/**
 * arrayStrings holds the forms for one, few and many. 121 reduces to 21 then 1 and takes the first
 * form; 112 reduces to 12 and takes the third; 14 takes the second; 0 and 100 take the third.
 */
fun declension(count: Int, arrayStrings: Array<String>): String {
    var value: Int = count
    if (value > 100) {
        value %= 100
    }
    if (value > 20) {
        value %= 10
    }
    return when (value) {
        1 -> "$count ${arrayStrings[0]}"
        2, 3, 4 -> "$count ${arrayStrings[1]}"
        else -> "$count ${arrayStrings[2]}"
    }
}

fun changeStateLL(view: View, button: Button, text: TextView, context: Activity) {
    // Posts the change to the UI thread, so this can be called from a background callback.
    context.runOnUiThread(Runnable {
        view.isEnabled = false
        button.isClickable = false
        view.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.black_alpha_20
            )
        )
        button.text = "Готово"
        button.background = ContextCompat.getDrawable(
            context,
            R.drawable.rounded_text_not_active
        )
        text.background =
            ContextCompat.getDrawable(context, R.drawable.rounded_text_not_active)
    })

}

fun notEnabledLL(view: View, button: Button, text: TextView, context: Context) {
    view.isEnabled = false
    button.isClickable = false
    view.alpha = 0.7f
    button.background = ContextCompat.getDrawable(
        context,
        R.drawable.rounded_text_not_active
    )
    val layoutParams = button.getLayoutParams()
    // 180 dp here against 120 dp in enabledLL leaves room for the longer label.
    layoutParams.width = convertDpToPixel(180f, context).toInt()
    button.layoutParams = layoutParams
    button.text = "Еще рано выполнять"
    text.background =
        ContextCompat.getDrawable(context, R.drawable.rounded_text_not_active)
    // An empty listener replaces any earlier one, so tapping does nothing while the row waits.
    button.setOnClickListener(View.OnClickListener { v: View -> })
}

fun getFormattedDateAndTime(date: Long): String {
    // Uses the device's default locale and time zone.
    val df =
        SimpleDateFormat("dd.MM.yyyy")
    val formattedDate = df.format(Date(date))
    L.d("my date third3 = $formattedDate")
    return formattedDate
}

fun openLink(activity: Activity, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Takes the first handler from the fixed package name, if one is installed; otherwise the
    // system picks the handler.
    val matches: List<ResolveInfo> = activity.packageManager.queryIntentActivities(intent, 0)
    var specificActivity: ResolveInfo? = null
    for (info in matches) {
        if (info.activityInfo != null && "com.vkontakte.android" == info.activityInfo.packageName
        ) {
            specificActivity = info
            break
        }
    }
    if (matches.isEmpty()) {
        // No activity handles the URL, so it returns quietly instead of letting startActivity
        // throw.
        return
    }
    if (specificActivity != null) {
        intent.setPackage(specificActivity.activityInfo.packageName)
    }
    activity.startActivity(intent)
}

fun enabledLL(view: View, button: Button, btnText: String, text: TextView, context: Context, listener: View.OnClickListener) {
    view.isEnabled = true
    button.isClickable = true
    view.alpha = 1f
    button.background = ContextCompat.getDrawable(context, R.drawable.rounded_text)
    val layoutParams = button.getLayoutParams()
    // Width must match notEnabledLL's counterpart, because the same button moves between the two
    // states.
    layoutParams.width = convertDpToPixel(120f, context).toInt()
    text.background =
        ContextCompat.getDrawable(context, R.drawable.rounded_text)
    button.layoutParams = layoutParams
    button.text = btnText
    button.setOnClickListener(listener)
}

fun getFormattedDate(date: Long): String {
    // added 3 days
    val gc = GregorianCalendar()
    gc.setTimeInMillis(date)
    gc.add(Calendar.DAY_OF_YEAR, 3)
    // Only the hour is cleared, so minutes and seconds stay: a time of 14:25 becomes 00:25 three
    // days later.
    gc[Calendar.HOUR_OF_DAY] = 0
    val newTime = gc.timeInMillis
    val df =
        SimpleDateFormat("dd-MM-yyyy")
    return df.format(Date(newTime))
}

fun isReadyToCompleteThirdDay(date: Long): Boolean {
    val gc = GregorianCalendar()
    val systemTime = System.currentTimeMillis()
    gc.setTimeInMillis(systemTime)
    val gcm = GregorianCalendar()
    gcm.setTimeInMillis(date)
    gcm.add(Calendar.DAY_OF_YEAR, 3)
    gcm[Calendar.HOUR_OF_DAY] = 0
    // Ready once the current time reaches the same shifted moment that getFormattedDate shows,
    // with the same hour rule.
    return gc.timeInMillis >= gcm.timeInMillis
}

fun getRatesList(): ArrayList<Int> {
    // A new list on each call: three 5s and one 4 in random order.
    val rates = arrayListOf<Int>()
    rates.add(4)
    rates.add(5)
    rates.add(5)
    rates.add(5)
    Collections.shuffle(rates)
    return rates
}

/**
 * Toasts when the device has no network; a failed request with a network says nothing.
 */
fun checkConnection(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    if (info == null || !info.isConnected) {
        Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show()
    }
}

fun showToastTaskCompleted(context: Context) {
    Toast.makeText(context, R.string.task_completed, Toast.LENGTH_LONG).show()
}

/**
 * Asks the reCAPTCHA check for a token and hands it to onToken; a failed check toasts.
 */
fun showCaptcha(context: Context, onToken: (String) -> Unit) {
    // Google Play services Task listeners run on the main thread by default, so onToken may touch
    // views.
    SafetyNet.getClient(context).verifyWithRecaptcha(RECAPTCHA_SITE_KEY)
        .addOnSuccessListener { onToken(it.tokenResult) }
        .addOnFailureListener { checkConnection(context) }
}

private const val RECAPTCHA_SITE_KEY = "YOUR_RECAPTCHA_SITE_KEY"
