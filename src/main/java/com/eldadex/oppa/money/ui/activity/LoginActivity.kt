/*
 * Handles sign-in: the user says whether they have a promo code, confirms a dialog and goes
 * through Google Sign-In. After sign-in a captcha is shown, and the account is then registered
 * through UpmobApi. onCreate starts a background lookup of the advertising ID, transforms it, and
 * stores it in AppPreferences and TaskHeap; registration later reads it back. The Google API
 * client built in onCreate serves the silent sign-in in onStart and the interactive sign-in
 * started from the dialog. The interactive result returns through onActivityResult, and a
 * successful registration opens MainActivity.
 */
package com.eldadex.oppa.money.ui.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.example.bottomnavigation.ui.MainActivity
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.checkConnection
import com.eldadex.oppa.money.utils.showCaptcha
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener {
    // Assigned at the end of onCreate; onStart and signIn read it, and the activity lifecycle runs
    // onCreate first.
    private lateinit var mGoogleApiClient: GoogleApiClient
    var upmobApi: UpmobApi = UpmobApi.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The promo answer starts as "no". The yes and no buttons only swap the prompt and show or
        // hide promoET, and whatever promoET holds is sent at registration even when it is hidden.
        noBTN.isSelected = true

        yesBTN.setOnClickListener {
            promoTV.text = getString(R.string.enter_promo)
            promoET.visibility = View.VISIBLE
        }
        noBTN.setOnClickListener {
            promoTV.text = getString(R.string.do_you_have_promo)
            promoET.visibility = View.GONE
        }
        // Started before the user can sign in, so the stored advertising ID is normally ready by
        // the time registration reads it back.
        getGAID()
        signBTN.setOnClickListener {
            showDialogGoogleAccount()
        }

        // The markup colours only the policy name, and fromHtml turns the string into styled text
        // for the TextView.
        val text =
            getString(R.string.click_priv) + "<font color='#75CCF1'> " + getString(R.string.privacy_polici) + "</font>"
        privacyTV.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE)
        privacyTV.setOnClickListener {
            val callIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://docs.google.com/document/d/PRIVACY_POLICY_DOC_ID/edit")
                )
            startActivity(callIntent)
        }

        // Requesting the ID token makes signInAccount.idToken available, which onActivityResult
        // saves as the registration token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()


        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build()
    }

    public override fun onStart() {
        super.onStart()
        // Silent sign-in can finish at once from cached credentials, in which case the result is
        // handled directly; otherwise the callback handles it when it arrives.
        val opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient)
        if (opr.isDone) {
            val result = opr.get()
            handleSignInResult(result)
        } else {
            opr.setResultCallback { googleSignInResult -> handleSignInResult(googleSignInResult) }
        }
    }

    private fun getGAID() {
        // fromCallable defers the lookup until subscription, and subscribeOn moves it to the IO
        // scheduler because getAdvertisingIdInfo blocks.
        val advertisingIdC = Observable.fromCallable {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@LoginActivity.applicationContext)
            adInfo.id
        }
        advertisingIdC
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Shift every character by one and reverse the order before storing
                val arrayData = it.toCharArray()
                // Example: "ab-1" becomes "bc.2", which reverses to "2.cb". toByte keeps only the
                // low eight bits, so this matches a plain shift for ASCII characters such as hex
                // digits and hyphens.
                val list = mutableListOf<Char>()
                arrayData.forEach { char ->
                    list.add((char.toByte() + 1).toChar())
                }
                var gaid = ""
                list.reversed().forEach { char ->
                    gaid += char
                }
                // The same value is written to preferences, which registration reads, and to
                // TaskHeap.token2.
                AppPreferences.setGaid(applicationContext, gaid)
                TaskHeap.token2 = gaid
            }, {})
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the interactive sign-in launched by signIn uses this request code.
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

            handleSignInResult(result)
            // With no account, nothing is stored and the user is sent to the connection check.
            if (result.signInAccount == null) checkConnection(applicationContext)
            else {
                // Kotlin's toString on a null ID token stores the text "null".
                AppPreferences.setToken(applicationContext, result.signInAccount!!.idToken.toString())
                val device = Settings.Secure.getString(this.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                AppPreferences.setMyDeviceId(applicationContext, device)
                AppPreferences.setMyId(applicationContext, result.signInAccount!!.id.toString())
                // Makes sure the promo read inside the captcha callback is at least an empty
                // string.
                if (promoET.text == null) promoET.setText("")
                // Registration only begins once showCaptcha passes a captcha value to this lambda.
                showCaptcha(this.applicationContext) { captcha ->

                    val token = AppPreferences.getToken(applicationContext)
                    val promo = promoET.text.toString()
                    val name = result.signInAccount!!.displayName.toString()
                    val link = result.signInAccount!!.photoUrl?.toString() ?: ""
                    val accID = result.signInAccount!!.id.toString()
                    // The !! throws if no advertising ID has been stored yet, so this path depends
                    // on getGAID having completed earlier.
                    val gaid = AppPreferences.getGaid(applicationContext)!!

                    // The arguments are positional, and the fixed strings "android" and "false"
                    // are sent with every registration alongside the account and device values.
                    upmobApi.registerEmployer(
                        captcha,
                        token,
                        device,
                        "android",
                        promo,
                        name,
                        link,
                        "false",
                        accID,
                        gaid
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            L.d("registerEmployer = $it")
                            // Only a status of exactly "OK" opens MainActivity. Any other status
                            // is shown as a long toast and the user stays here.
                            if (it.status == "OK") {
                                val intent = Intent(this, MainActivity::class.java)
                                startActivity(intent)
                            } else
                                Toast.makeText(this.applicationContext, it.status, Toast.LENGTH_LONG)
                                    .show()
                        }, {
                            // Request or parsing errors send the user to the connection check and
                            // are logged.
                            checkConnection(this.applicationContext)
                            it.printStackTrace()
                            L.d("printStackTrace = ${it.localizedMessage}")
                        })

                }
                // This runs right after showCaptcha is called, not after registration. An account
                // without a photo saves an empty avatar URL.
                try {
                    // The catch keeps a failure while saving these profile fields from escaping
                    // onActivityResult.
                    AppPreferences.setEmail(applicationContext, result.signInAccount!!.email.toString())
                    AppPreferences.setAvatarURL(applicationContext, result.signInAccount!!.photoUrl?.toString() ?: "")
                    AppPreferences.setAccountName(applicationContext, result.signInAccount!!.displayName.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess)
            result.signInAccount
    }

    private fun signIn() {
        // The returned intent opens the Google account chooser, whose result arrives in
        // onActivityResult tagged with RC_SIGN_IN.
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Failures are only logged, with no retry or resolution.
        Log.d(TAG, "onConnectionFailed:$connectionResult")
    }

    private fun showDialogGoogleAccount() {
        // Continue starts signIn and Cancel only closes the dialog; tapping outside does not
        // dismiss it.
        MaterialDialog.Builder(this)
            .titleColor(ContextCompat.getColor(this, R.color.black_alpha_70))
            .title(getString(R.string.dialog_login))
            .btnStackedGravity(GravityEnum.END)
            .positiveText(getString(R.string.cont))
            .onPositive { _, _ -> signIn() }
            .negativeText(getString(R.string.cancel))
            .onNegative { _, _ -> }
            .canceledOnTouchOutside(false)
            .build().show()
    }

    companion object {
        private var TAG = "SignInActivity"
        /**
         * Must match the request-code check in onActivityResult.
         */
        private var RC_SIGN_IN = 9001
        private val INITIAL_PERMS = arrayOf(Manifest.permission.GET_ACCOUNTS)
        private const val PERMISSION_REQUEST = 1
    }
}
