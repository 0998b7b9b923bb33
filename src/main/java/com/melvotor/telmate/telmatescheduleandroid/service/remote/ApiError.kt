/*
 * DataHandler case that carries only a nullable message and no data.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote

data class ApiError<out T>(val message: String?): DataHandler<T>()
