/*
 * Pairs a DI channel id with its display name for AlertActivity.
 */
package org.linphone.ehome.ui;

public class DIAlarm {

	public int id;	
	public String name;
	
}
