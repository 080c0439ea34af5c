/*
 * Request value holding a name and a nation, built with RealNameBuilder and copied once by the
 * private constructor. With no getters, Gson serialization is how its fields are read.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class RealName {
    @SerializedName("name")
    private String name;
    @SerializedName("nation")
    private String nation;

    private RealName(RealNameBuilder builder) {
        name = builder.name;
        nation = builder.nation;
    }

    public static final class RealNameBuilder {
        private String name;
        private String nation;

        public RealNameBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public RealNameBuilder setNation(String nation) {
            this.nation = nation;
            return this;
        }

        /**
         * A field whose setter was not called becomes null, and nothing checks that name or nation
         * was provided.
         */
        public RealName build() {
            return new RealName(this);
        }
    }
}
