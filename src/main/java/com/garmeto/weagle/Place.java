package com.garmeto.weagle;

/**
 * One result of the Places nearby search.
 */
public class Place {
	public String name;
	/**
	 * The result's reference string, as the search returned it.
	 */
	public String reference;
}
