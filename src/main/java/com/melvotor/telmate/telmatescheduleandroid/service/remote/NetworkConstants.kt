package com.melvotor.telmate.telmatescheduleandroid.service.remote

/**
 * This object will hold network constants
 */
object NetworkConstants {
    /**
     * The same code that BaseResponseCallAdapter sets on its error responses.
     */
    const val OKHTTP_EXCEPTION = 9999 // user defined code used to define OKHttp exceptions.
}
