/*
 * Turns an incoming intent into two Compose state fields that the root composable reads.
 * handleIntent runs in onCreate before setContent, and again from onNewIntent. A link whose path
 * starts with /c/ is decoded into a vCard string. Otherwise a VIEW or SEND intent's URI is read as
 * text and parsed into contacts. Both fields are mutableStateOf, so a later intent recomposes the
 * app with the new values.
 */
package org.renlero.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.renlero.app.data.ParsedContact
import org.renlero.app.data.VCFUtils
import org.renlero.app.ui.theme.RenleRoTheme

class MainActivity : ComponentActivity() {
    /**
     * Both fields stay null until a matching intent arrives. They are never cleared here, and a
     * later intent only overwrites the field its branch sets.
     */
    private var pendingDeepLinkVcf by mutableStateOf<String?>(null)
    private var pendingVcfContacts by mutableStateOf<List<ParsedContact>?>(null)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Check for intent data
        handleIntent(intent)
        
        enableEdgeToEdge()
        setContent {
            RenleRoTheme {
                RenleRoApp(
                    incomingVcfContacts = pendingVcfContacts,
                    incomingDeepLinkVcf = pendingDeepLinkVcf
                )
            }
        }
    }
    
    /**
     * Updates only the pending fields; setContent is not called again here. They are Compose state,
     * so the composition reads their new values.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
    
    /**
     * A null intent changes nothing. The link branch returns early, so a matching link never
     * reaches the file branch and leaves pendingVcfContacts as it was.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        
        val data = intent.data
        
        // Handle cards.example deep link
        if (data != null && data.host == "cards.example" && data.path?.startsWith("/c/") == true) {
            pendingDeepLinkVcf = VCFUtils.decodeRenleRoUrl(data.toString())
            return
        }
        
        // Handle VCF file
        if (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_SEND) {
            // For VIEW the URI comes from data. For SEND, data is typically null, so the stream
            // extra is used instead.
            val uri = intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            
            if (uri != null) {
                // Any exception while opening, reading or parsing leaves pendingVcfContacts at its
                // earlier value.
                try {
                    // The whole stream is read into one string, and use closes it. If
                    // openInputStream returns null, no field is set.
                    val content = contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                    if (content != null) {
                        pendingVcfContacts = VCFUtils.parseMultipleVCards(content)
                    }
                } catch (e: Exception) {
                    // Silently handle errors
                }
            }
        }
    }
}
