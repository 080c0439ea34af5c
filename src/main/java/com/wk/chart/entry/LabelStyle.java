/*
 * Holds up to three text and paint pairs for a label, set through chained setters that each return
 * this, for example new LabelStyle().setFirstText(a).setFirstPaint(p). Nothing checks or pairs the
 * values, so any text or paint that is never set reads back as null.
 */
package com.wk.chart.entry;

import android.text.TextPaint;

public class LabelStyle {

    /**
     * Each text has a paint field of the same rank: first, second and third.
     */
    private String firstText, secondText, thirdText;
    private TextPaint firstPaint, secondPaint, thirdPaint;

    public String getFirstText() {
        return firstText;
    }

    public TextPaint getFirstPaint() {
        return firstPaint;
    }

    public LabelStyle setFirstText(String firstText) {
        this.firstText = firstText;
        return this;
    }

    public LabelStyle setFirstPaint(TextPaint firstPaint) {
        this.firstPaint = firstPaint;
        return this;
    }

    public LabelStyle setSecondText(String secondText) {
        this.secondText = secondText;
        return this;
    }

    public LabelStyle setSecondPaint(TextPaint secondPaint) {
        this.secondPaint = secondPaint;
        return this;
    }

    public String getSecondText() {
        return secondText;
    }

    public LabelStyle setThirdText(String thirdText) {
        this.thirdText = thirdText;
        return this;
    }

    public LabelStyle setThirdPaint(TextPaint thirdPaint) {
        this.thirdPaint = thirdPaint;
        return this;
    }

    public TextPaint getSecondPaint() {
        return secondPaint;
    }

    public String getThirdText() {
        return thirdText;
    }

    public TextPaint getThirdPaint() {
        return thirdPaint;
    }
}
