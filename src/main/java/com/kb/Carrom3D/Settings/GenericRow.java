/*
 * Holds a per-row enabled flag that the adapter reports to ListView.
 */
package com.kb.Carrom3D.Settings;

public class GenericRow {
    public boolean enabled = true;
}
