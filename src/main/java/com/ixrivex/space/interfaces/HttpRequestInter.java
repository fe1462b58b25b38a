/*
 * Request callback: onResponse gets typed data, onError gets error text.
 */
package com.ixrivex.space.interfaces;

public interface HttpRequestInter<T>{
    void onResponse(T data);
    void onError(String errorInfo);
}
