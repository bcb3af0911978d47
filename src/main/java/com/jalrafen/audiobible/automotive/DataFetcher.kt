/*
 * ExoPlayer drives each instance through open, repeated reads and close. open sends one blocking
 * request, keeps the response and its body stream, and works out how many bytes remain. read hands
 * out bytes until that count or the stream runs out, and close ends the transfer and drops the
 * response. getUri and getResponseHeaders report on the kept response.
 */
package com.jalrafen.audiobible.automotive

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource

import java.io.IOException
import java.io.InputStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Stream source of the car player: fetches the media over the service's OkHttp client (which logs
 * every stream request through StreamDebugInterceptor), asking for the spec's byte range. A failed
 * response surfaces as InvalidResponseCodeException with its body, which PlaybackErrorListener
 * reports.
 */
@UnstableApi class DataFetcher(private val client: OkHttpClient, private val userAgent: String) : BaseDataSource(true) {

	/**
	 * Every data source it creates shares the one client, and with it the logging interceptor.
	 */
	class Factory(private val client: OkHttpClient, private val userAgent: String) : DataSource.Factory {
		override fun createDataSource(): DataSource = DataFetcher(client, userAgent)
	}

	private var dataSpec: DataSpec? = null
	private var response: Response? = null
	private var stream: InputStream? = null
	/**
	 * LENGTH_UNSET means the length is unknown, so reads go on until the stream ends.
	 */
	private var bytesRemaining = C.LENGTH_UNSET.toLong()
	private var opened = false

	@Throws(IOException::class)
	override fun open(dataSpec: DataSpec): Long {
		this.dataSpec = dataSpec
		transferInitializing(dataSpec)

		val builder = Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent)
		if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
			// Position 1000 with length 500 asks for bytes=1000-1499. With an unset length the end
			// is left open, as bytes=1000-.
			val end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) (dataSpec.position + dataSpec.length - 1).toString() else ""
			builder.header("Range", "bytes=${dataSpec.position}-$end")
		}
		val response = client.newCall(builder.build()).execute()
		this.response = response

		if (!response.isSuccessful) {
			// The body and headers are taken before the response is closed, since closing drops
			// them.
			val body = response.body?.bytes() ?: ByteArray(0)
			val headers = response.headers.toMultimap()
			closeResponse()
			throw HttpDataSource.InvalidResponseCodeException(response.code, response.message, null, headers, dataSpec, body)
		}

		val input = response.body!!.byteStream()
		// A server that ignores the range answers 200 with the whole body: skip to the position.
		var skipped = 0L
		// A 206 answer already starts at the position. skip may stop short, hence the loop, and a
		// result of 0 or less ends it early with skipped below the position.
		if (response.code == 200 && dataSpec.position > 0) {
			while (skipped < dataSpec.position) {
				val n = input.skip(dataSpec.position - skipped)
				if (n <= 0) break
				skipped += n
			}
		}
		stream = input

		val contentLength = response.body!!.contentLength()
		// A 200 body of 5000 bytes with 1000 skipped and an unset length leaves 4000. A spec
		// length that is given is used as is.
		bytesRemaining = when {
			dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
			contentLength >= 0 -> contentLength - skipped
			else -> C.LENGTH_UNSET.toLong()
		}
		// Marks that close still owes transferEnded for this open.
		opened = true
		transferStarted(dataSpec)
		return bytesRemaining
	}

	@Throws(IOException::class)
	override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
		if (length == 0) return 0
		if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
		// With 300 bytes left and a 4096-byte request, only 300 bytes are read.
		val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), bytesRemaining).toInt()
		val read = stream!!.read(buffer, offset, toRead)
		if (read == -1) return C.RESULT_END_OF_INPUT
		if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
		bytesTransferred(read)
		return read
	}

	/**
	 * Prefers the URL of the final response's request, after any redirects. Before open or after
	 * close, it falls back to the spec's URI.
	 */
	override fun getUri(): Uri? = response?.request?.url?.toString()?.let { Uri.parse(it) } ?: dataSpec?.uri

	override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

	override fun close() {
		if (opened) {
			opened = false
			transferEnded()
		}
		closeResponse()
	}

	/**
	 * Also used on open's failure path, so a thrown error leaves no response held.
	 */
	private fun closeResponse() {
		response?.close()
		response = null
		stream = null
	}
}
