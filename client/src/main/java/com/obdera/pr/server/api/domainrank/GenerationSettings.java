/*
 * Serializable settings pairing an integer generation id with a public suffix list kept as raw
 * bytes.
 */
package com.obdera.pr.server.api.domainrank;

import java.io.Serializable;

public class GenerationSettings implements Serializable {
	private static final long serialVersionUID = 5434521414998446341L;
	
	private int generationId;
	/**
	 * Kept unparsed here; the setter stores the caller's array without copying it.
	 */
	private byte[] publicSuffixList;

	public int getGenerationId() { return generationId; }
	public void setGenerationId(int generationId) { this.generationId = generationId; }

	public byte[] getPublicSuffixList() { return publicSuffixList; }
	public void setPublicSuffixList(byte[] publicSuffixList) { this.publicSuffixList = publicSuffixList; }
}
