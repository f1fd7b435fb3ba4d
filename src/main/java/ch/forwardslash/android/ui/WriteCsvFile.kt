/*
 * Any exception from opening or writing the stream is caught and turned into false, so callers
 * only need to branch on the Boolean.
 */
package ch.forwardslash.android.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * Writes the CSV to a content Uri on the IO dispatcher, or returns false if the file cannot be written.
 */
internal suspend fun writeCsvFile(context: Context, uri: Uri, csv: String): Boolean =
  withContext(Dispatchers.IO) {
    runCatching {
      // A null stream from the resolver also counts as failure and returns false without writing
      // anything.
      val stream = context.contentResolver.openOutputStream(uri) ?: return@runCatching false
      // use closes the writer and stream even if write throws, and closing flushes the buffer, so
      // a failure there also yields false.
      BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8)).use { writer ->
        writer.write(csv)
      }
      true
    }.getOrDefault(false)
  }
