package com.app.friendzone.activities

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R

/**
 * The View parameter of toInterestClick is the form android:onClick needs. The screen stays on the
 * back stack after forwarding the received "name" extra to InterestsActivity.
 */
class Tutorial1Activity : AppCompatActivity(R.layout.activity_tutorial1) {
    fun toInterestClick(v: View) {
        val intent = Intent(this, InterestsActivity::class.java)
        intent.putExtra("name", getIntent().getStringExtra("name"))
        startActivity(intent)
    }
}
