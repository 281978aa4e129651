/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.melrebex.broker.kernel.serivce.information;

public class ServiceRoot {
}
