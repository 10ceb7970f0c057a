/*
 * Carries a user-facing error message plus the HTTP status, or 0 otherwise.
 */
package com.evsalor.app.data

class ApiException(message: String, val code: Int = 0) : Exception(message)
