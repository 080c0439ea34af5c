/*
 * Stand-in for Scarlet's message-adapter-protobuf 0.1.12 (com.tinder.scarlet:message-adapter-protobuf),
 * which no registry serves: a MessageAdapter that turns protobuf (lite) messages into binary web
 * socket frames and back, looking up each message class's generated parser().
 */
package com.tinder.scarlet.messageadapter.protobuf;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.tinder.scarlet.Message;
import com.tinder.scarlet.MessageAdapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public final class ProtobufMessageAdapter<T extends MessageLite> implements MessageAdapter<T> {

    private final Parser<T> parser;
    private final ExtensionRegistryLite registry;

    ProtobufMessageAdapter(Parser<T> parser, ExtensionRegistryLite registry) {
        this.parser = parser;
        this.registry = registry;
    }

    @Override
    public T fromMessage(Message message) {
        byte[] bytes;
        if (message instanceof Message.Bytes) {
            bytes = ((Message.Bytes) message).getValue();
        } else if (message instanceof Message.Text) {
            bytes = ((Message.Text) message).getValue().getBytes(StandardCharsets.UTF_8);
        } else {
            throw new IllegalArgumentException("Unknown message: " + message);
        }
        try {
            return registry == null ? parser.parseFrom(bytes) : parser.parseFrom(bytes, registry);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Message toMessage(T data) {
        return new Message.Bytes(data.toByteArray());
    }

    public static final class Factory implements MessageAdapter.Factory {

        private final ExtensionRegistryLite registry;

        public Factory() {
            this(null);
        }

        public Factory(ExtensionRegistryLite registry) {
            this.registry = registry;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public MessageAdapter<?> create(Type type, Annotation[] annotations) {
            if (!(type instanceof Class) || !MessageLite.class.isAssignableFrom((Class<?>) type)) {
                throw new IllegalArgumentException("Only protobuf messages are supported: " + type);
            }
            Class<?> messageClass = (Class<?>) type;
            try {
                Method parserMethod = messageClass.getDeclaredMethod("parser");
                Parser parser = (Parser) parserMethod.invoke(null);
                return new ProtobufMessageAdapter(parser, registry);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Found a protobuf message but "
                        + messageClass.getName() + " had no parser() method", e);
            }
        }
    }
}
