/*
 * Serializable response holding a byte array of ranks; the getter and setter share the same array
 * reference.
 */
package com.obdera.pr.server.api.domainrank;

import java.io.Serializable;

public class DomainRanksResponse implements Serializable {
	private static final long serialVersionUID = -1191110771327641667L;
	private byte[] ranks;

	public byte[] getRanks() { return ranks; }
	public void setRanks(byte[] ranks) {	this.ranks = ranks; }
}
