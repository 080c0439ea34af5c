/*
 * Holds bid and ask lists that are set once through the nested builder and then compared by value.
 * equals and hashCode both use the two lists, so two patches whose lists hold equal levels in the
 * same order are equal.
 */
package com.jaltano.model;

import java.util.List;
import java.util.Objects;

public class DepthPatch {
    private List<PriceLevel> bids;

    private List<PriceLevel> asks;

    private DepthPatch(DepthPatchBuilder builder) {
        bids = builder.bids;
        asks = builder.asks;
    }

    public List<PriceLevel> getBids() {
        return bids;
    }

    public List<PriceLevel> getAsks() {
        return asks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a plain DepthPatch.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DepthPatch other = (DepthPatch) o;
        return Objects.equals(bids, other.bids) && Objects.equals(asks, other.asks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bids, asks);
    }

    @Override
    public String toString() {
        // Unlike Depth, this output ends at the closing brace with no trailing newline.
        return "\n" + "class DepthPatch {\n" + "    bids: " + indent(bids) + "\n" + "    asks: " + indent(asks) + "\n}";
    }

    private String indent(Object o) {
        if (o == null) {
            return "null";
        }
        // Pushes every line after the first four spaces to the right, so a multi-line string such
        // as "a\nb" prints as "a\n    b" under its field.
        return o.toString().replace("\n", "\n    ");
    }


    public static final class DepthPatchBuilder {
        private List<PriceLevel> bids;
        private List<PriceLevel> asks;

        public DepthPatchBuilder withBids(List<PriceLevel> bids) {
            this.bids = bids;
            return this;
        }

        public DepthPatchBuilder withAsks(List<PriceLevel> asks) {
            this.asks = asks;
            return this;
        }

        public DepthPatch build() {
            return new DepthPatch(this);
        }
    }
}
