/*
 * Mutable holder of three floats, all starting at 0.0f. The first two can only be written from
 * outside, while the third has both a setter and a getter.
 */
package com.jaltano.model;

public class FloatTriple {

    private float first;
    private float second;
    private float third;

    public void setFirst(float first) {
        this.first = first;
    }

    public void setSecond(float second) {
        this.second = second;
    }

    public float getThird() {
        return third;
    }

    public void setThird(float third) {
        this.third = third;
    }
}
