/*
 * Runs a welcome screen whose ViewFlipper of pages turns on its own, can be swiped by hand, and
 * offers Facebook, Google, register and login entry points. Shortly after onCreate, pageSwitcher
 * starts a Timer whose RemindTask flips the pager on the UI thread. The first touch cancels that
 * timer, and swipes then move the pages. Both paths call showDisplayedPoint to keep four indicator
 * dots in step. onActivityResult passes results to the Facebook callback manager when that flow is
 * active, and otherwise to the Google handler.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.extensions.Try
import com.app.friendzone.ui.MontserratRegularTextView
import com.app.friendzone.utils.signers.FacebookAuth
import com.app.friendzone.utils.signers.GoogleAuth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.Timer
import java.util.TimerTask

class WelcomeActivity : AppCompatActivity() {

    val numPages = 4
    var page = 0

    private var timer: Timer? = null

    /**
     * X position of the last ACTION_DOWN; ACTION_UP compares against it to tell the swipe
     * direction.
     */
    private var lastX: Float = 0F
    /**
     * Kept as fields so onActivityResult can reach the sign-in object that the button click
     * created.
     */
    private var googleAuth: GoogleAuth? = null
    private var facebookAuth: FacebookAuth? = null

    companion object {
        private const val PAGE_SWITCHER_DELAY = 4000L
        private const val FIRST_SWITCHER_DELAY = 2500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        Try {
            val welcomeTerms = findViewById<MontserratRegularTextView>(R.id.welcome_terms)
            welcomeTerms.text = Html.fromHtml(getString(R.string.welcome_terms_and_privacy_policy))
            // The first flip happens 2.5 s after creation, because the timer's own first run has
            // zero delay; later flips follow every 4 s.
            Handler().postDelayed({ pageSwitcher() }, FIRST_SWITCHER_DELAY)
            findViewById<MontserratRegularTextView>(R.id.welcome_terms).setOnClickListener {
                startActivity(Intent(this, BrowserActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so RemindTask no longer posts view updates once the activity is gone.
        timer?.cancel()
    }

    internal fun pageSwitcher() {
        Try {
            timer = Timer()
            timer!!.scheduleAtFixedRate(RemindTask(), 0, PAGE_SWITCHER_DELAY)
        }
    }

    /**
     * Runs on the Timer's background thread, so all view work is handed to runOnUiThread.
     */
    inner class RemindTask : TimerTask() {
        override fun run() {
            runOnUiThread {
                Try {
                    if (page >= numPages) {
                        page = 0
                    } else {
                        findViewById<ViewFlipper>(R.id.view_flipper)
                                .setInAnimation(this@WelcomeActivity, R.anim.slide_in_from_right)
                        findViewById<ViewFlipper>(R.id.view_flipper)
                                .setOutAnimation(this@WelcomeActivity, R.anim.slide_out_to_left)
                        // showPrevious wraps from child 0 to the last child, so the automatic
                        // flips walk backwards through the child indexes.
                        findViewById<ViewFlipper>(R.id.view_flipper).showPrevious()
                        showDisplayedPoint()
                    }
                }
            }
        }
    }

    override fun onTouchEvent(touchevent: MotionEvent): Boolean {
        try {
            // Any touch event cancels the automatic flipping, and nothing here restarts it.
            timer?.cancel()
            when (touchevent.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = touchevent.x
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ViewFlipper>(R.id.view_flipper).setInAnimation(this, R.anim.slide_in_from_left)
                    findViewById<ViewFlipper>(R.id.view_flipper).setOutAnimation(this, R.anim.slide_out_to_right)

                    // Finger moved right, for example from x=100 down to x=300 up: the flipper
                    // shows the next child, unless child 0 is showing.
                    if (lastX < touchevent.x) {
                        if (findViewById<ViewFlipper>(R.id.view_flipper).displayedChild == 0) return false
                        findViewById<ViewFlipper>(R.id.view_flipper).showNext()
                    }
                    // Finger moved left: the flipper shows the previous child, unless child 1 is
                    // showing. Equal x values move nothing.
                    if (lastX > touchevent.x) {
                        if (findViewById<ViewFlipper>(R.id.view_flipper).displayedChild == 1) return false
                        findViewById<ViewFlipper>(R.id.view_flipper).showPrevious()
                    }
                    showDisplayedPoint()
                }
            }
        } catch (e: Exception) {
        }
        // Always returns false, including after a caught exception.
        return false
    }

    internal fun showDisplayedPoint() {
        Try {
            // Dots are lit in the reverse of the child index: child 0 lights point1, 3 lights
            // point2, 2 lights point3 and 1 lights point4. This makes the backward flips appear to
            // advance left to right. Any other index falls to the else branch and lights point1.
            when (findViewById<ViewFlipper>(R.id.view_flipper).displayedChild) {
                1 -> {
                    findViewById<ImageView>(R.id.point1).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point2).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point3).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point4).setImageResource(R.drawable.point_on)
                }
                2 -> {
                    findViewById<ImageView>(R.id.point1).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point2).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point3).setImageResource(R.drawable.point_on)
                    findViewById<ImageView>(R.id.point4).setImageResource(R.drawable.point_off)
                }
                3 -> {
                    findViewById<ImageView>(R.id.point1).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point2).setImageResource(R.drawable.point_on)
                    findViewById<ImageView>(R.id.point3).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point4).setImageResource(R.drawable.point_off)
                }
                else -> {
                    findViewById<ImageView>(R.id.point1).setImageResource(R.drawable.point_on)
                    findViewById<ImageView>(R.id.point2).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point3).setImageResource(R.drawable.point_off)
                    findViewById<ImageView>(R.id.point4).setImageResource(R.drawable.point_off)
                }

            }
        }
    }

    fun toFacebookClick(v: View) {
        Try {
            // Each click builds a new FacebookAuth and replaces the earlier one, so only the
            // latest flow gets results.
            facebookAuth = FacebookAuth(this)
            facebookAuth?.start()
        }
    }

    fun signGoogle(v: View) {
        Try {
            googleAuth = GoogleAuth(this)
            googleAuth?.start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Try {
            // Facebook takes priority: when its flow is active, the result goes only to its
            // callback manager, and return@Try skips the Google check.
            if (facebookAuth?.isFB == true) {
                facebookAuth?.callbackManager?.onActivityResult(requestCode, resultCode, data)
                return@Try
            }
            when (requestCode) {
                // Only the Google sign-in request code is handled; every other code is ignored.
                GoogleAuth.SIGN_IN_RC -> googleAuth?.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data))
            }
        }
    }

    fun toRegisterClick(v: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    fun toLoginClick(v: View) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

}
