/*
 * Model for one icon row: a main icon, an optional second icon, a title and an optional subtitle.
 * Constructors without iconID2 leave it at 0, which the adapter treats as an icon to show, because
 * only -1 hides it.
 */
package com.kb.Carrom3D.Settings;

public class IconRow extends GenericRow{
    public int iconID, iconID2;
    public String text = null;
    public String text02 = null;
    public IconRow(int iconID, int iconID2, String textID) {
        this.iconID = iconID;
        this.iconID2 = iconID2;
        this.text = textID;
    }
    public IconRow(int iconID, int iconID2, String textID, String text02) {
        this.iconID = iconID;
        this.iconID2 = iconID2;
        this.text = textID;
        this.text02 = text02;
    }
    public IconRow(int iconID, String text) {
        this.iconID = iconID;
        this.text = text;
    }
    public IconRow(int iconID, String text, String text02) {
        this.iconID = iconID;
        this.text = text;
        this.text02 = text02;
    }
}
