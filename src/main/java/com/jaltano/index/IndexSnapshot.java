/*
 * Holds one poll's results: the spot pairs, the ranked pairs sorted by daily change, and the
 * top-asset volume summaries, stored as given without copying.
 */
package com.jaltano.index;

import com.jaltano.model.TradingPair;
import com.jaltano.model.VolumeSummary;

import java.util.List;

public class IndexSnapshot {
    List<TradingPair> hotPairs;
    List<TradingPair> changePairs;
    List<VolumeSummary> announcements;

    IndexSnapshot(List<TradingPair> hotPairs, List<TradingPair> changePairs, List<VolumeSummary> announcements) {
        this.hotPairs = hotPairs;
        this.changePairs = changePairs;
        this.announcements = announcements;
    }
}
