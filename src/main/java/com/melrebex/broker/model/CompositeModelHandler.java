/*
 * Handler for composite models that adds nothing to the inherited ModelHandler behaviour.
 */
package com.melrebex.broker.model;

public final class CompositeModelHandler extends ModelHandler<CompositeModel>{

}
