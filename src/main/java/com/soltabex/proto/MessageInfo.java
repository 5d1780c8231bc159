package com.soltabex.proto;

/**
 * One message collected from a descriptor set: its msgid, its name and the class (the proto file's
 * name without extension) that holds it. The templates read id, name and className.
 */
public class MessageInfo {

	private int id;
	private String name;
	private String className;

	public MessageInfo(int id, String name, String className) {
		this.id = id;
		this.name = name;
		this.className = className;
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getClassName() {
		return className;
	}
}
