/*
 * Fixed set of item kinds, each with a display name, a URL collection segment and an id from 1 to
 * 7. ALL lists them in id order for lookup. The is-checks and findByCollection compare collection
 * strings, not instances.
 */
package com.evberio.models;

public class ItemType {
	public static final ItemType
		EVENT = new ItemType("Event", "calendar_events", 1),
		TODO_LIST = new ItemType("To-do list", "todolists", 2),
		TODO = new ItemType("To-do", "todos", 3),
		MESSAGE = new ItemType("Message", "messages", 4),
		DOCUMENT = new ItemType("Document", "documents", 5),
		UPLOAD = new ItemType("File", "uploads", 6),
		FORWARD = new ItemType("Forward", "forwards", 7);

	/**
	 * findByCollection scans this array, so a new type must be added here to be found.
	 */
	public static final ItemType[] ALL = new ItemType[] {
		EVENT, TODO_LIST, TODO, MESSAGE, DOCUMENT, UPLOAD, FORWARD
	};

	private final String name;
	private final String collection;
	private final int id;

	private ItemType(String name, String collection, int id) {
		this.name = name;
		this.collection = collection;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCollection() {
		return collection;
	}

	public boolean isTodo() {
		return TODO.getCollection().equals(collection);
	}

	public boolean isTodolist() {
		return TODO_LIST.getCollection().equals(collection);
	}

	public boolean isUpload() {
		return UPLOAD.getCollection().equals(collection);
	}

	public static ItemType findByCollection(String collection) {
		for (ItemType itemType : ALL)
			if (itemType.getCollection().equals(collection))
				return itemType;

		return null;
	}
}
