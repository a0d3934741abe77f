/*
 * Row data for one chat message, holding sender and text; fromID starts at 0.
 */
package com.kb.Carrom3D.Settings;

public class ChatRow extends GenericRow {
	public String fromText;
	public String msgText;
	public int fromID;
	
	public ChatRow(String from, String msg)
	{
		super();
		fromText = from;
		msgText = msg;
	}
}
