/*
 * Holds one game's fields as strings, set once in the constructor and read by the list screens
 * through the getters; isFree interprets the free field.
 */
package com.welrevel.thousandone.model;

/**
 * Game Model
 * Uses `id`, `name`, `description`, `free`, `review` and `thumbnail` properties
 */
public class Game {

	String id;
	String name;
	String description;
	String free;
	String review;
	String thumbnail;

	/**
	 * Creates a new game
	 *
	 * @param id game ID
	 * @param name game name
	 * @param description game description
	 * @param free "true" when the game is free
	 * @param review game review
	 * @param thumbnail thumbnail URL
	 */
	public Game(String id, String name, String description, String free, String review, String thumbnail) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.free = free;
		this.review = review;
		this.thumbnail = thumbnail;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * Whether the game is free
	 *
	 * @return true when free is "true"
	 */
	public boolean isFree() {
		// Exact, case-sensitive match: "true" means free, while "TRUE", "false" or any other text
		// means paid.
		return free.equals("true");
	}

}
