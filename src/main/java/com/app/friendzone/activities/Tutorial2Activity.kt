/*
 * Two-page tutorial in a ViewFlipper that the user pages through by swiping. The button clears the
 * whole task and opens HomeActivity as its new root.
 */
package com.app.friendzone.activities

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R
import com.app.friendzone.ui.MontserratRegularButton

class Tutorial2Activity : AppCompatActivity(R.layout.activity_tutorial2) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<MontserratRegularButton>(R.id.understoodButton).setOnClickListener {
            // NEW_TASK with CLEAR_TASK removes every earlier activity, so Back from Home does not
            // return to the tutorial.
            startActivity(Intent(this, HomeActivity::class.java).also { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
            finish()
        }
    }

    /**
     * The x of the touch-down is kept in lastX and compared with the x of the lift. For example,
     * down at 100 and up at 300 counts as a rightward swipe. The method returns false in every
     * branch, and equal x values change nothing.
     */
    override fun onTouchEvent(touchevent: MotionEvent): Boolean {
        when (touchevent.action) {
            MotionEvent.ACTION_DOWN -> lastX = touchevent.x
            MotionEvent.ACTION_UP -> {
                val currentX = touchevent.x
                if (lastX < currentX) {
                    // On child 0, a rightward swipe is ignored; from child 1 it calls showNext
                    // with the from-left animations.
                    if (findViewById<ViewFlipper>(R.id.view_flipper).displayedChild == 0)
                        return false
                    findViewById<ViewFlipper>(R.id.view_flipper).setInAnimation(this, R.anim.slide_in_from_left)
                    findViewById<ViewFlipper>(R.id.view_flipper).setOutAnimation(this, R.anim.slide_out_to_right)
                    findViewById<ViewFlipper>(R.id.view_flipper).showNext()
                }
                if (lastX > currentX) {
                    // On child 1, a leftward swipe is ignored; from child 0 it calls showPrevious.
                    if (findViewById<ViewFlipper>(R.id.view_flipper).displayedChild == 1)
                        return false
                    findViewById<ViewFlipper>(R.id.view_flipper).setInAnimation(this, R.anim.slide_in_from_right)
                    findViewById<ViewFlipper>(R.id.view_flipper).setOutAnimation(this, R.anim.slide_out_to_left)
                    findViewById<ViewFlipper>(R.id.view_flipper).showPrevious()
                }
            }
        }

        return false
    }

    private var lastX: Float = 0.toFloat()
}
