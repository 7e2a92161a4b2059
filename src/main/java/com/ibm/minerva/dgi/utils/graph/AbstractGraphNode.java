/*
 * Abstract serializable base for graph nodes: each subclass supplies a string id and a map of
 * named jgrapht export attributes.
 */
package com.ibm.minerva.dgi.utils.graph;

import java.io.Serializable;
import java.util.Map;

import org.jgrapht.nio.Attribute;

public abstract class AbstractGraphNode implements Serializable {
	
	private static final long serialVersionUID = -4458565959512522181L;
	
	public abstract String getId();
	
	public abstract Map<String, Attribute> getAttributes();

}
