// Stand-in for com.google.android.gms:play-services-mlkit-document-scanner, which is not served
// here: only the members the app calls, behaving like a device without the document scanner
// module (getStartScanIntent fails, so the app shows its fallback message).
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException

interface GmsDocumentScanner {
    fun getStartScanIntent(activity: Activity): Task<IntentSender>
}

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setResultFormats(resultFormat: Int, vararg additionalResultFormats: Int): Builder = this
        fun build(): GmsDocumentScannerOptions = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
    }
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = object : GmsDocumentScanner {
        override fun getStartScanIntent(activity: Activity): Task<IntentSender> =
            Tasks.forException(MlKitException("Document scanner module not available", MlKitException.UNAVAILABLE))
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        // Without the module no scan ever returns, so no intent carries a result.
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? = null
    }
}
