/*
 * Shows the image whose URL arrives in the "avatar" extra, circle-cropped to fill the img view.
 * Leaving the screen, either through the system back action or backClick, closes it with a fade
 * transition.
 */
package com.app.friendzone.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.app.friendzone.R
import com.app.friendzone.extensions.Try
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.activity_full_image.*

class FullImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)
        Try {
            val avatar = intent.getStringExtra("avatar")
            // DiskCacheStrategy.NONE fetches the image again on each open; a half-size thumbnail
            // shows first, and the placeholder is used if loading fails.
            Glide
                .with(this)
                .load(avatar)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.placeholder)
                .thumbnail(0.5f)
                .override(img.width, img.height)
                .into(img)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade overrides the default transition for the closing activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun backClick(v: View) {
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
