package com.teltania.surveyors

/** An HTTP failure that keeps its status, so screens can map it to a friendly message. */
class ApiFailure(val status: Int, message: String) : Exception(message)
