/*
 * Plain holder for a list row with one icon resource id, a date label and two text lines.
 */
package com.kb.Carrom3D.Settings;

public class	RecentRow extends GenericRow	{
	public int		iconID1;
	
	public String	textDate = null;
	public String	text1 = null;
	public String	text2 = null;

	public	RecentRow(int i1, String td, String t1, String t2)	{
		iconID1 = i1;
		textDate = td;
		text1 = t1;
		text2 = t2;
	}
}
