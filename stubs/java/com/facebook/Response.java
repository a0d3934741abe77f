package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the social SDK's response: an error or a graph object. */
public class Response {
	private final FacebookRequestError error;
	private final GraphObject graphObject;

	public Response(FacebookRequestError error, GraphObject graphObject) {
		this.error = error;
		this.graphObject = graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
