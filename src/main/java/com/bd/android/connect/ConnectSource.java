package com.bd.android.connect;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ConnectSource extends GeneratedMessageLite<ConnectSource, ConnectSource.ConnectSourceBuilder> implements MessageLiteOrBuilder {
    public static final int DEVICE_ID_FIELD_NUMBER = 1;
    private static final ConnectSource DEFAULT_INSTANCE;
    public static final int USER_TOKEN_FIELD_NUMBER = 2;
    private static volatile Parser<ConnectSource> PARSER = null;
    private String deviceId_ = "";
    private String userToken_ = "";

    static {
        ConnectSource connectSource = new ConnectSource();
        DEFAULT_INSTANCE = connectSource;
        GeneratedMessageLite.registerDefaultInstance(ConnectSource.class, connectSource);
    }

    private ConnectSource() {
    }

    private void clearDeviceId() {
        this.deviceId_ = getDefaultInstance().getDeviceId();
    }

    private void clearUserToken() {
        this.userToken_ = getDefaultInstance().getUserToken();
    }

    public static ConnectSource getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ConnectSourceBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static ConnectSourceBuilder newBuilder(ConnectSource connectSource) {
        return DEFAULT_INSTANCE.createBuilder(connectSource);
    }

    public static ConnectSource parseDelimitedFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ConnectSource parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Parser<ConnectSource> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setDeviceId(String value) {
        value.getClass();
        this.deviceId_ = value;
    }

    private void setDeviceIdBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.deviceId_ = bytes.toStringUtf8();
    }

    private void setUserToken(String value) {
        value.getClass();
        this.userToken_ = value;
    }

    private void setUserTokenBytes(ByteString bytes) {
        AbstractMessageLite.checkByteStringIsUtf8(bytes);
        this.userToken_ = bytes.toStringUtf8();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ConnectSource();
            case NEW_BUILDER:
                return new ConnectSourceBuilder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", new Object[]{"deviceId_", "userToken_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<ConnectSource> parser = PARSER;
                if (parser == null) {
                    synchronized (ConnectSource.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getDeviceId() {
        return this.deviceId_;
    }

    public ByteString getDeviceIdBytes() {
        return ByteString.copyFromUtf8(this.deviceId_);
    }

    public String getUserToken() {
        return this.userToken_;
    }

    public ByteString getUserTokenBytes() {
        return ByteString.copyFromUtf8(this.userToken_);
    }

    public static ConnectSource parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ConnectSource parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static ConnectSource parseFrom(ByteString bytes) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static ConnectSource parseFrom(ByteString bytes, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
    }

    public static ConnectSource parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConnectSource parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConnectSource parseFrom(InputStream inputStream) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static ConnectSource parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static ConnectSource parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ConnectSource parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static final class ConnectSourceBuilder extends GeneratedMessageLite.Builder<ConnectSource, ConnectSourceBuilder> implements MessageLiteOrBuilder {

        public ConnectSourceBuilder clearDeviceId2() {
            copyOnWrite();
            ConnectSource.resetDeviceIdOf(instance);
            return this;
        }

        public ConnectSourceBuilder clearUserToken2() {
            copyOnWrite();
            ConnectSource.resetUserTokenOf(instance);
            return this;
        }

        public ConnectSourceBuilder setDeviceId2(String value) {
            copyOnWrite();
            ConnectSource.setDeviceIdOf(instance, value);
            return this;
        }

        public ConnectSourceBuilder setUserToken2(String value) {
            copyOnWrite();
            ConnectSource.setUserTokenOf(instance, value);
            return this;
        }

        public ConnectSourceBuilder() {
            super(ConnectSource.getInstance());
        }
    }

    public static ConnectSource getInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void resetDeviceIdOf(ConnectSource connectSource) {
        connectSource.clearDeviceId();
    }

    public static void resetUserTokenOf(ConnectSource connectSource) {
        connectSource.clearUserToken();
    }

    public static void setDeviceIdOf(ConnectSource connectSource, String value) {
        connectSource.setDeviceId(value);
    }

    public static void setUserTokenOf(ConnectSource connectSource, String value) {
        connectSource.setUserToken(value);
    }
}
