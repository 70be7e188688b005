/*
 * Delivers one of two outcomes of a service call: the parsed result or the ServerException.
 */
package com.cybetor.telefiket.communication.framework;

public interface ServiceCallback<T> {
    void onError(ServerException e);
    void onSuccess(T obj);
}
