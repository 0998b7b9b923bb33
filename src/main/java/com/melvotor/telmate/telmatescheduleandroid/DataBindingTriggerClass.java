/*
 * Declares an empty public class with no fields or methods.
 */
package com.melvotor.telmate.telmatescheduleandroid;

public class DataBindingTriggerClass {
}
