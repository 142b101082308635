/*
 * Holds one searchable area, an id, display name, host name, area path and category set number,
 * with setters that return the same object for chaining.
 */
package com.drabetix.clapplib;

public class SearchArea {
	/**
	 * Defaults describe an area not yet set up: id -1, empty strings and category set 1.
	 */
	private int id = -1;
	private String name = "";
	private String hostName = "";
	private String area = "";
	private int categorySet = 1;
	
	public SearchArea() {
	}
	
	public SearchArea(int id, String name, String hostName, String area, int categorySet) {
		this.id = id;
		this.name = name;
		this.hostName = hostName;
		this.area = area;
		this.categorySet = categorySet;
	}

	public int getId() {
		return id;
	}

	public SearchArea setId(int id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public SearchArea setName(String name) {
		this.name = name;
		return this;
	}

	public String getHostName() {
		return hostName;
	}

	public SearchArea setHostName(String locationHostName) {
		this.hostName = locationHostName;
		return this;
	}

	public String getArea() {
		return area;
	}

	public SearchArea setArea(String area) {
		this.area = area;
		return this;
	}

	public int getCategorySet() {
		return categorySet;
	}

	public SearchArea setCategorySet(int categorySet) {
		this.categorySet = categorySet;
		return this;
	}

	@Override
	public String toString() {
		// Prints as "name (host/area)".
		return String.format("%s (%s/%s)", this.name, this.hostName, this.area);
	}

	public String toJson() {
		// Serialized with the shared Gson instance, writing every field including the id.
		return GsonUtil.getSharedInstance().toJson(this);
    }
}
