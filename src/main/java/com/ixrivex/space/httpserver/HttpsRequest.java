package com.ixrivex.space.httpserver;

/**
 * Adds nothing to HttpRequest; HttpsServer decodes into it, so handlers can tell the protocol.
 */
public class HttpsRequest extends HttpRequest {
}
