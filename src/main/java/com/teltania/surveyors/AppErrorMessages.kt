/*
 * Turns failures into text a surveyor can act on: http maps an HTTP status to a message, and
 * forError sends an ApiFailure to http by its status and sorts other errors by exception type.
 */
package com.teltania.surveyors

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/** Converts technical failures into language that a field surveyor can act on. */
object AppErrorMessages {
    /**
     * The first matching branch wins, so 504 gets the timeout text from the 408 branch and not the
     * 500..599 range. A status of 503 falls to that range, and an unlisted status such as 400 gets
     * the generic text.
     */
    fun http(status: Int): String = when (status) {
        401 -> "Your sign-in could not be confirmed. Please sign in again and check your email and password."
        403 -> "This action is not available for your account. Contact the team if you need help."
        404 -> "This service is unavailable. Please contact the team to check the app and server versions."
        408, 504 -> "The connection timed out. Check your internet connection and try again."
        419 -> "Your session has expired. Please try again or sign in again."
        422 -> "Please check the information you entered and try again."
        429 -> "Too many requests. Please wait a minute before trying again."
        in 500..599 -> "The service is temporarily unavailable. Please try again later."
        else -> "We could not complete this request. Please try again or contact the team."
    }

    /**
     * Checks run top to bottom. UnknownHostException, SocketTimeoutException and SSLException are
     * all IOException subclasses, so the IOException branch must stay below them or their specific
     * messages would never be chosen.
     */
    fun forError(error: Throwable): String = when {
        error is ApiFailure -> http(error.status)
        error is UnknownHostException ->
            "We could not connect. Check your mobile data or Wi-Fi, then try again."
        error is SocketTimeoutException ->
            "The connection timed out. Check your internet connection and try again."
        error is SSLException ->
            "We could not establish a secure connection. Please try again later or contact the team."
        error is IOException ->
            "The connection was interrupted. Check your internet connection and try again."
        else ->
            "Something went wrong. Please try again. If it continues, contact the team."
    }
}
