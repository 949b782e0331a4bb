/*
 * Plain JUnit tests, with no Android runtime, of AppErrorMessages' wording for statuses and
 * exception types, UrlPolicy's checks on panel, survey, return and verification links, and
 * LanguageChoice.resolve's order of preference.
 */
package com.teltania.surveyors

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the app rests on: error wording, link policy and language choice. */
class RulesTest {
    /**
     * A socket timeout, 408 and 504 share one message, as do 500 and 503; an unlisted status such
     * as 418 gets the general text, and an ApiFailure is worded by its status.
     */
    @Test fun failuresReadInTheSurveyorsWords() {
        val timeout = AppErrorMessages.forError(SocketTimeoutException())
        assertEquals(timeout, AppErrorMessages.http(408))
        assertEquals(timeout, AppErrorMessages.http(504))
        assertEquals(AppErrorMessages.http(500), AppErrorMessages.http(503))
        assertEquals("We could not complete this request. Please try again or contact the team.", AppErrorMessages.http(418))
        assertEquals(AppErrorMessages.http(429), AppErrorMessages.forError(ApiFailure(429, "")))
        assertTrue(AppErrorMessages.forError(UnknownHostException()).startsWith("We could not connect."))
        assertTrue(AppErrorMessages.forError(SSLException("")).startsWith("We could not establish a secure connection."))
        // No panel listening is an interrupted connection.
        assertEquals(AppErrorMessages.forError(IOException()), AppErrorMessages.forError(ConnectException()))
        assertTrue(AppErrorMessages.forError(IOException()).startsWith("The connection was interrupted."))
        assertTrue(AppErrorMessages.forError(IllegalStateException()).startsWith("Something went wrong."))
    }

    /**
     * A panel URL must match the configured scheme, host and port and carry no user info; plain
     * http passes only when the second argument is true, and then only on the same port.
     */
    @Test fun panelLinksAreSecureAndOnThePanel() {
        val policy = UrlPolicy("https://panel.example")
        assertTrue(policy.isPanelUrl("https://panel.example/mobile/v1/state"))
        listOf("http://panel.example/", "https://other.example/", "https://me@panel.example/", "https://panel.example:8443/")
            .forEach { assertFalse(it, policy.isPanelUrl(it)) }
        val local = "http://127.0.0.1:8000/mobile/v1/state"
        assertTrue(UrlPolicy("http://127.0.0.1:8000", true).isPanelUrl(local))
        assertFalse(UrlPolicy("http://127.0.0.1:8000", false).isPanelUrl(local))
        assertFalse(UrlPolicy("http://127.0.0.1:8000", true).isPanelUrl("http://127.0.0.1:8001/"))
    }

    @Test fun surveyReturnAndVerificationLinks() {
        val policy = UrlPolicy("https://panel.example")
        // A survey link must keep the start URL's scheme and host.
        assertTrue(policy.isSurveyNavigationUrl("https://survey.example/q/2", "https://survey.example/start"))
        assertFalse(policy.isSurveyNavigationUrl("https://elsewhere.example/q", "https://survey.example/start"))
        assertFalse(policy.isSurveyNavigationUrl("http://survey.example/q/2", "https://survey.example/start"))
        // A return link may carry an attempt id or none, must end in a known outcome, and may have
        // no fragment.
        assertTrue(policy.isSurveyReturnUrl("https://panel.example/survey-attempts/a1/end/complete"))
        assertTrue(policy.isSurveyReturnUrl("https://panel.example/survey-attempts/end/quotafull"))
        assertFalse(policy.isSurveyReturnUrl("https://panel.example/survey-attempts/a1/end/complete#x"))
        assertFalse(policy.isSurveyReturnUrl("https://panel.example/survey-attempts/a1/end/other"))
        // A verification link needs this 40-character hash on the panel host; 39 characters or
        // another host fail, while a query string is allowed.
        val hash = "0123456789abcdef0123456789abcdef01234567"
        assertTrue(policy.isVerificationUrl("https://panel.example/email/verify/12/$hash?expires=1"))
        assertFalse(policy.isVerificationUrl("https://panel.example/email/verify/12/${hash.drop(1)}"))
        assertFalse(policy.isVerificationUrl("https://other.example/email/verify/12/$hash"))
    }

    /**
     * A saved "fr" wins; a saved code the app does not offer, such as "de", falls through to the
     * device's "ar", and an unsupported device language ends in English.
     */
    @Test fun aSavedLanguageWinsThenTheDeviceThenEnglish() {
        assertEquals("fr", LanguageChoice.resolve("fr", "ar"))
        assertEquals("ar", LanguageChoice.resolve("", "ar"))
        assertEquals("ar", LanguageChoice.resolve("de", "ar"))
        assertEquals("en", LanguageChoice.resolve("", "de"))
    }
}
