package com.ibm.minerva.analyzer;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Process application-level structures and objects, such as interfaces, visibility, and relationships between
 * compilation units.
 * 
 */
public interface ApplicationProcessor {
	
	/**
	 * Method where the processor should process the data in the included class processors.
	 * 
	 * @param cp
	 * @param b
	 */
	public void process(ClassProcessor cp, byte[] b);
	
	/**
	 * Handles library files supplied in addition to the classes passed to process.
	 */
	public void processExtraLibs(File[] extraLibs);
	
	public void setCallGraphBuilder(CallGraphBuilder callGraphBuilder);
	
	
	/**
	 * Implementations decide how the package set and the flag combine; the interface fixes only
	 * the arguments.
	 */
	public void setPackageRestrictions(Set<String> packages, boolean onlyRestrictTheseClasses);
	

	public void setAllowAnyLegalClasses(boolean allowAnyLegalClasses);

	public void setAgentOutputStream(boolean agentOutputStream);
	
	/**
	 * Write the nodes and edges discovered by this processor to disk.
	 * 
	 * @throws IOException
	 */
	public void write() throws IOException;
	
	/**
	 * Remove state files leftover from collection.
	 * 
	 */
	public void clean();
	
}
