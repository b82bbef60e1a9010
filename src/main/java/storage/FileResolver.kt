/*
 * Resolves child files under a parent, and cache files that may fail with IOException.
 */
package storage

import android.content.Context

import java.io.File
import java.io.IOException

interface FileResolver {
    fun resolveChildFile(parentFile: File, childFile: String): File

    @Throws(IOException::class)
    fun resolveCacheFile(context: Context, fileName: String): File
}
