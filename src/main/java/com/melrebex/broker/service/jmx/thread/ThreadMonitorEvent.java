/*
 * Declares an empty class with no fields or methods.
 */
package com.melrebex.broker.service.jmx.thread;

public class ThreadMonitorEvent {}
