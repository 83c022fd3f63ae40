/*
 * Receives the parsed reply of an asynchronous JsonRequest.
 */
package com.pelvavel;

public interface JsonRequester<T> {

    void processResult(T result);
}
