/*
 * Checkbox row data: its checked state, a label string resource ID, and an optional second string
 * ID that stays -1 unless the three-argument constructor sets it.
 */
package com.kb.Carrom3D.Settings;

public class ChkRow extends GenericRow {
	public boolean checked;
	public int textID;
	public int textID02 = -1;
	
	public ChkRow(boolean chk, int textId)
	{
		super();
		checked = chk;
		textID = textId;
	}
	
	public ChkRow(boolean chk, int textId, int textId02)
	{
		super();
		checked = chk;
		textID = textId;
		this.textID02 = textId02;
	}
}
