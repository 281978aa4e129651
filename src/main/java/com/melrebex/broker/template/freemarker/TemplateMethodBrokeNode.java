/*
 * One sub-function of the "method" template model, given the environment and all arguments, with
 * the node name first.
 */
package com.melrebex.broker.template.freemarker;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;

import java.util.List;

public interface TemplateMethodBrokeNode
{
	public abstract TemplateModel exec( Environment env , List<String> arguments ) throws Exception;
}
