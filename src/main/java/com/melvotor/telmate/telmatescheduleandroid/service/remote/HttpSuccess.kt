/*
 * DataHandler case that carries a non-optional data value of type T.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote

data class HttpSuccess<out T>(val data: T) : DataHandler<T>()
