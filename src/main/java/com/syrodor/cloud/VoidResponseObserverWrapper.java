/*
 * Adapts an RxJava Maybe with no payload to VoidResponseClient. Both a value and a plain
 * completion count as success. An error is turned into the client's error type by getErrorResponse
 * and passed to onFailure.
 */
package com.syrodor.cloud;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;

public class VoidResponseObserverWrapper<E extends ErrorResponse> implements MaybeObserver<Void> {
    VoidResponseClient<E> client;

    VoidResponseObserverWrapper(VoidResponseClient<E> client) {
        this.client = client;
    }

    @Override
    public void onSubscribe(Disposable d) {}

    @Override
    public void onSuccess(Void aVoid) {
        client.onSuccess();
    }

    @Override
    public void onError(Throwable e) {
        client.onFailure(client.getErrorResponse(e));
    }

    @Override
    public void onComplete() {
        client.onSuccess();
    }
}
