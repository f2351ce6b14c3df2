/*
 * Serializable request holding a two-dimensional byte array of domain ids, stored and returned by
 * reference.
 */
package com.obdera.pr.server.api.domainrank;

import java.io.Serializable;

public class DomainRanksRequest implements Serializable {
	private static final long serialVersionUID = -6225561602883850454L;
	
	private byte[][] domainIds;

	public byte[][] getDomainIds() { return domainIds; }
	public void setDomainIds(byte[][] domainIds) { this.domainIds = domainIds; }
}
