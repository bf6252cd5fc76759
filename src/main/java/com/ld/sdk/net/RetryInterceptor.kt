/*
 * Reissues a request inside the OkHttp chain when the response is not successful or when an
 * attempt throws SocketException or SocketTimeoutException. intercept builds a RetryState, which
 * makes the first attempt, then calls retry while shouldRetry holds, so proceed runs at most four
 * times in the loop. Each RetryState lives for one intercept call and tracks the current response
 * and the retry count. Any other IOException, and the interrupt raised during a wait, escapes at
 * once and ends the retries.
 */
package com.ld.sdk.net

import com.ld.sdk.util.LDLog
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The first attempt runs here, so an exception that is not caught by executeAttempt leaves
        // intercept before any retry.
        val retryWrapper = createRetryState(chain)
        while (retryWrapper.shouldRetry()) {
            retryWrapper.retry(chain)
        }
        // Null only if the last attempt threw. In that case one more unguarded attempt is made and
        // its exception propagates.
        return retryWrapper.getLastResponse() ?: chain.proceed(chain.request())
    }

    /**
     * 创建重试包装对象并执行首次请求
     */
    @Throws(IOException::class)
    private fun createRetryState(chain: Interceptor.Chain): RetryState {
        val request = chain.request()
        val retryWrapper = RetryState(request)
        retryWrapper.executeAttempt(chain)
        return retryWrapper
    }


    class RetryState(private var request: Request) {
        private var lastResponse: Response? = null
        private var attemptCount: Int = 0
        /**
         * Counts retries after the first attempt, not total attempts.
         */
        private val maxRetries = 3             // 最大重试次数
        private val baseDelayMs = 3000L        // 基础等待时间（毫秒）
        private val delayStepMs = 5000L        // 每次重试增加的时间

        fun getLastResponse(): Response? {
            return lastResponse
        }

        private fun isLastResponseSuccessful(): Boolean {
            return lastResponse?.isSuccessful == true
        }


        fun shouldRetry(): Boolean {
            // If a later attempt throws, lastResponse is null: the earlier response was closed
            // before it.
            return !isLastResponseSuccessful() && attemptCount < maxRetries
        }

        @Throws(IOException::class)
        fun retry(chain: Interceptor.Chain) {
            // Incremented before the wait, so the delay uses a count starting at 1.
            attemptCount++
            LDLog.e("RetryInterceptor 重试第${attemptCount}次")
            // OkHttp makes no new request while the earlier response is still open.
            lastResponse?.close()
            // Cleared so a response closed above is never returned by getLastResponse.
            lastResponse = null
            performDelayedRetry(attemptCount)
            executeAttempt(chain)
        }

        @Throws(IOException::class)
        fun executeAttempt(chain: Interceptor.Chain) {
            val currentUrl = request.url.toUrl().path
            // proceed either returns or throws, so in the catch blocks response is still null and
            // the log shows null code and message.
            var response: Response? = null
            try {
                response = chain.proceed(request)
                lastResponse = response
            } catch (e: SocketException) {
                logRequestError(e, currentUrl, response?.code, response?.message)
            } catch (e: SocketTimeoutException) {
                logRequestError(e, currentUrl, response?.code, response?.message)
            }
        }

        private fun performDelayedRetry(attemptCount: Int) {
            // Grows linearly: attempts 1, 2 and 3 wait 3000, 8000 and 13000 ms, which is 24 s of
            // blocked thread in the worst case.
            val waitTimeMs = baseDelayMs + (attemptCount - 1) * delayStepMs
            try {
                Thread.sleep(waitTimeMs)
            } catch (e: InterruptedException) {
                LDLog.e(e)
                // Keeps the interrupt and stops retrying.
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
        }

        private fun logRequestError(e: Exception, url: String, code: Int?, message: String?) {
            LDLog.e("onRequestError: url = $url, code = $code , message  = $message , e = $e")
        }

    }
}
