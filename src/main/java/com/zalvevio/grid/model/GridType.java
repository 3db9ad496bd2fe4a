package com.zalvevio.grid.model;

/**
 * An enum for the different GridService types.
 */
public enum GridType {
	/**
	 * GridId defaults to DRMAA when no type is given.
	 */
	OGE,
	DRMAA,
	PBSPRO
}
