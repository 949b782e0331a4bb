/*
 * Judges URL strings against the host of the base URL; each check parses with java.net.URI inside
 * runCatching, so a string that throws yields false. isSecureWebUrl is the shared https base,
 * isPanelUrl adds the panel-host match, and the return and verification checks add exact path
 * patterns on top.
 */
package com.teltania.surveyors

import java.net.URI

class UrlPolicy(
    baseUrl: String,
    private val allowLocalTest: Boolean = false,
) {
    private val panelHost = URI(baseUrl).host

    fun isSecureWebUrl(url: String): Boolean =
        runCatching {
            val uri = URI(url)
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port == 443)
        }.getOrDefault(false)

    fun isSurveyNavigationUrl(
        url: String,
        launchUrl: String,
    ): Boolean =
        runCatching {
            val destination = URI(url)
            val launch = URI(launchUrl)
            isSecureWebUrl(url) &&
                isSecureWebUrl(launchUrl) &&
                destination.host.equals(launch.host, ignoreCase = true)
        }.getOrDefault(false)

    fun isSurveyReturnUrl(url: String): Boolean =
        runCatching {
            val uri = URI(url)
            isPanelUrl(url) &&
                uri.rawFragment == null &&
                uri.rawPath.matches(Regex("/survey-attempts/(?:[^/]+/)?end/(?:complete|screenout|quotafull)"))
        }.getOrDefault(false)

    fun isVerificationUrl(url: String): Boolean =
        runCatching {
            val uri = URI(url)
            isPanelUrl(url) &&
                uri.rawFragment == null &&
                uri.path.matches(Regex("/email/verify/[^/]+/[a-f0-9]{40}"))
        }.getOrDefault(false)

    fun isPanelUrl(url: String): Boolean =
        runCatching {
            val uri = URI(url)
            // Plain http is accepted only for a local test panel on 127.0.0.1:8000.
            (isSecureWebUrl(url) ||
                (allowLocalTest &&
                    panelHost == "127.0.0.1" &&
                    uri.scheme == "http" &&
                    uri.host == "127.0.0.1" &&
                    uri.port == 8000 &&
                    uri.rawUserInfo == null)) &&
                uri.host.equals(panelHost, ignoreCase = true)
        }.getOrDefault(false)
}
