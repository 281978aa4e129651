/*
 * Declares an empty class with no fields or methods.
 */
package com.melrebex.broker.service.context.command;

public class ReserveCommand
{
}
