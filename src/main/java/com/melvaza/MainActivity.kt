/*
 * Shows MainScreen and asks UpdateManager for an update check on each creation, then hands
 * activity results back to UpdateManager, whose install permission screen returns here.
 */
package com.melvaza

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melvaza.ui.main.MainScreen
import com.melvaza.updates.UpdateManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen() }
        UpdateManager.check(this, false)
    }

    // UpdateManager starts the install permission screen with startActivityForResult.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UpdateManager gets only the request code, not resultCode or data.
        UpdateManager.onActivityResult(this, requestCode)
    }
}
