/*
 * HTTP verbs; name() gives the request method string.
 */
package com.gallavik.meets.apimethod;

public enum HttpMethods{
	GET,
	POST,
	HEAD,
	OPTIONS,
	PUT,
	DELETE,
	TRACE;
}
