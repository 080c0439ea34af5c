// Stand-in for MPAndroidChart (PhilJay, 3.1.x), which no registry serves:
// the legend of the data sets.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
