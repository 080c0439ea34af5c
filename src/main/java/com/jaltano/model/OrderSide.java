/*
 * Names the two order sides and maps them to and from JSON through a Gson adapter attached with
 * @JsonAdapter. The adapter writes and reads the value string instead of relying on Gson's default
 * enum handling.
 */
package com.jaltano.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@JsonAdapter(OrderSide.OrderSideAdapter.class)
public enum OrderSide {
    BID("BID"),
    ASK("ASK");

    private String value;

    OrderSide(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * A linear, case-sensitive match on value. Unmatched text such as "bid", or null, returns null
     * instead of throwing as valueOf would.
     */
    public static OrderSide fromValue(String text) {
        for (OrderSide b : OrderSide.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

    public static class OrderSideAdapter extends TypeAdapter<OrderSide> {
        @Override
        public void write(JsonWriter jsonWriter, OrderSide enumeration) throws IOException {
            jsonWriter.value(enumeration.getValue());
        }

        @Override
        public OrderSide read(JsonReader jsonReader) throws IOException {
            // An unrecognised string comes back as null from fromValue, so the deserialized field
            // ends up null rather than raising an error.
            String value =  String.valueOf(jsonReader.nextString());
            return OrderSide.fromValue(value);
        }
    }
}
