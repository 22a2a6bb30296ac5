/*
 * Callback contract for calls that return a list: either a success with the list or a failure
 * built by getErrorResponse.
 */
package com.syrodor.cloud;

import java.util.List;

public interface ListResponseClient<R extends Response, E extends ErrorResponse> {
    void onSuccess(List<R> result);
    E getErrorResponse(Throwable e);
    void onFailure(E errorResponse);
}
