/*
 * Sealed result base; covariant out T lets DataHandler<Child> stand as DataHandler<Parent>.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.remote

sealed class DataHandler<out T>
