package com.google.android.gms.plus;

/** Stand-in for the +1 button of the plus library; the app only declares a field of this type. */
public class PlusOneButton {
}
