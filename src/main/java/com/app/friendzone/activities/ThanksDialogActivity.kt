/*
 * Shows a thank-you dialog layout whose only action, the OK button, closes it;
 * WatchAdPurchaseDialogActivity opens it once a subscription is recorded.
 */
package com.app.friendzone.activities

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R

class ThanksDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thenks_dialog)

        findViewById<Button>(R.id.buttonOk).setOnClickListener {
            finish()
        }
    }
}
