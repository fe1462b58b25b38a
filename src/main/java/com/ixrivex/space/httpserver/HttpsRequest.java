package com.ixrivex.space.httpserver;

/**
 * Adds nothing to HttpRequest. Both servers here decode into HttpRequest, not this type.
 */
public class HttpsRequest extends HttpRequest {
}
