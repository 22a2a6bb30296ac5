/*
 * Callback contract for calls that return no body: either a plain success or a failure built by
 * getErrorResponse.
 */
package com.syrodor.cloud;

public interface VoidResponseClient<E extends ErrorResponse> {
    void onSuccess();
    E getErrorResponse(Throwable e);
    void onFailure(E errorResponse);
}
