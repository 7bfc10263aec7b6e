/*
 * Shows an app-rating dialog as soon as an instance is built, but only when three stored flags all
 * hold; the like button opens this app's store page and the other only shows a thank-you toast.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.LinearLayout
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.eldadex.oppa.money.Define
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences

class CheckToGoogle(private val act: Activity) {
	internal var sPref: SharedPreferences? = null

	private val SAVED_DATE = "save_date"

	init {
		// The check runs from the constructor, so creating an instance is what may show the
		// dialog.
		checkLast3Day()
	}

	private fun checkLast3Day() {
		// All three preference checks must pass, or nothing is shown.
		if (AppPreferences.isCheckedToGoogle(act)) {
			if (AppPreferences.isFirstLaunch(act)) {
				if (AppPreferences.isWatchedApp(act)) {

					val view = act.layoutInflater.inflate(R.layout.layout_dialog_chechtogoogle, null)
					val dialog = MaterialDialog.Builder(act)
							.customView(view, false).show()

					val likeButton: LinearLayout = view.findViewById(R.id.likeBTN)
					val dontLikeButton: LinearLayout = view.findViewById(R.id.dontLikeBTN)

					L.d("checkLast3Day")

					likeButton.setOnClickListener {
						val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Define.BUNDLE))
						act.startActivity(intent)
						Toast.makeText(act, R.string.check_to_google_play_ok_thanks, Toast.LENGTH_LONG).show()
						dialog.dismiss()
					}

					dontLikeButton.setOnClickListener {
						Toast.makeText(act, R.string.check_to_google_play_bad_thanks, Toast.LENGTH_LONG).show()
						dialog.dismiss()
					}
					// This runs right after the dialog appears, before either button is tapped, so
					// it happens even if the dialog is closed another way.
					AppPreferences.setFirstLaunch(act)
				}
			}
		}
	}
}
