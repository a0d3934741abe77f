package com.facebook.model;

/** Stand-in for the social SDK's user record. */
public interface GraphUser extends GraphObject {
	String getName();
	String getId();
}
