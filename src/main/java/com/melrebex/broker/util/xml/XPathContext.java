/*
 * Runs XPath expressions against DOM nodes and keeps only the Element results. A shared
 * XPathFactory creates a new XPath on each getXPathInstance call, and callers pass that XPath to
 * selectSingleNode or xpathIterate.
 */
package com.melrebex.broker.util.xml;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathContext
{
	private final static XPathFactory factory = XPathFactory.newInstance();
	
	public static final XPath getXPathInstance(){
		return factory.newXPath();
	}

	public static final void clearXPathInstance(XPath xpath){
	}

	/**
	 * Returns the first Element in result order, skipping text, attribute and other node kinds.
	 * Returns null when none match, and evaluation errors propagate.
	 */
	public static final Element selectSingleNode(XPath xpath, Node node, String command)
	throws Throwable 
	{
		final NodeList result = (NodeList)xpath.evaluate(command, node, XPathConstants.NODESET);
		final int len = result.getLength();
		for (int i=0;i<len;i++){
			final Node subNode = result.item(i);
			if (subNode instanceof Element){
				return (Element)subNode;
			}
		}
		return null;
	}

	/**
	 * Collects every Element result in order. When nothing matches it returns an empty list, never
	 * null.
	 */
	public static final ArrayList<Element> xpathIterate(XPath xpath, Node node, String command)
	throws Throwable
	{
		final ArrayList<Element> returnValue = new ArrayList<Element>();
		final NodeList result = (NodeList)xpath.evaluate(command, node, XPathConstants.NODESET);
		final int len = result.getLength();
		for (int i=0;i<len;i++){
			final Node subNode = result.item(i);
			if (subNode instanceof Element){
				returnValue.add((Element)subNode);
			}
		}
		return returnValue;
	}
}
