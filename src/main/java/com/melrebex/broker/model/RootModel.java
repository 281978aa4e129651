/*
 * Declares no members, so implementing it adds no methods to a type.
 */
package com.melrebex.broker.model;

public interface RootModel {
}
