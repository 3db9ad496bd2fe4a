package com.zalvevio.grid.model;

/**
 * Identifies a grid by type and library path. Both must be non-null for hashCode and equals.
 */
public class GridId {
	private GridType type;
	private String libraryPath;
	/**
	 * Cached hash, where 0 means not yet computed. Changing an instance already used as a map key
	 * loses the entry.
	 */
	private volatile int hash;

	public GridId() {
		type = GridType.DRMAA;
		libraryPath = "";
		hash = 0;
	}
	
	public GridId(GridType type, String libraryPath) {
		this.type = type;
		this.libraryPath = libraryPath;
		hash = 0;
	}
	
	public void setType(GridType type) {
		this.type = type;
		hash = 0;
	}
	
	public GridType getType() {
		return type;
	}

	public void setLibraryPath(String libraryPath) {
		this.libraryPath = libraryPath;
		hash = 0;
	}

	public String getLibraryPath() {
		return libraryPath; 
	}
	
	@Override
	public int hashCode() {
		if (hash == 0) 
			hash = 31*type.hashCode() + libraryPath.hashCode(); 
		return hash;
	}
	
	@Override
	public boolean equals(Object o) {
		// Checks if two objects are equal. They are if 
		// The objects are not null,
		// The objects have the same class,
		// And the objects have the same grid type and library path.
		if (this == o) 
			return true;
		if (o!=null && getClass().isInstance(o)) {
			GridId other = (GridId) o;
			return type.equals(other.type) && libraryPath.equals(other.libraryPath);
		} else
			return false;
	}
}
