/*
 * Adapts an RxJava Maybe that emits a list to ListResponseClient. A value goes to onSuccess. An
 * error is turned into the client's error type by getErrorResponse and passed to onFailure.
 * Completion without a value calls onSuccess with the stored response, which is null because a
 * Maybe does not emit both a value and a completion.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class ListResponseObserverWrapper<R extends Response,E extends ErrorResponse> implements MaybeObserver<List<R>> {
    ListResponseClient<R, E> client;
    List<R> response;

    ListResponseObserverWrapper(ListResponseClient<R, E> client) {
        this.client = client;
    }

    @Override
    public void onSubscribe(Disposable d) {}

    @Override
    public void onSuccess(@NonNull List<R> response) {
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
