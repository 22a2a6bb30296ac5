/*
 * Adapts an RxJava Maybe of one response to Client. A value is stamped with code 200 and passed
 * on, and an error is converted by the client and sent to onFailure. Completion without a value
 * calls onSuccess with null, because the stored response is set only by a value.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;

public class ObserverWrapper<R extends Response,E extends ErrorResponse> implements MaybeObserver<R> {
    Client<R, E> client;
    R response;
    ObserverWrapper(Client<R, E> client) {
        this.client = client;
    }

    @Override
    public void onSubscribe(Disposable d) {}

    @Override
    public void onSuccess(@NonNull R response) {
        response.responseCode = 200; // successful responses are marked with HTTP OK
        this.response = response;
        client.onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        client.onFailure(client.getErrorResponse(e));
    }

    @Override
    public void onComplete() {
        client.onSuccess(response);
    }
}
