package com.alrara.school.diary

/**
 * Browser User-Agent strings sent to the site; one is picked at random for each request.
 */
object RandomUserAgent {
    private val userAgents = listOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    )

    /**
     * Each call picks on its own, so two requests in one session may send different browsers. The
     * list must stay non-empty, because random() throws on an empty list.
     */
    fun generateRandomUserAgent(): String = userAgents.random()
}
