package com.wk.chart.layer;

/**
 * The KDJ panel's lines: RsiDataProvider already draws the K, D and J series (kColor, dColor,
 * jColor), so the KDJ indicator uses it under this name.
 */
public class KdjProvider extends RsiDataProvider {
}
