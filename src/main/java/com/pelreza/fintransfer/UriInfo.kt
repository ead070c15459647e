/*
 * Reads a content URI's display name, byte size and MIME type through the ContentResolver. Any
 * value the provider omits falls back to a fixed name, a size of -1 or application/octet-stream.
 */
package com.pelreza.fintransfer

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

import java.io.IOException

data class UriInfo(val name: String, val size: Long, val mime: String) {
    companion object {
        @Throws(IOException::class)
        fun read(resolver: ContentResolver, uri: Uri): UriInfo {
            var name = "tiedosto.bin"
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIdx >= 0) name = c.getString(nameIdx) ?: name
                    // The size stays at -1 when the column is absent or null, so -1 means unknown.
                    if (sizeIdx >= 0 && !c.isNull(sizeIdx)) size = c.getLong(sizeIdx)
                }
            }
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            return UriInfo(name, size, mime)
        }
    }
}
