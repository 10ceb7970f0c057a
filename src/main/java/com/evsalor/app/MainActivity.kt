/*
 * Starts the app: Session.init(this) runs before setContent, so the session is ready by the time
 * AppRoot first composes inside EvsaLorTheme.
 */
package com.evsalor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evsalor.app.data.Session
import com.evsalor.app.ui.AppRoot
import com.evsalor.app.ui.theme.EvsaLorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        setContent { EvsaLorTheme { AppRoot() } }
    }
}
