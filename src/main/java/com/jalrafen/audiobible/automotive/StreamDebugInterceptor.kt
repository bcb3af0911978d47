/*
 * Logs the status code, URL and User-Agent of each request that passes through the client once the
 * call returns, and hands back the response untouched.
 */
package com.jalrafen.audiobible.automotive

import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class StreamDebugInterceptor : Interceptor {
	@Override
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		val request: Request = chain.request()
		val response: Response = chain.proceed(request)

		val code = response.code
		val url = request.url
		val ua = request.header("User-Agent")

		Log.d("StreamDebug", "$code $url UA=$ua")

		return response
	}
}
