/*
 * Mutable holder for one menu category: a string ID, a display name and two drawable resource IDs,
 * one for the normal icon and one for the hover state. The constructor sets all four values and
 * the setters can replace each one later. Nothing is validated, so null strings or zero resource
 * IDs are stored exactly as given.
 */
package com.welrevel.thousandone.model;

/**
 * Category Model
 * Uses `id`, `name`, and `icon` (drawable reference) properties
 */
public class Category {

	/**
	 * The fields are package-private, so other classes in the model package can read or change
	 * them directly without going through the setters.
	 */
	String id;
	String name;
	/**
	 * Holds Android drawable resource IDs, not image data; the view that draws the menu resolves
	 * them.
	 */
	int menuIcon;
	int menuIconHover;
	
	/**
	 * Creates a new category
	 * 
	 * @param id category ID name
	 * @param name category name
	 * @param menuIcon category icon
	 * @param menuIconHover category icon when in hover
	 */
	public Category(String id, String name, int menuIcon, int menuIconHover) {
		
		this.id = id;
		this.name = name;
		this.menuIcon = menuIcon;
		this.menuIconHover = menuIconHover;
	}
	
	/**
	 * Gets category ID
	 * 
	 * @return string id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the category ID
	 * 
	 * @param id string id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Gets the menu icon
	 * 
	 * @return int drawable icon resource
	 */
	public int getMenuIcon() {
		return menuIcon;
	}
	
	/**
	 * Sets menu icon
	 * 
	 * @param menuIcon int drawable icon resource
	 */
	public void setMenuIcon(int menuIcon) {
		this.menuIcon = menuIcon;
	}

	/**
	 * Gets the menu icon when in hover
	 *
	 * @return int drawable icon resource
	 */
	public int getMenuIconHover() {
		return menuIconHover;
	}

	/**
	 * Sets menu icon when in hover
	 *
	 * @param menuIconHover int drawable icon resource
	 */
	public void setMenuIconHover(int menuIconHover) {
		this.menuIconHover = menuIconHover;
	}

	/**
	 * Gets the category name
	 * 
	 * @return string name
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * Sets the category name
	 * 
	 * @param name string name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
}
