/*
 * Outcome of an upload: the stored file or an error message.
 */
package com.seldaro.media

import com.seldaro.core.feature.mediaFile.model.MediaFile

sealed class UploadResult {
    class Success(val mediaFile: MediaFile) : UploadResult()
    class Error(val message: String) : UploadResult()
}
