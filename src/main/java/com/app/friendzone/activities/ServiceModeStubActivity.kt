/*
 * Shows a fixed screen from activity_service_mode_stub, with no logic beyond inflating that
 * layout.
 */
package com.app.friendzone.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.friendzone.R

/**
 * Заглушка приложения
 */
class ServiceModeStubActivity : AppCompatActivity() {

    // Обработчик создания экрана
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_mode_stub)
    }
}
