/*
 * Callback for one request type, with getErrorResponse converting a thrown error into its error
 * type.
 */
package com.syrodor.cloud;

public interface Client<R extends Response, E extends ErrorResponse>{
     void onFailure(E errorResponse);
     void onSuccess(R response);
     E getErrorResponse(Throwable t);

}
