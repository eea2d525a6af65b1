/*
 * Fluent builder that OneDriveConnection uses to assemble entry metadata. Each setter stores one
 * value and returns the same builder for chaining. build copies every stored value into the new
 * entry's package-private fields, and anything not set stays null or zero.
 */
package com.cylenex.onedrive;

class EntryBuilder {
	private String id;
	private String name;
	private String parentPath;
	private String type;
	private long size;
	private long modifiedTime;

	EntryBuilder setId(String id) {
		this.id = id;
		return this;
	}

	EntryBuilder setName(String name) {
		this.name = name;
		return this;
	}

	EntryBuilder setParentPath(String parentPath) {
		this.parentPath = parentPath;
		return this;
	}

	EntryBuilder setSize(long size) {
		this.size = size;
		return this;
	}

	EntryBuilder setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
		return this;
	}

	EntryBuilder setType(String type) {
		this.type = type;
		return this;
	}

	OneDriveEntry build() {
		OneDriveEntry entry = new OneDriveEntry();
		entry.id = id;
		entry.name = name;
		entry.parentPath = parentPath;
		entry.size = size;
		entry.modifiedTime = modifiedTime;
		entry.type = type;
		return entry;
	}
}
