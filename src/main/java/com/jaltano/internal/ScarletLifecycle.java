package com.jaltano.internal;

public class ScarletLifecycle implements com.tinder.scarlet.Lifecycle {

    private com.tinder.scarlet.lifecycle.LifecycleRegistry lifecycle;

    public ScarletLifecycle() {
        lifecycle = new com.tinder.scarlet.lifecycle.LifecycleRegistry(0L);
        // The constructor sends the same state that start() sends, so the lifecycle begins in that
        // state until stop() is called.
        lifecycle.onNext(com.tinder.scarlet.Lifecycle.State.Started.INSTANCE);
    }

    public com.tinder.scarlet.Lifecycle combineWith(com.tinder.scarlet.Lifecycle... lifecycles) {
        return lifecycle.combineWith(lifecycles);
    }

    @Override
    public void subscribe(org.reactivestreams.Subscriber<? super com.tinder.scarlet.Lifecycle.State> subscriber) {
        lifecycle.subscribe(subscriber);
    }

    public void stop() {
        lifecycle.onNext(com.tinder.scarlet.Lifecycle.State.Stopped.AndAborted.INSTANCE);
    }

    public void start() {
        lifecycle.onNext(com.tinder.scarlet.Lifecycle.State.Started.INSTANCE);
    }
}
