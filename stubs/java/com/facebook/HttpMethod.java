package com.facebook;

/** Stand-in for the social SDK's HTTP methods. */
public enum HttpMethod {
	GET
}
