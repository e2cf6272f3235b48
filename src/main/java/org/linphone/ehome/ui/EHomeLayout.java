package org.linphone.ehome.ui;

/**
 * One floor from TCPLink's layout list, an "id,name" entry.
 */
class EHomeLayout {
	private String name;

	public void splitInfo(String str) {
		name = str.substring(str.indexOf(',') + 1);
	}

	public String getName() {
		return name;
	}
}
