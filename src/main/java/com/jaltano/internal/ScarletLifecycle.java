package com.jaltano.internal;

public class ScarletLifecycle implements com.tinder.scarlet.c_2 {

    private com.tinder.scarlet.lifecycle.d_2 lifecycle;

    public ScarletLifecycle() {
        lifecycle = new com.tinder.scarlet.lifecycle.d_2(0L);
        // The constructor sends the same state that stop() sends, so the lifecycle begins in that
        // state until start() is called.
        lifecycle.a(com.tinder.scarlet.c_2.a_2.b_2.a);
    }

    public com.tinder.scarlet.c_2 a(com.tinder.scarlet.c_2... lifecycles) {
        return lifecycle.a(lifecycles);
    }

    @Override
    public void subscribe(org.c.c_2<? super com.tinder.scarlet.c_2.a_2> subscriber) {
        lifecycle.subscribe(subscriber);
    }

    public void start() {
        lifecycle.a(com.tinder.scarlet.c_2.a_2.c_3.a_3.a);
    }

    public void stop() {
        lifecycle.a(com.tinder.scarlet.c_2.a_2.b_2.a);
    }
}
