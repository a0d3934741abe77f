package com.facebook.model;

/** Stand-in for the social SDK's graph object. */
public interface GraphObject {
	Object getProperty(String propertyName);
}
