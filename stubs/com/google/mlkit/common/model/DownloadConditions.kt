// Stand-in for ML Kit's DownloadConditions (com.google.mlkit.common.model), which is not served:
// the translation stand-in downloads nothing, so there are no conditions to hold.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
