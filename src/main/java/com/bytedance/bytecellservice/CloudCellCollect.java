package com.bytedance.bytecellservice;

public final class CloudCellCollect {
    private CloudCellCollect() {
    }

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public interface simInfoOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         *
         * @return Whether the slot field is set.
         */
        boolean hasSlot();

        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         *
         * @return The slot.
         */
        int getSlot();

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @return Whether the operator field is set.
         */
        boolean hasOperator();

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @return The operator.
         */
        java.lang.String getOperator();

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @return The bytes for operator.
         */
        com.google.protobuf.ByteString
        getOperatorBytes();
    }

    /**
     * <pre>
     * sim信息
     * </pre>
     */
    public static final class simInfo extends
            com.google.protobuf.GeneratedMessageLite<
                    simInfo, simInfo.Builder> implements
            simInfoOrBuilder {
        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         */
        public static final int SLOT_FIELD_NUMBER = 1;
        private static final simInfo DEFAULT_INSTANCE;
        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         */
        public static final int OPERATOR_FIELD_NUMBER = 2;
        private static volatile com.google.protobuf.Parser<simInfo> PARSER;

        static {
            DEFAULT_INSTANCE = new simInfo();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    simInfo.class, DEFAULT_INSTANCE);
        }

        private int bitField0_;
        private int slot_;
        private java.lang.String operator_ = "";

        private simInfo() {
        }

        public static simInfo parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static simInfo parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static simInfo parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static simInfo parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static simInfo parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static simInfo parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static simInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static simInfo parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static simInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static simInfo parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static simInfo parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static simInfo parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(simInfo prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static simInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<simInfo> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public boolean hasSlot() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         *
         * @return The slot.
         */
        @java.lang.Override
        public int getSlot() {
            return slot_;
        }

        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         */
        private void setSlot(int value) {
            bitField0_ |= 0x00000001;
            slot_ = value;
        }

        /**
         * <pre>
         * slot number
         * </pre>
         *
         * <code>optional int32 slot = 1;</code>
         */
        private void clearSlot() {
            bitField0_ = (bitField0_ & ~0x00000001);
            slot_ = 0;
        }

        @java.lang.Override
        public boolean hasOperator() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @return The operator.
         */
        @java.lang.Override
        public java.lang.String getOperator() {
            return operator_;
        }

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @return The bytes for operator.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getOperatorBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(operator_);
        }

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @param value The operator to set.
         */
        private void setOperator(
                java.lang.String value) {
            value.getClass();
            bitField0_ |= 0x00000002;
            operator_ = value;
        }

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         */
        private void clearOperator() {
            bitField0_ = (bitField0_ & ~0x00000002);
            operator_ = getDefaultInstance().getOperator();
        }

        /**
         * <pre>
         * sim operator
         * </pre>
         *
         * <code>optional string operator = 2;</code>
         *
         * @param value The bytes for operator to set.
         */
        private void setOperatorBytes(
                com.google.protobuf.ByteString value) {
            operator_ = value.toStringUtf8();
            bitField0_ |= 0x00000002;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new simInfo();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "slot_",
                            "operator_",
                    };
                    java.lang.String info =
                            "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1004\u0000\u0002\u1008" +
                                    "\u0001";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<simInfo> parser = PARSER;
                    if (parser == null) {
                        synchronized (simInfo.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<simInfo>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * <pre>
         * sim信息
         * </pre>
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        simInfo, Builder> implements
                simInfoOrBuilder {
            // Construct using simInfo.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public boolean hasSlot() {
                return instance.hasSlot();
            }

            @java.lang.Override
            public int getSlot() {
                return instance.getSlot();
            }

            /**
             * <pre>
             * slot number
             * </pre>
             *
             * <code>optional int32 slot = 1;</code>
             *
             * @param value The slot to set.
             * @return This builder for chaining.
             */
            public Builder setSlot(int value) {
                copyOnWrite();
                instance.setSlot(value);
                return this;
            }

            /**
             * <pre>
             * slot number
             * </pre>
             *
             * <code>optional int32 slot = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSlot() {
                copyOnWrite();
                instance.clearSlot();
                return this;
            }

            @java.lang.Override
            public boolean hasOperator() {
                return instance.hasOperator();
            }

            /**
             * <pre>
             * sim operator
             * </pre>
             *
             * <code>optional string operator = 2;</code>
             *
             * @return The operator.
             */
            @java.lang.Override
            public java.lang.String getOperator() {
                return instance.getOperator();
            }

            /**
             * <pre>
             * sim operator
             * </pre>
             *
             * <code>optional string operator = 2;</code>
             *
             * @return The bytes for operator.
             */
            @java.lang.Override
            public com.google.protobuf.ByteString
            getOperatorBytes() {
                return instance.getOperatorBytes();
            }

            /**
             * <pre>
             * sim operator
             * </pre>
             *
             * <code>optional string operator = 2;</code>
             *
             * @param value The operator to set.
             * @return This builder for chaining.
             */
            public Builder setOperator(
                    java.lang.String value) {
                copyOnWrite();
                instance.setOperator(value);
                return this;
            }

            /**
             * <pre>
             * sim operator
             * </pre>
             *
             * <code>optional string operator = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearOperator() {
                copyOnWrite();
                instance.clearOperator();
                return this;
            }

            /**
             * <pre>
             * sim operator
             * </pre>
             *
             * <code>optional string operator = 2;</code>
             *
             * @param value The bytes for operator to set.
             * @return This builder for chaining.
             */
            public Builder setOperatorBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setOperatorBytes(value);
                return this;
            }
        }
    }

    public interface locationInfoOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         *
         * @return Whether the longitude field is set.
         */
        boolean hasLongitude();

        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         *
         * @return The longitude.
         */
        double getLongitude();

        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         *
         * @return Whether the latitude field is set.
         */
        boolean hasLatitude();

        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         *
         * @return The latitude.
         */
        double getLatitude();
    }

    /**
     * <pre>
     * 位置信息
     * </pre>
     */
    public static final class locationInfo extends
            com.google.protobuf.GeneratedMessageLite<
                    locationInfo, locationInfo.Builder> implements
            locationInfoOrBuilder {
        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         */
        public static final int LONGITUDE_FIELD_NUMBER = 1;
        private static final locationInfo DEFAULT_INSTANCE;
        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         */
        public static final int LATITUDE_FIELD_NUMBER = 2;
        private static volatile com.google.protobuf.Parser<locationInfo> PARSER;

        static {
            DEFAULT_INSTANCE = new locationInfo();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    locationInfo.class, DEFAULT_INSTANCE);
        }

        private int bitField0_;
        private double longitude_;
        private double latitude_;

        private locationInfo() {
        }

        public static locationInfo parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static locationInfo parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static locationInfo parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static locationInfo parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static locationInfo parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static locationInfo parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static locationInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static locationInfo parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static locationInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static locationInfo parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static locationInfo parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static locationInfo parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(locationInfo prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static locationInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<locationInfo> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public boolean hasLongitude() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         *
         * @return The longitude.
         */
        @java.lang.Override
        public double getLongitude() {
            return longitude_;
        }

        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         */
        private void setLongitude(double value) {
            bitField0_ |= 0x00000001;
            longitude_ = value;
        }

        /**
         * <pre>
         * 经度
         * </pre>
         *
         * <code>optional double longitude = 1;</code>
         */
        private void clearLongitude() {
            bitField0_ = (bitField0_ & ~0x00000001);
            longitude_ = 0D;
        }

        @java.lang.Override
        public boolean hasLatitude() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         *
         * @return The latitude.
         */
        @java.lang.Override
        public double getLatitude() {
            return latitude_;
        }

        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         */
        private void setLatitude(double value) {
            bitField0_ |= 0x00000002;
            latitude_ = value;
        }

        /**
         * <pre>
         * 纬度
         * </pre>
         *
         * <code>optional double latitude = 2;</code>
         */
        private void clearLatitude() {
            bitField0_ = (bitField0_ & ~0x00000002);
            latitude_ = 0D;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new locationInfo();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "longitude_",
                            "latitude_",
                    };
                    java.lang.String info =
                            "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1000\u0000\u0002\u1000" +
                                    "\u0001";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<locationInfo> parser = PARSER;
                    if (parser == null) {
                        synchronized (locationInfo.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<locationInfo>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * <pre>
         * 位置信息
         * </pre>
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        locationInfo, Builder> implements
                locationInfoOrBuilder {
            // Construct using locationInfo.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public boolean hasLongitude() {
                return instance.hasLongitude();
            }

            @java.lang.Override
            public double getLongitude() {
                return instance.getLongitude();
            }

            /**
             * <pre>
             * 经度
             * </pre>
             *
             * <code>optional double longitude = 1;</code>
             *
             * @param value The longitude to set.
             * @return This builder for chaining.
             */
            public Builder setLongitude(double value) {
                copyOnWrite();
                instance.setLongitude(value);
                return this;
            }

            /**
             * <pre>
             * 经度
             * </pre>
             *
             * <code>optional double longitude = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearLongitude() {
                copyOnWrite();
                instance.clearLongitude();
                return this;
            }

            @java.lang.Override
            public boolean hasLatitude() {
                return instance.hasLatitude();
            }

            @java.lang.Override
            public double getLatitude() {
                return instance.getLatitude();
            }

            /**
             * <pre>
             * 纬度
             * </pre>
             *
             * <code>optional double latitude = 2;</code>
             *
             * @param value The latitude to set.
             * @return This builder for chaining.
             */
            public Builder setLatitude(double value) {
                copyOnWrite();
                instance.setLatitude(value);
                return this;
            }

            /**
             * <pre>
             * 纬度
             * </pre>
             *
             * <code>optional double latitude = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearLatitude() {
                copyOnWrite();
                instance.clearLatitude();
                return this;
            }
        }
    }

    public interface cellsUpdateOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <code>repeated cellUpdate cellUpdate = 1;</code>
         */
        java.util.List<cellUpdate>
        getCellUpdateList();

        /**
         * <code>repeated cellUpdate cellUpdate = 1;</code>
         */
        cellUpdate getCellUpdate(int index);

        /**
         * <code>repeated cellUpdate cellUpdate = 1;</code>
         */
        int getCellUpdateCount();
    }

    /**
     * <pre>
     * 基站update结构
     * </pre>
     */
    public static final class cellsUpdate extends
            com.google.protobuf.GeneratedMessageLite<
                    cellsUpdate, cellsUpdate.Builder> implements
            cellsUpdateOrBuilder {
        /**
         * <code>repeated cellUpdate cellUpdate = 1;</code>
         */
        public static final int CELLUPDATE_FIELD_NUMBER = 1;
        private static final cellsUpdate DEFAULT_INSTANCE;
        private static volatile com.google.protobuf.Parser<cellsUpdate> PARSER;

        static {
            DEFAULT_INSTANCE = new cellsUpdate();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    cellsUpdate.class, DEFAULT_INSTANCE);
        }

        private com.google.protobuf.Internal.ProtobufList<cellUpdate> cellUpdate_ = emptyProtobufList();

        private cellsUpdate() {
        }

        public static cellsUpdate parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellsUpdate parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellsUpdate parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellsUpdate parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellsUpdate parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellsUpdate parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellsUpdate parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellsUpdate parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellsUpdate parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static cellsUpdate parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellsUpdate parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellsUpdate parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(cellsUpdate prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static cellsUpdate getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<cellsUpdate> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public java.util.List<cellUpdate> getCellUpdateList() {
            return cellUpdate_;
        }

        public java.util.List<? extends cellUpdateOrBuilder>
        getCellUpdateOrBuilderList() {
            return cellUpdate_;
        }

        @java.lang.Override
        public int getCellUpdateCount() {
            return cellUpdate_.size();
        }

        @java.lang.Override
        public cellUpdate getCellUpdate(int index) {
            return cellUpdate_.get(index);
        }

        public cellUpdateOrBuilder getCellUpdateOrBuilder(
                int index) {
            return cellUpdate_.get(index);
        }

        private void ensureCellUpdateIsMutable() {
            com.google.protobuf.Internal.ProtobufList<cellUpdate> tmp = cellUpdate_;
            if (!tmp.isModifiable()) {
                cellUpdate_ = this.mutableCopy(tmp);
            }
        }

        private void setCellUpdate(
                int index, cellUpdate value) {
            value.getClass();
            ensureCellUpdateIsMutable();
            cellUpdate_.set(index, value);
        }

        private void addCellUpdate(cellUpdate value) {
            value.getClass();
            ensureCellUpdateIsMutable();
            cellUpdate_.add(value);
        }

        private void addCellUpdate(
                int index, cellUpdate value) {
            value.getClass();
            ensureCellUpdateIsMutable();
            cellUpdate_.add(index, value);
        }

        private void addAllCellUpdate(
                Iterable<? extends cellUpdate> values) {
            ensureCellUpdateIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, cellUpdate_);
        }

        private void clearCellUpdate() {
            cellUpdate_ = emptyProtobufList();
        }

        private void removeCellUpdate(int index) {
            ensureCellUpdateIsMutable();
            cellUpdate_.remove(index);
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new cellsUpdate();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "cellUpdate_",
                            cellUpdate.class,
                    };
                    java.lang.String info =
                            "\u0001\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<cellsUpdate> parser = PARSER;
                    if (parser == null) {
                        synchronized (cellsUpdate.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<cellsUpdate>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * <pre>
         * 基站update结构
         * </pre>
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        cellsUpdate, Builder> implements
                cellsUpdateOrBuilder {
            // Construct using cellsUpdate.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public java.util.List<cellUpdate> getCellUpdateList() {
                return java.util.Collections.unmodifiableList(
                        instance.getCellUpdateList());
            }

            @java.lang.Override
            public int getCellUpdateCount() {
                return instance.getCellUpdateCount();
            }

            @java.lang.Override
            public cellUpdate getCellUpdate(int index) {
                return instance.getCellUpdate(index);
            }

            public Builder setCellUpdate(
                    int index, cellUpdate value) {
                copyOnWrite();
                instance.setCellUpdate(index, value);
                return this;
            }

            public Builder setCellUpdate(
                    int index, cellUpdate.Builder builderForValue) {
                copyOnWrite();
                instance.setCellUpdate(index,
                        builderForValue.build());
                return this;
            }

            public Builder addCellUpdate(cellUpdate value) {
                copyOnWrite();
                instance.addCellUpdate(value);
                return this;
            }

            public Builder addCellUpdate(
                    int index, cellUpdate value) {
                copyOnWrite();
                instance.addCellUpdate(index, value);
                return this;
            }

            public Builder addCellUpdate(
                    cellUpdate.Builder builderForValue) {
                copyOnWrite();
                instance.addCellUpdate(builderForValue.build());
                return this;
            }

            public Builder addCellUpdate(
                    int index, cellUpdate.Builder builderForValue) {
                copyOnWrite();
                instance.addCellUpdate(index, builderForValue.build());
                return this;
            }

            public Builder addAllCellUpdate(
                    Iterable<? extends cellUpdate> values) {
                copyOnWrite();
                instance.addAllCellUpdate(values);
                return this;
            }

            public Builder clearCellUpdate() {
                copyOnWrite();
                instance.clearCellUpdate();
                return this;
            }

            public Builder removeCellUpdate(int index) {
                copyOnWrite();
                instance.removeCellUpdate(index);
                return this;
            }
        }
    }

    public interface cellUpdateOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         *
         * @return Whether the timestamp field is set.
         */
        boolean hasTimestamp();

        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         *
         * @return The timestamp.
         */
        long getTimestamp();

        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         *
         * @return Whether the scenario field is set.
         */
        boolean hasScenario();

        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         *
         * @return The scenario.
         */
        int getScenario();

        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         *
         * @return Whether the qoeScore field is set.
         */
        boolean hasQoeScore();

        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         *
         * @return The qoeScore.
         */
        int getQoeScore();

        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         *
         * @return Whether the duration field is set.
         */
        boolean hasDuration();

        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         *
         * @return The duration.
         */
        int getDuration();

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         *
         * @return Whether the simInfo field is set.
         */
        boolean hasSimInfo();

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         *
         * @return The simInfo.
         */
        simInfo getSimInfo();

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         *
         * @return Whether the locationInfo field is set.
         */
        boolean hasLocationInfo();

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         *
         * @return The locationInfo.
         */
        locationInfo getLocationInfo();

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         *
         * @return Whether the cellDetail field is set.
         */
        boolean hasCellDetail();

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         *
         * @return The cellDetail.
         */
        cellDetail getCellDetail();

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         *
         * @return Whether the nextCellDetail field is set.
         */
        boolean hasNextCellDetail();

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         *
         * @return The nextCellDetail.
         */
        cellDetail getNextCellDetail();

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         *
         * @return Whether the badEvent field is set.
         */
        boolean hasBadEvent();

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         *
         * @return The badEvent.
         */
        badEvent getBadEvent();
    }

    public static final class cellUpdate extends
            com.google.protobuf.GeneratedMessageLite<
                    cellUpdate, cellUpdate.Builder> implements
            cellUpdateOrBuilder {
        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         */
        public static final int TIMESTAMP_FIELD_NUMBER = 1;
        private static final cellUpdate DEFAULT_INSTANCE;
        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         */
        public static final int SCENARIO_FIELD_NUMBER = 2;
        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         */
        public static final int QOESCORE_FIELD_NUMBER = 3;
        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         */
        public static final int DURATION_FIELD_NUMBER = 4;
        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         */
        public static final int SIMINFO_FIELD_NUMBER = 5;
        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         */
        public static final int LOCATIONINFO_FIELD_NUMBER = 6;
        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         */
        public static final int CELLDETAIL_FIELD_NUMBER = 7;
        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         */
        public static final int NEXTCELLDETAIL_FIELD_NUMBER = 8;
        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         */
        public static final int BADEVENT_FIELD_NUMBER = 9;
        private static volatile com.google.protobuf.Parser<cellUpdate> PARSER;

        static {
            DEFAULT_INSTANCE = new cellUpdate();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    cellUpdate.class, DEFAULT_INSTANCE);
        }

        private int bitField0_;
        private long timestamp_;
        private int scenario_;
        private int qoeScore_;
        private int duration_;
        private simInfo simInfo_;
        private locationInfo locationInfo_;
        private cellDetail cellDetail_;
        private cellDetail nextCellDetail_;
        private badEvent badEvent_;

        private cellUpdate() {
        }

        public static cellUpdate parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellUpdate parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellUpdate parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellUpdate parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellUpdate parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellUpdate parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellUpdate parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellUpdate parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellUpdate parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static cellUpdate parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellUpdate parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellUpdate parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(cellUpdate prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static cellUpdate getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<cellUpdate> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public boolean hasTimestamp() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         *
         * @return The timestamp.
         */
        @java.lang.Override
        public long getTimestamp() {
            return timestamp_;
        }

        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         */
        private void setTimestamp(long value) {
            bitField0_ |= 0x00000001;
            timestamp_ = value;
        }

        /**
         * <pre>
         * 上报时间
         * </pre>
         *
         * <code>optional int64 timestamp = 1;</code>
         */
        private void clearTimestamp() {
            bitField0_ = (bitField0_ & ~0x00000001);
            timestamp_ = 0L;
        }

        @java.lang.Override
        public boolean hasScenario() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         *
         * @return The scenario.
         */
        @java.lang.Override
        public int getScenario() {
            return scenario_;
        }

        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         */
        private void setScenario(int value) {
            bitField0_ |= 0x00000002;
            scenario_ = value;
        }

        /**
         * <pre>
         * 网络场景
         * </pre>
         *
         * <code>optional int32 scenario = 2;</code>
         */
        private void clearScenario() {
            bitField0_ = (bitField0_ & ~0x00000002);
            scenario_ = 0;
        }

        @java.lang.Override
        public boolean hasQoeScore() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         *
         * @return The qoeScore.
         */
        @java.lang.Override
        public int getQoeScore() {
            return qoeScore_;
        }

        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         */
        private void setQoeScore(int value) {
            bitField0_ |= 0x00000004;
            qoeScore_ = value;
        }

        /**
         * <pre>
         * 网络分
         * </pre>
         *
         * <code>optional int32 qoeScore = 3;</code>
         */
        private void clearQoeScore() {
            bitField0_ = (bitField0_ & ~0x00000004);
            qoeScore_ = 0;
        }

        @java.lang.Override
        public boolean hasDuration() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         *
         * @return The duration.
         */
        @java.lang.Override
        public int getDuration() {
            return duration_;
        }

        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         */
        private void setDuration(int value) {
            bitField0_ |= 0x00000008;
            duration_ = value;
        }

        /**
         * <pre>
         * 网络持续时间
         * </pre>
         *
         * <code>optional int32 duration = 4;</code>
         */
        private void clearDuration() {
            bitField0_ = (bitField0_ & ~0x00000008);
            duration_ = 0;
        }

        @java.lang.Override
        public boolean hasSimInfo() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         *
         * @return The simInfo.
         */
        @java.lang.Override
        public simInfo getSimInfo() {
            return simInfo_ == null ? simInfo.getDefaultInstance() : simInfo_;
        }

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         */
        private void setSimInfo(simInfo value) {
            value.getClass();
            simInfo_ = value;
            bitField0_ |= 0x00000010;
        }

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         */
        private void mergeSimInfo(simInfo value) {
            value.getClass();
            if (simInfo_ != null &&
                    simInfo_ != simInfo.getDefaultInstance()) {
                simInfo_ =
                        simInfo.newBuilder(simInfo_).mergeFrom(value).buildPartial();
            } else {
                simInfo_ = value;
            }
            bitField0_ |= 0x00000010;
        }

        /**
         * <pre>
         * sim卡信息
         * </pre>
         *
         * <code>optional simInfo simInfo = 5;</code>
         */
        private void clearSimInfo() {
            simInfo_ = null;
            bitField0_ = (bitField0_ & ~0x00000010);
        }

        @java.lang.Override
        public boolean hasLocationInfo() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         *
         * @return The locationInfo.
         */
        @java.lang.Override
        public locationInfo getLocationInfo() {
            return locationInfo_ == null ? locationInfo.getDefaultInstance() : locationInfo_;
        }

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         */
        private void setLocationInfo(locationInfo value) {
            value.getClass();
            locationInfo_ = value;
            bitField0_ |= 0x00000020;
        }

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         */
        private void mergeLocationInfo(locationInfo value) {
            value.getClass();
            if (locationInfo_ != null &&
                    locationInfo_ != locationInfo.getDefaultInstance()) {
                locationInfo_ =
                        locationInfo.newBuilder(locationInfo_).mergeFrom(value).buildPartial();
            } else {
                locationInfo_ = value;
            }
            bitField0_ |= 0x00000020;
        }

        /**
         * <pre>
         * 位置信息
         * </pre>
         *
         * <code>optional locationInfo locationInfo = 6;</code>
         */
        private void clearLocationInfo() {
            locationInfo_ = null;
            bitField0_ = (bitField0_ & ~0x00000020);
        }

        @java.lang.Override
        public boolean hasCellDetail() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         *
         * @return The cellDetail.
         */
        @java.lang.Override
        public cellDetail getCellDetail() {
            return cellDetail_ == null ? cellDetail.getDefaultInstance() : cellDetail_;
        }

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         */
        private void setCellDetail(cellDetail value) {
            value.getClass();
            cellDetail_ = value;
            bitField0_ |= 0x00000040;
        }

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         */
        private void mergeCellDetail(cellDetail value) {
            value.getClass();
            if (cellDetail_ != null &&
                    cellDetail_ != cellDetail.getDefaultInstance()) {
                cellDetail_ =
                        cellDetail.newBuilder(cellDetail_).mergeFrom(value).buildPartial();
            } else {
                cellDetail_ = value;
            }
            bitField0_ |= 0x00000040;
        }

        /**
         * <pre>
         * 驻留基站信息
         * </pre>
         *
         * <code>optional cellDetail cellDetail = 7;</code>
         */
        private void clearCellDetail() {
            cellDetail_ = null;
            bitField0_ = (bitField0_ & ~0x00000040);
        }

        @java.lang.Override
        public boolean hasNextCellDetail() {
            return ((bitField0_ & 0x00000080) != 0);
        }

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         *
         * @return The nextCellDetail.
         */
        @java.lang.Override
        public cellDetail getNextCellDetail() {
            return nextCellDetail_ == null ? cellDetail.getDefaultInstance() : nextCellDetail_;
        }

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         */
        private void setNextCellDetail(cellDetail value) {
            value.getClass();
            nextCellDetail_ = value;
            bitField0_ |= 0x00000080;
        }

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         */
        private void mergeNextCellDetail(cellDetail value) {
            value.getClass();
            if (nextCellDetail_ != null &&
                    nextCellDetail_ != cellDetail.getDefaultInstance()) {
                nextCellDetail_ =
                        cellDetail.newBuilder(nextCellDetail_).mergeFrom(value).buildPartial();
            } else {
                nextCellDetail_ = value;
            }
            bitField0_ |= 0x00000080;
        }

        /**
         * <pre>
         * 切换目标基站信息
         * </pre>
         *
         * <code>optional cellDetail nextCellDetail = 8;</code>
         */
        private void clearNextCellDetail() {
            nextCellDetail_ = null;
            bitField0_ = (bitField0_ & ~0x00000080);
        }

        @java.lang.Override
        public boolean hasBadEvent() {
            return ((bitField0_ & 0x00000100) != 0);
        }

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         *
         * @return The badEvent.
         */
        @java.lang.Override
        public badEvent getBadEvent() {
            return badEvent_ == null ? badEvent.getDefaultInstance() : badEvent_;
        }

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         */
        private void setBadEvent(badEvent value) {
            value.getClass();
            badEvent_ = value;
            bitField0_ |= 0x00000100;
        }

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         */
        private void mergeBadEvent(badEvent value) {
            value.getClass();
            if (badEvent_ != null &&
                    badEvent_ != badEvent.getDefaultInstance()) {
                badEvent_ =
                        badEvent.newBuilder(badEvent_).mergeFrom(value).buildPartial();
            } else {
                badEvent_ = value;
            }
            bitField0_ |= 0x00000100;
        }

        /**
         * <pre>
         * 事件信息
         * </pre>
         *
         * <code>optional badEvent badEvent = 9;</code>
         */
        private void clearBadEvent() {
            badEvent_ = null;
            bitField0_ = (bitField0_ & ~0x00000100);
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new cellUpdate();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "timestamp_",
                            "scenario_",
                            "qoeScore_",
                            "duration_",
                            "simInfo_",
                            "locationInfo_",
                            "cellDetail_",
                            "nextCellDetail_",
                            "badEvent_",
                    };
                    java.lang.String info =
                            "\u0001\t\u0000\u0001\u0001\t\t\u0000\u0000\u0000\u0001\u1002\u0000\u0002\u1004\u0001\u0003\u1004\u0002\u0004\u1004\u0003" +
                                    "\u0005\u1009\u0004\u0006\u1009\u0005\u0007\u1009\u0006\b\u1009\u0007\t\u1009\b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<cellUpdate> parser = PARSER;
                    if (parser == null) {
                        synchronized (cellUpdate.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<cellUpdate>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        cellUpdate, Builder> implements
                cellUpdateOrBuilder {
            // Construct using cellUpdate.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public boolean hasTimestamp() {
                return instance.hasTimestamp();
            }

            @java.lang.Override
            public long getTimestamp() {
                return instance.getTimestamp();
            }

            /**
             * <pre>
             * 上报时间
             * </pre>
             *
             * <code>optional int64 timestamp = 1;</code>
             *
             * @param value The timestamp to set.
             * @return This builder for chaining.
             */
            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.setTimestamp(value);
                return this;
            }

            /**
             * <pre>
             * 上报时间
             * </pre>
             *
             * <code>optional int64 timestamp = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearTimestamp() {
                copyOnWrite();
                instance.clearTimestamp();
                return this;
            }

            @java.lang.Override
            public boolean hasScenario() {
                return instance.hasScenario();
            }

            @java.lang.Override
            public int getScenario() {
                return instance.getScenario();
            }

            /**
             * <pre>
             * 网络场景
             * </pre>
             *
             * <code>optional int32 scenario = 2;</code>
             *
             * @param value The scenario to set.
             * @return This builder for chaining.
             */
            public Builder setScenario(int value) {
                copyOnWrite();
                instance.setScenario(value);
                return this;
            }

            /**
             * <pre>
             * 网络场景
             * </pre>
             *
             * <code>optional int32 scenario = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearScenario() {
                copyOnWrite();
                instance.clearScenario();
                return this;
            }

            @java.lang.Override
            public boolean hasQoeScore() {
                return instance.hasQoeScore();
            }

            @java.lang.Override
            public int getQoeScore() {
                return instance.getQoeScore();
            }

            /**
             * <pre>
             * 网络分
             * </pre>
             *
             * <code>optional int32 qoeScore = 3;</code>
             *
             * @param value The qoeScore to set.
             * @return This builder for chaining.
             */
            public Builder setQoeScore(int value) {
                copyOnWrite();
                instance.setQoeScore(value);
                return this;
            }

            /**
             * <pre>
             * 网络分
             * </pre>
             *
             * <code>optional int32 qoeScore = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearQoeScore() {
                copyOnWrite();
                instance.clearQoeScore();
                return this;
            }

            @java.lang.Override
            public boolean hasDuration() {
                return instance.hasDuration();
            }

            @java.lang.Override
            public int getDuration() {
                return instance.getDuration();
            }

            /**
             * <pre>
             * 网络持续时间
             * </pre>
             *
             * <code>optional int32 duration = 4;</code>
             *
             * @param value The duration to set.
             * @return This builder for chaining.
             */
            public Builder setDuration(int value) {
                copyOnWrite();
                instance.setDuration(value);
                return this;
            }

            /**
             * <pre>
             * 网络持续时间
             * </pre>
             *
             * <code>optional int32 duration = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDuration() {
                copyOnWrite();
                instance.clearDuration();
                return this;
            }

            @java.lang.Override
            public boolean hasSimInfo() {
                return instance.hasSimInfo();
            }

            @java.lang.Override
            public simInfo getSimInfo() {
                return instance.getSimInfo();
            }

            /**
             * <pre>
             * sim卡信息
             * </pre>
             *
             * <code>optional simInfo simInfo = 5;</code>
             */
            public Builder setSimInfo(simInfo value) {
                copyOnWrite();
                instance.setSimInfo(value);
                return this;
            }

            /**
             * <pre>
             * sim卡信息
             * </pre>
             *
             * <code>optional simInfo simInfo = 5;</code>
             */
            public Builder setSimInfo(
                    simInfo.Builder builderForValue) {
                copyOnWrite();
                instance.setSimInfo(builderForValue.build());
                return this;
            }

            /**
             * <pre>
             * sim卡信息
             * </pre>
             *
             * <code>optional simInfo simInfo = 5;</code>
             */
            public Builder mergeSimInfo(simInfo value) {
                copyOnWrite();
                instance.mergeSimInfo(value);
                return this;
            }

            /**
             * <pre>
             * sim卡信息
             * </pre>
             *
             * <code>optional simInfo simInfo = 5;</code>
             */
            public Builder clearSimInfo() {
                copyOnWrite();
                instance.clearSimInfo();
                return this;
            }

            @java.lang.Override
            public boolean hasLocationInfo() {
                return instance.hasLocationInfo();
            }

            @java.lang.Override
            public locationInfo getLocationInfo() {
                return instance.getLocationInfo();
            }

            /**
             * <pre>
             * 位置信息
             * </pre>
             *
             * <code>optional locationInfo locationInfo = 6;</code>
             */
            public Builder setLocationInfo(locationInfo value) {
                copyOnWrite();
                instance.setLocationInfo(value);
                return this;
            }

            /**
             * <pre>
             * 位置信息
             * </pre>
             *
             * <code>optional locationInfo locationInfo = 6;</code>
             */
            public Builder setLocationInfo(
                    locationInfo.Builder builderForValue) {
                copyOnWrite();
                instance.setLocationInfo(builderForValue.build());
                return this;
            }

            /**
             * <pre>
             * 位置信息
             * </pre>
             *
             * <code>optional locationInfo locationInfo = 6;</code>
             */
            public Builder mergeLocationInfo(locationInfo value) {
                copyOnWrite();
                instance.mergeLocationInfo(value);
                return this;
            }

            /**
             * <pre>
             * 位置信息
             * </pre>
             *
             * <code>optional locationInfo locationInfo = 6;</code>
             */
            public Builder clearLocationInfo() {
                copyOnWrite();
                instance.clearLocationInfo();
                return this;
            }

            @java.lang.Override
            public boolean hasCellDetail() {
                return instance.hasCellDetail();
            }

            @java.lang.Override
            public cellDetail getCellDetail() {
                return instance.getCellDetail();
            }

            /**
             * <pre>
             * 驻留基站信息
             * </pre>
             *
             * <code>optional cellDetail cellDetail = 7;</code>
             */
            public Builder setCellDetail(cellDetail value) {
                copyOnWrite();
                instance.setCellDetail(value);
                return this;
            }

            /**
             * <pre>
             * 驻留基站信息
             * </pre>
             *
             * <code>optional cellDetail cellDetail = 7;</code>
             */
            public Builder setCellDetail(
                    cellDetail.Builder builderForValue) {
                copyOnWrite();
                instance.setCellDetail(builderForValue.build());
                return this;
            }

            /**
             * <pre>
             * 驻留基站信息
             * </pre>
             *
             * <code>optional cellDetail cellDetail = 7;</code>
             */
            public Builder mergeCellDetail(cellDetail value) {
                copyOnWrite();
                instance.mergeCellDetail(value);
                return this;
            }

            /**
             * <pre>
             * 驻留基站信息
             * </pre>
             *
             * <code>optional cellDetail cellDetail = 7;</code>
             */
            public Builder clearCellDetail() {
                copyOnWrite();
                instance.clearCellDetail();
                return this;
            }

            @java.lang.Override
            public boolean hasNextCellDetail() {
                return instance.hasNextCellDetail();
            }

            @java.lang.Override
            public cellDetail getNextCellDetail() {
                return instance.getNextCellDetail();
            }

            /**
             * <pre>
             * 切换目标基站信息
             * </pre>
             *
             * <code>optional cellDetail nextCellDetail = 8;</code>
             */
            public Builder setNextCellDetail(cellDetail value) {
                copyOnWrite();
                instance.setNextCellDetail(value);
                return this;
            }

            /**
             * <pre>
             * 切换目标基站信息
             * </pre>
             *
             * <code>optional cellDetail nextCellDetail = 8;</code>
             */
            public Builder setNextCellDetail(
                    cellDetail.Builder builderForValue) {
                copyOnWrite();
                instance.setNextCellDetail(builderForValue.build());
                return this;
            }

            /**
             * <pre>
             * 切换目标基站信息
             * </pre>
             *
             * <code>optional cellDetail nextCellDetail = 8;</code>
             */
            public Builder mergeNextCellDetail(cellDetail value) {
                copyOnWrite();
                instance.mergeNextCellDetail(value);
                return this;
            }

            /**
             * <pre>
             * 切换目标基站信息
             * </pre>
             *
             * <code>optional cellDetail nextCellDetail = 8;</code>
             */
            public Builder clearNextCellDetail() {
                copyOnWrite();
                instance.clearNextCellDetail();
                return this;
            }

            @java.lang.Override
            public boolean hasBadEvent() {
                return instance.hasBadEvent();
            }

            @java.lang.Override
            public badEvent getBadEvent() {
                return instance.getBadEvent();
            }

            /**
             * <pre>
             * 事件信息
             * </pre>
             *
             * <code>optional badEvent badEvent = 9;</code>
             */
            public Builder setBadEvent(badEvent value) {
                copyOnWrite();
                instance.setBadEvent(value);
                return this;
            }

            /**
             * <pre>
             * 事件信息
             * </pre>
             *
             * <code>optional badEvent badEvent = 9;</code>
             */
            public Builder setBadEvent(
                    badEvent.Builder builderForValue) {
                copyOnWrite();
                instance.setBadEvent(builderForValue.build());
                return this;
            }

            /**
             * <pre>
             * 事件信息
             * </pre>
             *
             * <code>optional badEvent badEvent = 9;</code>
             */
            public Builder mergeBadEvent(badEvent value) {
                copyOnWrite();
                instance.mergeBadEvent(value);
                return this;
            }

            /**
             * <pre>
             * 事件信息
             * </pre>
             *
             * <code>optional badEvent badEvent = 9;</code>
             */
            public Builder clearBadEvent() {
                copyOnWrite();
                instance.clearBadEvent();
                return this;
            }
        }
    }

    public interface cellDetailOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @return Whether the plmn field is set.
         */
        boolean hasPlmn();

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @return The plmn.
         */
        java.lang.String getPlmn();

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @return The bytes for plmn.
         */
        com.google.protobuf.ByteString
        getPlmnBytes();

        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         *
         * @return Whether the rat field is set.
         */
        boolean hasRat();

        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         *
         * @return The rat.
         */
        int getRat();

        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         *
         * @return Whether the pci field is set.
         */
        boolean hasPci();

        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         *
         * @return The pci.
         */
        int getPci();

        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         *
         * @return Whether the channel field is set.
         */
        boolean hasChannel();

        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         *
         * @return The channel.
         */
        int getChannel();

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @return Whether the bands field is set.
         */
        boolean hasBands();

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @return The bands.
         */
        java.lang.String getBands();

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @return The bytes for bands.
         */
        com.google.protobuf.ByteString
        getBandsBytes();

        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         *
         * @return Whether the bandWidth field is set.
         */
        boolean hasBandWidth();

        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         *
         * @return The bandWidth.
         */
        int getBandWidth();

        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         *
         * @return Whether the cellId field is set.
         */
        boolean hasCellId();

        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         *
         * @return The cellId.
         */
        long getCellId();

        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         *
         * @return Whether the rsrp field is set.
         */
        boolean hasRsrp();

        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         *
         * @return The rsrp.
         */
        float getRsrp();

        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         *
         * @return Whether the rssi field is set.
         */
        boolean hasRssi();

        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         *
         * @return The rssi.
         */
        float getRssi();

        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         *
         * @return Whether the snr field is set.
         */
        boolean hasSnr();

        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         *
         * @return The snr.
         */
        float getSnr();

        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         *
         * @return Whether the tac field is set.
         */
        boolean hasTac();

        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         *
         * @return The tac.
         */
        int getTac();

        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         *
         * @return Whether the hstMode field is set.
         */
        boolean hasHstMode();

        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         *
         * @return The hstMode.
         */
        boolean getHstMode();

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @return A list containing the dmrsSinr.
         */
        java.util.List<java.lang.Float> getDmrsSinrList();

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @return The count of dmrsSinr.
         */
        int getDmrsSinrCount();

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @param index The index of the element to return.
         * @return The dmrsSinr at the given index.
         */
        float getDmrsSinr(int index);

        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         *
         * @return Whether the cqi field is set.
         */
        boolean hasCqi();

        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         *
         * @return The cqi.
         */
        int getCqi();

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         *
         * @return Whether the ulBandwidth field is set.
         */
        boolean hasUlBandwidth();

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         *
         * @return The ulBandwidth.
         */
        int getUlBandwidth();

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         *
         * @return Whether the timingAdvance field is set.
         */
        boolean hasTimingAdvance();

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         *
         * @return The timingAdvance.
         */
        int getTimingAdvance();

        /**
         * <code>optional int32 scs = 17;</code>
         *
         * @return Whether the scs field is set.
         */
        boolean hasScs();

        /**
         * <code>optional int32 scs = 17;</code>
         *
         * @return The scs.
         */
        int getScs();

        /**
         * <code>optional int32 ulStatus = 18;</code>
         *
         * @return Whether the ulStatus field is set.
         */
        boolean hasUlStatus();

        /**
         * <code>optional int32 ulStatus = 18;</code>
         *
         * @return The ulStatus.
         */
        int getUlStatus();

        /**
         * <code>optional int32 isEndc = 19;</code>
         *
         * @return Whether the isEndc field is set.
         */
        boolean hasIsEndc();

        /**
         * <code>optional int32 isEndc = 19;</code>
         *
         * @return The isEndc.
         */
        int getIsEndc();

        /**
         * <code>optional float rsrq = 20;</code>
         *
         * @return Whether the rsrq field is set.
         */
        boolean hasRsrq();

        /**
         * <code>optional float rsrq = 20;</code>
         *
         * @return The rsrq.
         */
        float getRsrq();
    }

    /**
     * <pre>
     * 基站详细信息
     * </pre>
     */
    public static final class cellDetail extends
            com.google.protobuf.GeneratedMessageLite<
                    cellDetail, cellDetail.Builder> implements
            cellDetailOrBuilder {
        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         */
        public static final int PLMN_FIELD_NUMBER = 1;
        private static final cellDetail DEFAULT_INSTANCE;
        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         */
        public static final int RAT_FIELD_NUMBER = 2;
        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         */
        public static final int PCI_FIELD_NUMBER = 3;
        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         */
        public static final int CHANNEL_FIELD_NUMBER = 4;
        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         */
        public static final int BANDS_FIELD_NUMBER = 5;
        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         */
        public static final int BANDWIDTH_FIELD_NUMBER = 6;
        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         */
        public static final int CELLID_FIELD_NUMBER = 7;
        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         */
        public static final int RSRP_FIELD_NUMBER = 8;
        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         */
        public static final int RSSI_FIELD_NUMBER = 9;
        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         */
        public static final int SNR_FIELD_NUMBER = 10;
        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         */
        public static final int TAC_FIELD_NUMBER = 11;
        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         */
        public static final int HSTMODE_FIELD_NUMBER = 12;
        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         */
        public static final int DMRSSINR_FIELD_NUMBER = 13;
        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         */
        public static final int CQI_FIELD_NUMBER = 14;
        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         */
        public static final int ULBANDWIDTH_FIELD_NUMBER = 15;
        /**
         * <code>optional int32 timingAdvance = 16;</code>
         */
        public static final int TIMINGADVANCE_FIELD_NUMBER = 16;
        /**
         * <code>optional int32 scs = 17;</code>
         */
        public static final int SCS_FIELD_NUMBER = 17;
        /**
         * <code>optional int32 ulStatus = 18;</code>
         */
        public static final int ULSTATUS_FIELD_NUMBER = 18;
        /**
         * <code>optional int32 isEndc = 19;</code>
         */
        public static final int ISENDC_FIELD_NUMBER = 19;
        /**
         * <code>optional float rsrq = 20;</code>
         */
        public static final int RSRQ_FIELD_NUMBER = 20;
        private static volatile com.google.protobuf.Parser<cellDetail> PARSER;

        static {
            DEFAULT_INSTANCE = new cellDetail();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    cellDetail.class, DEFAULT_INSTANCE);
        }

        private int bitField0_;
        private java.lang.String plmn_ = "";
        private int rat_;
        private int pci_;
        private int channel_;
        private java.lang.String bands_ = "";
        private int bandWidth_;
        private long cellId_;
        private float rsrp_;
        private float rssi_;
        private float snr_;
        private int tac_;
        private boolean hstMode_;
        private com.google.protobuf.Internal.FloatList
                dmrsSinr_ = emptyFloatList();
        private int cqi_;
        private int ulBandwidth_;
        private int timingAdvance_;
        private int scs_;
        private int ulStatus_;
        private int isEndc_;
        private float rsrq_;

        private cellDetail() {
        }

        public static cellDetail parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellDetail parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellDetail parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellDetail parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellDetail parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static cellDetail parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static cellDetail parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellDetail parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellDetail parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static cellDetail parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static cellDetail parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static cellDetail parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(cellDetail prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static cellDetail getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<cellDetail> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public boolean hasPlmn() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @return The plmn.
         */
        @java.lang.Override
        public java.lang.String getPlmn() {
            return plmn_;
        }

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @return The bytes for plmn.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getPlmnBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(plmn_);
        }

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @param value The plmn to set.
         */
        private void setPlmn(
                java.lang.String value) {
            value.getClass();
            bitField0_ |= 0x00000001;
            plmn_ = value;
        }

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         */
        private void clearPlmn() {
            bitField0_ = (bitField0_ & ~0x00000001);
            plmn_ = getDefaultInstance().getPlmn();
        }

        /**
         * <pre>
         * plmn
         * </pre>
         *
         * <code>optional string plmn = 1;</code>
         *
         * @param value The bytes for plmn to set.
         */
        private void setPlmnBytes(
                com.google.protobuf.ByteString value) {
            plmn_ = value.toStringUtf8();
            bitField0_ |= 0x00000001;
        }

        @java.lang.Override
        public boolean hasRat() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         *
         * @return The rat.
         */
        @java.lang.Override
        public int getRat() {
            return rat_;
        }

        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         */
        private void setRat(int value) {
            bitField0_ |= 0x00000002;
            rat_ = value;
        }

        /**
         * <pre>
         * rat
         * </pre>
         *
         * <code>optional int32 rat = 2;</code>
         */
        private void clearRat() {
            bitField0_ = (bitField0_ & ~0x00000002);
            rat_ = 0;
        }

        @java.lang.Override
        public boolean hasPci() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         *
         * @return The pci.
         */
        @java.lang.Override
        public int getPci() {
            return pci_;
        }

        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         */
        private void setPci(int value) {
            bitField0_ |= 0x00000004;
            pci_ = value;
        }

        /**
         * <pre>
         * pci
         * </pre>
         *
         * <code>optional int32 pci = 3;</code>
         */
        private void clearPci() {
            bitField0_ = (bitField0_ & ~0x00000004);
            pci_ = 0;
        }

        @java.lang.Override
        public boolean hasChannel() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         *
         * @return The channel.
         */
        @java.lang.Override
        public int getChannel() {
            return channel_;
        }

        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         */
        private void setChannel(int value) {
            bitField0_ |= 0x00000008;
            channel_ = value;
        }

        /**
         * <pre>
         * 信道
         * </pre>
         *
         * <code>optional int32 channel = 4;</code>
         */
        private void clearChannel() {
            bitField0_ = (bitField0_ & ~0x00000008);
            channel_ = 0;
        }

        @java.lang.Override
        public boolean hasBands() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @return The bands.
         */
        @java.lang.Override
        public java.lang.String getBands() {
            return bands_;
        }

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @return The bytes for bands.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
        getBandsBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(bands_);
        }

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @param value The bands to set.
         */
        private void setBands(
                java.lang.String value) {
            value.getClass();
            bitField0_ |= 0x00000010;
            bands_ = value;
        }

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         */
        private void clearBands() {
            bitField0_ = (bitField0_ & ~0x00000010);
            bands_ = getDefaultInstance().getBands();
        }

        /**
         * <pre>
         * bands
         * </pre>
         *
         * <code>optional string bands = 5;</code>
         *
         * @param value The bytes for bands to set.
         */
        private void setBandsBytes(
                com.google.protobuf.ByteString value) {
            bands_ = value.toStringUtf8();
            bitField0_ |= 0x00000010;
        }

        @java.lang.Override
        public boolean hasBandWidth() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         *
         * @return The bandWidth.
         */
        @java.lang.Override
        public int getBandWidth() {
            return bandWidth_;
        }

        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         */
        private void setBandWidth(int value) {
            bitField0_ |= 0x00000020;
            bandWidth_ = value;
        }

        /**
         * <pre>
         * 带宽
         * </pre>
         *
         * <code>optional uint32 bandWidth = 6;</code>
         */
        private void clearBandWidth() {
            bitField0_ = (bitField0_ & ~0x00000020);
            bandWidth_ = 0;
        }

        @java.lang.Override
        public boolean hasCellId() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         *
         * @return The cellId.
         */
        @java.lang.Override
        public long getCellId() {
            return cellId_;
        }

        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         */
        private void setCellId(long value) {
            bitField0_ |= 0x00000040;
            cellId_ = value;
        }

        /**
         * <pre>
         * ci
         * </pre>
         *
         * <code>optional int64 cellId = 7;</code>
         */
        private void clearCellId() {
            bitField0_ = (bitField0_ & ~0x00000040);
            cellId_ = 0L;
        }

        @java.lang.Override
        public boolean hasRsrp() {
            return ((bitField0_ & 0x00000080) != 0);
        }

        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         *
         * @return The rsrp.
         */
        @java.lang.Override
        public float getRsrp() {
            return rsrp_;
        }

        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         */
        private void setRsrp(float value) {
            bitField0_ |= 0x00000080;
            rsrp_ = value;
        }

        /**
         * <pre>
         * rsrp
         * </pre>
         *
         * <code>optional float rsrp = 8;</code>
         */
        private void clearRsrp() {
            bitField0_ = (bitField0_ & ~0x00000080);
            rsrp_ = 0F;
        }

        @java.lang.Override
        public boolean hasRssi() {
            return ((bitField0_ & 0x00000100) != 0);
        }

        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         *
         * @return The rssi.
         */
        @java.lang.Override
        public float getRssi() {
            return rssi_;
        }

        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         */
        private void setRssi(float value) {
            bitField0_ |= 0x00000100;
            rssi_ = value;
        }

        /**
         * <pre>
         * rssi
         * </pre>
         *
         * <code>optional float rssi = 9;</code>
         */
        private void clearRssi() {
            bitField0_ = (bitField0_ & ~0x00000100);
            rssi_ = 0F;
        }

        @java.lang.Override
        public boolean hasSnr() {
            return ((bitField0_ & 0x00000200) != 0);
        }

        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         *
         * @return The snr.
         */
        @java.lang.Override
        public float getSnr() {
            return snr_;
        }

        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         */
        private void setSnr(float value) {
            bitField0_ |= 0x00000200;
            snr_ = value;
        }

        /**
         * <pre>
         * snr
         * </pre>
         *
         * <code>optional float snr = 10;</code>
         */
        private void clearSnr() {
            bitField0_ = (bitField0_ & ~0x00000200);
            snr_ = 0F;
        }

        @java.lang.Override
        public boolean hasTac() {
            return ((bitField0_ & 0x00000400) != 0);
        }

        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         *
         * @return The tac.
         */
        @java.lang.Override
        public int getTac() {
            return tac_;
        }

        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         */
        private void setTac(int value) {
            bitField0_ |= 0x00000400;
            tac_ = value;
        }

        /**
         * <pre>
         * tac
         * </pre>
         *
         * <code>optional uint32 tac = 11;</code>
         */
        private void clearTac() {
            bitField0_ = (bitField0_ & ~0x00000400);
            tac_ = 0;
        }

        @java.lang.Override
        public boolean hasHstMode() {
            return ((bitField0_ & 0x00000800) != 0);
        }

        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         *
         * @return The hstMode.
         */
        @java.lang.Override
        public boolean getHstMode() {
            return hstMode_;
        }

        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         */
        private void setHstMode(boolean value) {
            bitField0_ |= 0x00000800;
            hstMode_ = value;
        }

        /**
         * <pre>
         * 高铁模式
         * </pre>
         *
         * <code>optional bool hstMode = 12;</code>
         */
        private void clearHstMode() {
            bitField0_ = (bitField0_ & ~0x00000800);
            hstMode_ = false;
        }

        @java.lang.Override
        public java.util.List<java.lang.Float>
        getDmrsSinrList() {
            return dmrsSinr_;
        }

        @java.lang.Override
        public int getDmrsSinrCount() {
            return dmrsSinr_.size();
        }

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @param index The index of the element to return.
         * @return The dmrsSinr at the given index.
         */
        @java.lang.Override
        public float getDmrsSinr(int index) {
            return dmrsSinr_.getFloat(index);
        }

        private void ensureDmrsSinrIsMutable() {
            com.google.protobuf.Internal.FloatList tmp = dmrsSinr_;
            if (!tmp.isModifiable()) {
                dmrsSinr_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @param index The index to set the value at.
         * @param value The dmrsSinr to set.
         */
        private void setDmrsSinr(
                int index, float value) {
            ensureDmrsSinrIsMutable();
            dmrsSinr_.setFloat(index, value);
        }

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @param value The dmrsSinr to add.
         */
        private void addDmrsSinr(float value) {
            ensureDmrsSinrIsMutable();
            dmrsSinr_.addFloat(value);
        }

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         *
         * @param values The dmrsSinr to add.
         */
        private void addAllDmrsSinr(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureDmrsSinrIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, dmrsSinr_);
        }

        /**
         * <pre>
         * DMRS SINR
         * </pre>
         *
         * <code>repeated float dmrsSinr = 13;</code>
         */
        private void clearDmrsSinr() {
            dmrsSinr_ = emptyFloatList();
        }

        @java.lang.Override
        public boolean hasCqi() {
            return ((bitField0_ & 0x00001000) != 0);
        }

        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         *
         * @return The cqi.
         */
        @java.lang.Override
        public int getCqi() {
            return cqi_;
        }

        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         */
        private void setCqi(int value) {
            bitField0_ |= 0x00001000;
            cqi_ = value;
        }

        /**
         * <pre>
         * CQI
         * </pre>
         *
         * <code>optional uint32 cqi = 14;</code>
         */
        private void clearCqi() {
            bitField0_ = (bitField0_ & ~0x00001000);
            cqi_ = 0;
        }

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         *
         * @return Whether the ulBandwidth field is set.
         */
        @java.lang.Override
        public boolean hasUlBandwidth() {
            return ((bitField0_ & 0x00002000) != 0);
        }

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         *
         * @return The ulBandwidth.
         */
        @java.lang.Override
        public int getUlBandwidth() {
            return ulBandwidth_;
        }

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         *
         * @param value The ulBandwidth to set.
         */
        private void setUlBandwidth(int value) {
            bitField0_ |= 0x00002000;
            ulBandwidth_ = value;
        }

        /**
         * <code>optional uint32 ulBandwidth = 15;</code>
         */
        private void clearUlBandwidth() {
            bitField0_ = (bitField0_ & ~0x00002000);
            ulBandwidth_ = 0;
        }

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         *
         * @return Whether the timingAdvance field is set.
         */
        @java.lang.Override
        public boolean hasTimingAdvance() {
            return ((bitField0_ & 0x00004000) != 0);
        }

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         *
         * @return The timingAdvance.
         */
        @java.lang.Override
        public int getTimingAdvance() {
            return timingAdvance_;
        }

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         *
         * @param value The timingAdvance to set.
         */
        private void setTimingAdvance(int value) {
            bitField0_ |= 0x00004000;
            timingAdvance_ = value;
        }

        /**
         * <code>optional int32 timingAdvance = 16;</code>
         */
        private void clearTimingAdvance() {
            bitField0_ = (bitField0_ & ~0x00004000);
            timingAdvance_ = 0;
        }

        /**
         * <code>optional int32 scs = 17;</code>
         *
         * @return Whether the scs field is set.
         */
        @java.lang.Override
        public boolean hasScs() {
            return ((bitField0_ & 0x00008000) != 0);
        }

        /**
         * <code>optional int32 scs = 17;</code>
         *
         * @return The scs.
         */
        @java.lang.Override
        public int getScs() {
            return scs_;
        }

        /**
         * <code>optional int32 scs = 17;</code>
         *
         * @param value The scs to set.
         */
        private void setScs(int value) {
            bitField0_ |= 0x00008000;
            scs_ = value;
        }

        /**
         * <code>optional int32 scs = 17;</code>
         */
        private void clearScs() {
            bitField0_ = (bitField0_ & ~0x00008000);
            scs_ = 0;
        }

        /**
         * <code>optional int32 ulStatus = 18;</code>
         *
         * @return Whether the ulStatus field is set.
         */
        @java.lang.Override
        public boolean hasUlStatus() {
            return ((bitField0_ & 0x00010000) != 0);
        }

        /**
         * <code>optional int32 ulStatus = 18;</code>
         *
         * @return The ulStatus.
         */
        @java.lang.Override
        public int getUlStatus() {
            return ulStatus_;
        }

        /**
         * <code>optional int32 ulStatus = 18;</code>
         *
         * @param value The ulStatus to set.
         */
        private void setUlStatus(int value) {
            bitField0_ |= 0x00010000;
            ulStatus_ = value;
        }

        /**
         * <code>optional int32 ulStatus = 18;</code>
         */
        private void clearUlStatus() {
            bitField0_ = (bitField0_ & ~0x00010000);
            ulStatus_ = 0;
        }

        /**
         * <code>optional int32 isEndc = 19;</code>
         *
         * @return Whether the isEndc field is set.
         */
        @java.lang.Override
        public boolean hasIsEndc() {
            return ((bitField0_ & 0x00020000) != 0);
        }

        /**
         * <code>optional int32 isEndc = 19;</code>
         *
         * @return The isEndc.
         */
        @java.lang.Override
        public int getIsEndc() {
            return isEndc_;
        }

        /**
         * <code>optional int32 isEndc = 19;</code>
         *
         * @param value The isEndc to set.
         */
        private void setIsEndc(int value) {
            bitField0_ |= 0x00020000;
            isEndc_ = value;
        }

        /**
         * <code>optional int32 isEndc = 19;</code>
         */
        private void clearIsEndc() {
            bitField0_ = (bitField0_ & ~0x00020000);
            isEndc_ = 0;
        }

        /**
         * <code>optional float rsrq = 20;</code>
         *
         * @return Whether the rsrq field is set.
         */
        @java.lang.Override
        public boolean hasRsrq() {
            return ((bitField0_ & 0x00040000) != 0);
        }

        /**
         * <code>optional float rsrq = 20;</code>
         *
         * @return The rsrq.
         */
        @java.lang.Override
        public float getRsrq() {
            return rsrq_;
        }

        /**
         * <code>optional float rsrq = 20;</code>
         *
         * @param value The rsrq to set.
         */
        private void setRsrq(float value) {
            bitField0_ |= 0x00040000;
            rsrq_ = value;
        }

        /**
         * <code>optional float rsrq = 20;</code>
         */
        private void clearRsrq() {
            bitField0_ = (bitField0_ & ~0x00040000);
            rsrq_ = 0F;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new cellDetail();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "plmn_",
                            "rat_",
                            "pci_",
                            "channel_",
                            "bands_",
                            "bandWidth_",
                            "cellId_",
                            "rsrp_",
                            "rssi_",
                            "snr_",
                            "tac_",
                            "hstMode_",
                            "dmrsSinr_",
                            "cqi_",
                            "ulBandwidth_",
                            "timingAdvance_",
                            "scs_",
                            "ulStatus_",
                            "isEndc_",
                            "rsrq_",
                    };
                    java.lang.String info =
                            "\u0001\u0014\u0000\u0001\u0001\u0014\u0014\u0000\u0001\u0000\u0001\u1008\u0000\u0002\u1004\u0001" +
                                    "\u0003\u1004\u0002\u0004\u1004\u0003\u0005\u1008\u0004\u0006\u100b\u0005\u0007\u1002\u0006" +
                                    "\b\u1001\u0007\t\u1001\b\n\u1001\t\u000b\u100b\n\f\u1007\u000b\r\u0013\u000e\u100b\f" +
                                    "\u000f\u100b\r\u0010\u1004\u000e\u0011\u1004\u000f\u0012\u1004\u0010\u0013\u1004\u0011" +
                                    "\u0014\u1001\u0012";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<cellDetail> parser = PARSER;
                    if (parser == null) {
                        synchronized (cellDetail.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<cellDetail>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * <pre>
         * 基站详细信息
         * </pre>
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        cellDetail, Builder> implements
                cellDetailOrBuilder {
            // Construct using cellDetail.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public boolean hasPlmn() {
                return instance.hasPlmn();
            }

            @java.lang.Override
            public java.lang.String getPlmn() {
                return instance.getPlmn();
            }

            /**
             * <pre>
             * plmn
             * </pre>
             *
             * <code>optional string plmn = 1;</code>
             *
             * @return The bytes for plmn.
             */
            @java.lang.Override
            public com.google.protobuf.ByteString
            getPlmnBytes() {
                return instance.getPlmnBytes();
            }

            /**
             * <pre>
             * plmn
             * </pre>
             *
             * <code>optional string plmn = 1;</code>
             *
             * @param value The plmn to set.
             * @return This builder for chaining.
             */
            public Builder setPlmn(
                    java.lang.String value) {
                copyOnWrite();
                instance.setPlmn(value);
                return this;
            }

            /**
             * <pre>
             * plmn
             * </pre>
             *
             * <code>optional string plmn = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearPlmn() {
                copyOnWrite();
                instance.clearPlmn();
                return this;
            }

            /**
             * <pre>
             * plmn
             * </pre>
             *
             * <code>optional string plmn = 1;</code>
             *
             * @param value The bytes for plmn to set.
             * @return This builder for chaining.
             */
            public Builder setPlmnBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setPlmnBytes(value);
                return this;
            }

            @java.lang.Override
            public boolean hasRat() {
                return instance.hasRat();
            }

            @java.lang.Override
            public int getRat() {
                return instance.getRat();
            }

            /**
             * <pre>
             * rat
             * </pre>
             *
             * <code>optional int32 rat = 2;</code>
             *
             * @param value The rat to set.
             * @return This builder for chaining.
             */
            public Builder setRat(int value) {
                copyOnWrite();
                instance.setRat(value);
                return this;
            }

            /**
             * <pre>
             * rat
             * </pre>
             *
             * <code>optional int32 rat = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRat() {
                copyOnWrite();
                instance.clearRat();
                return this;
            }

            @java.lang.Override
            public boolean hasPci() {
                return instance.hasPci();
            }

            @java.lang.Override
            public int getPci() {
                return instance.getPci();
            }

            /**
             * <pre>
             * pci
             * </pre>
             *
             * <code>optional int32 pci = 3;</code>
             *
             * @param value The pci to set.
             * @return This builder for chaining.
             */
            public Builder setPci(int value) {
                copyOnWrite();
                instance.setPci(value);
                return this;
            }

            /**
             * <pre>
             * pci
             * </pre>
             *
             * <code>optional int32 pci = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearPci() {
                copyOnWrite();
                instance.clearPci();
                return this;
            }

            @java.lang.Override
            public boolean hasChannel() {
                return instance.hasChannel();
            }

            @java.lang.Override
            public int getChannel() {
                return instance.getChannel();
            }

            /**
             * <pre>
             * 信道
             * </pre>
             *
             * <code>optional int32 channel = 4;</code>
             *
             * @param value The channel to set.
             * @return This builder for chaining.
             */
            public Builder setChannel(int value) {
                copyOnWrite();
                instance.setChannel(value);
                return this;
            }

            /**
             * <pre>
             * 信道
             * </pre>
             *
             * <code>optional int32 channel = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearChannel() {
                copyOnWrite();
                instance.clearChannel();
                return this;
            }

            @java.lang.Override
            public boolean hasBands() {
                return instance.hasBands();
            }

            @java.lang.Override
            public java.lang.String getBands() {
                return instance.getBands();
            }

            /**
             * <pre>
             * bands
             * </pre>
             *
             * <code>optional string bands = 5;</code>
             *
             * @return The bytes for bands.
             */
            @java.lang.Override
            public com.google.protobuf.ByteString
            getBandsBytes() {
                return instance.getBandsBytes();
            }

            /**
             * <pre>
             * bands
             * </pre>
             *
             * <code>optional string bands = 5;</code>
             *
             * @param value The bands to set.
             * @return This builder for chaining.
             */
            public Builder setBands(
                    java.lang.String value) {
                copyOnWrite();
                instance.setBands(value);
                return this;
            }

            /**
             * <pre>
             * bands
             * </pre>
             *
             * <code>optional string bands = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearBands() {
                copyOnWrite();
                instance.clearBands();
                return this;
            }

            /**
             * <pre>
             * bands
             * </pre>
             *
             * <code>optional string bands = 5;</code>
             *
             * @param value The bytes for bands to set.
             * @return This builder for chaining.
             */
            public Builder setBandsBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setBandsBytes(value);
                return this;
            }

            @java.lang.Override
            public boolean hasBandWidth() {
                return instance.hasBandWidth();
            }

            @java.lang.Override
            public int getBandWidth() {
                return instance.getBandWidth();
            }

            /**
             * <pre>
             * 带宽
             * </pre>
             *
             * <code>optional uint32 bandWidth = 6;</code>
             *
             * @param value The bandWidth to set.
             * @return This builder for chaining.
             */
            public Builder setBandWidth(int value) {
                copyOnWrite();
                instance.setBandWidth(value);
                return this;
            }

            /**
             * <pre>
             * 带宽
             * </pre>
             *
             * <code>optional uint32 bandWidth = 6;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearBandWidth() {
                copyOnWrite();
                instance.clearBandWidth();
                return this;
            }

            @java.lang.Override
            public boolean hasCellId() {
                return instance.hasCellId();
            }

            @java.lang.Override
            public long getCellId() {
                return instance.getCellId();
            }

            /**
             * <pre>
             * ci
             * </pre>
             *
             * <code>optional int64 cellId = 7;</code>
             *
             * @param value The cellId to set.
             * @return This builder for chaining.
             */
            public Builder setCellId(long value) {
                copyOnWrite();
                instance.setCellId(value);
                return this;
            }

            /**
             * <pre>
             * ci
             * </pre>
             *
             * <code>optional int64 cellId = 7;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearCellId() {
                copyOnWrite();
                instance.clearCellId();
                return this;
            }

            @java.lang.Override
            public boolean hasRsrp() {
                return instance.hasRsrp();
            }

            @java.lang.Override
            public float getRsrp() {
                return instance.getRsrp();
            }

            /**
             * <pre>
             * rsrp
             * </pre>
             *
             * <code>optional float rsrp = 8;</code>
             *
             * @param value The rsrp to set.
             * @return This builder for chaining.
             */
            public Builder setRsrp(float value) {
                copyOnWrite();
                instance.setRsrp(value);
                return this;
            }

            /**
             * <pre>
             * rsrp
             * </pre>
             *
             * <code>optional float rsrp = 8;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRsrp() {
                copyOnWrite();
                instance.clearRsrp();
                return this;
            }

            @java.lang.Override
            public boolean hasRssi() {
                return instance.hasRssi();
            }

            @java.lang.Override
            public float getRssi() {
                return instance.getRssi();
            }

            /**
             * <pre>
             * rssi
             * </pre>
             *
             * <code>optional float rssi = 9;</code>
             *
             * @param value The rssi to set.
             * @return This builder for chaining.
             */
            public Builder setRssi(float value) {
                copyOnWrite();
                instance.setRssi(value);
                return this;
            }

            /**
             * <pre>
             * rssi
             * </pre>
             *
             * <code>optional float rssi = 9;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRssi() {
                copyOnWrite();
                instance.clearRssi();
                return this;
            }

            @java.lang.Override
            public boolean hasSnr() {
                return instance.hasSnr();
            }

            @java.lang.Override
            public float getSnr() {
                return instance.getSnr();
            }

            /**
             * <pre>
             * snr
             * </pre>
             *
             * <code>optional float snr = 10;</code>
             *
             * @param value The snr to set.
             * @return This builder for chaining.
             */
            public Builder setSnr(float value) {
                copyOnWrite();
                instance.setSnr(value);
                return this;
            }

            /**
             * <pre>
             * snr
             * </pre>
             *
             * <code>optional float snr = 10;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearSnr() {
                copyOnWrite();
                instance.clearSnr();
                return this;
            }

            @java.lang.Override
            public boolean hasTac() {
                return instance.hasTac();
            }

            @java.lang.Override
            public int getTac() {
                return instance.getTac();
            }

            /**
             * <pre>
             * tac
             * </pre>
             *
             * <code>optional uint32 tac = 11;</code>
             *
             * @param value The tac to set.
             * @return This builder for chaining.
             */
            public Builder setTac(int value) {
                copyOnWrite();
                instance.setTac(value);
                return this;
            }

            /**
             * <pre>
             * tac
             * </pre>
             *
             * <code>optional uint32 tac = 11;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearTac() {
                copyOnWrite();
                instance.clearTac();
                return this;
            }

            @java.lang.Override
            public boolean hasHstMode() {
                return instance.hasHstMode();
            }

            @java.lang.Override
            public boolean getHstMode() {
                return instance.getHstMode();
            }

            /**
             * <pre>
             * 高铁模式
             * </pre>
             *
             * <code>optional bool hstMode = 12;</code>
             *
             * @param value The hstMode to set.
             * @return This builder for chaining.
             */
            public Builder setHstMode(boolean value) {
                copyOnWrite();
                instance.setHstMode(value);
                return this;
            }

            /**
             * <pre>
             * 高铁模式
             * </pre>
             *
             * <code>optional bool hstMode = 12;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearHstMode() {
                copyOnWrite();
                instance.clearHstMode();
                return this;
            }

            @java.lang.Override
            public java.util.List<java.lang.Float>
            getDmrsSinrList() {
                return java.util.Collections.unmodifiableList(
                        instance.getDmrsSinrList());
            }

            @java.lang.Override
            public int getDmrsSinrCount() {
                return instance.getDmrsSinrCount();
            }

            /**
             * <pre>
             * DMRS SINR
             * </pre>
             *
             * <code>repeated float dmrsSinr = 13;</code>
             *
             * @param index The index of the element to return.
             * @return The dmrsSinr at the given index.
             */
            @java.lang.Override
            public float getDmrsSinr(int index) {
                return instance.getDmrsSinr(index);
            }

            /**
             * <pre>
             * DMRS SINR
             * </pre>
             *
             * <code>repeated float dmrsSinr = 13;</code>
             *
             * @param index The index to set the value at.
             * @param value The dmrsSinr to set.
             * @return This builder for chaining.
             */
            public Builder setDmrsSinr(
                    int index, float value) {
                copyOnWrite();
                instance.setDmrsSinr(index, value);
                return this;
            }

            /**
             * <pre>
             * DMRS SINR
             * </pre>
             *
             * <code>repeated float dmrsSinr = 13;</code>
             *
             * @param value The dmrsSinr to add.
             * @return This builder for chaining.
             */
            public Builder addDmrsSinr(float value) {
                copyOnWrite();
                instance.addDmrsSinr(value);
                return this;
            }

            /**
             * <pre>
             * DMRS SINR
             * </pre>
             *
             * <code>repeated float dmrsSinr = 13;</code>
             *
             * @param values The dmrsSinr to add.
             * @return This builder for chaining.
             */
            public Builder addAllDmrsSinr(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllDmrsSinr(values);
                return this;
            }

            /**
             * <pre>
             * DMRS SINR
             * </pre>
             *
             * <code>repeated float dmrsSinr = 13;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDmrsSinr() {
                copyOnWrite();
                instance.clearDmrsSinr();
                return this;
            }

            @java.lang.Override
            public boolean hasCqi() {
                return instance.hasCqi();
            }

            @java.lang.Override
            public int getCqi() {
                return instance.getCqi();
            }

            /**
             * <pre>
             * CQI
             * </pre>
             *
             * <code>optional uint32 cqi = 14;</code>
             *
             * @param value The cqi to set.
             * @return This builder for chaining.
             */
            public Builder setCqi(int value) {
                copyOnWrite();
                instance.setCqi(value);
                return this;
            }

            /**
             * <pre>
             * CQI
             * </pre>
             *
             * <code>optional uint32 cqi = 14;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearCqi() {
                copyOnWrite();
                instance.clearCqi();
                return this;
            }

            /**
             * <code>optional uint32 ulBandwidth = 15;</code>
             *
             * @return Whether the ulBandwidth field is set.
             */
            @java.lang.Override
            public boolean hasUlBandwidth() {
                return instance.hasUlBandwidth();
            }

            /**
             * <code>optional uint32 ulBandwidth = 15;</code>
             *
             * @return The ulBandwidth.
             */
            @java.lang.Override
            public int getUlBandwidth() {
                return instance.getUlBandwidth();
            }

            /**
             * <code>optional uint32 ulBandwidth = 15;</code>
             *
             * @param value The ulBandwidth to set.
             * @return This builder for chaining.
             */
            public Builder setUlBandwidth(int value) {
                copyOnWrite();
                instance.setUlBandwidth(value);
                return this;
            }

            /**
             * <code>optional uint32 ulBandwidth = 15;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearUlBandwidth() {
                copyOnWrite();
                instance.clearUlBandwidth();
                return this;
            }

            /**
             * <code>optional int32 timingAdvance = 16;</code>
             *
             * @return Whether the timingAdvance field is set.
             */
            @java.lang.Override
            public boolean hasTimingAdvance() {
                return instance.hasTimingAdvance();
            }

            /**
             * <code>optional int32 timingAdvance = 16;</code>
             *
             * @return The timingAdvance.
             */
            @java.lang.Override
            public int getTimingAdvance() {
                return instance.getTimingAdvance();
            }

            /**
             * <code>optional int32 timingAdvance = 16;</code>
             *
             * @param value The timingAdvance to set.
             * @return This builder for chaining.
             */
            public Builder setTimingAdvance(int value) {
                copyOnWrite();
                instance.setTimingAdvance(value);
                return this;
            }

            /**
             * <code>optional int32 timingAdvance = 16;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearTimingAdvance() {
                copyOnWrite();
                instance.clearTimingAdvance();
                return this;
            }

            /**
             * <code>optional int32 scs = 17;</code>
             *
             * @return Whether the scs field is set.
             */
            @java.lang.Override
            public boolean hasScs() {
                return instance.hasScs();
            }

            /**
             * <code>optional int32 scs = 17;</code>
             *
             * @return The scs.
             */
            @java.lang.Override
            public int getScs() {
                return instance.getScs();
            }

            /**
             * <code>optional int32 scs = 17;</code>
             *
             * @param value The scs to set.
             * @return This builder for chaining.
             */
            public Builder setScs(int value) {
                copyOnWrite();
                instance.setScs(value);
                return this;
            }

            /**
             * <code>optional int32 scs = 17;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearScs() {
                copyOnWrite();
                instance.clearScs();
                return this;
            }

            /**
             * <code>optional int32 ulStatus = 18;</code>
             *
             * @return Whether the ulStatus field is set.
             */
            @java.lang.Override
            public boolean hasUlStatus() {
                return instance.hasUlStatus();
            }

            /**
             * <code>optional int32 ulStatus = 18;</code>
             *
             * @return The ulStatus.
             */
            @java.lang.Override
            public int getUlStatus() {
                return instance.getUlStatus();
            }

            /**
             * <code>optional int32 ulStatus = 18;</code>
             *
             * @param value The ulStatus to set.
             * @return This builder for chaining.
             */
            public Builder setUlStatus(int value) {
                copyOnWrite();
                instance.setUlStatus(value);
                return this;
            }

            /**
             * <code>optional int32 ulStatus = 18;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearUlStatus() {
                copyOnWrite();
                instance.clearUlStatus();
                return this;
            }

            /**
             * <code>optional int32 isEndc = 19;</code>
             *
             * @return Whether the isEndc field is set.
             */
            @java.lang.Override
            public boolean hasIsEndc() {
                return instance.hasIsEndc();
            }

            /**
             * <code>optional int32 isEndc = 19;</code>
             *
             * @return The isEndc.
             */
            @java.lang.Override
            public int getIsEndc() {
                return instance.getIsEndc();
            }

            /**
             * <code>optional int32 isEndc = 19;</code>
             *
             * @param value The isEndc to set.
             * @return This builder for chaining.
             */
            public Builder setIsEndc(int value) {
                copyOnWrite();
                instance.setIsEndc(value);
                return this;
            }

            /**
             * <code>optional int32 isEndc = 19;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearIsEndc() {
                copyOnWrite();
                instance.clearIsEndc();
                return this;
            }

            /**
             * <code>optional float rsrq = 20;</code>
             *
             * @return Whether the rsrq field is set.
             */
            @java.lang.Override
            public boolean hasRsrq() {
                return instance.hasRsrq();
            }

            /**
             * <code>optional float rsrq = 20;</code>
             *
             * @return The rsrq.
             */
            @java.lang.Override
            public float getRsrq() {
                return instance.getRsrq();
            }

            /**
             * <code>optional float rsrq = 20;</code>
             *
             * @param value The rsrq to set.
             * @return This builder for chaining.
             */
            public Builder setRsrq(float value) {
                copyOnWrite();
                instance.setRsrq(value);
                return this;
            }

            /**
             * <code>optional float rsrq = 20;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRsrq() {
                copyOnWrite();
                instance.clearRsrq();
                return this;
            }
        }
    }

    public interface badEventOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         *
         * @return Whether the rachFailCount field is set.
         */
        boolean hasRachFailCount();

        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         *
         * @return The rachFailCount.
         */
        int getRachFailCount();

        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         *
         * @return Whether the rlfCount field is set.
         */
        boolean hasRlfCount();

        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         *
         * @return The rlfCount.
         */
        int getRlfCount();

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         *
         * @return Whether the scoreLowDuration field is set.
         */
        boolean hasScoreLowDuration();

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         *
         * @return The scoreLowDuration.
         */
        int getScoreLowDuration();

        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         *
         * @return Whether the scoreLowCause field is set.
         */
        boolean hasScoreLowCause();

        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         *
         * @return The scoreLowCause.
         */
        int getScoreLowCause();
    }

    /**
     * <pre>
     * bad case信息
     * </pre>
     */
    public static final class badEvent extends
            com.google.protobuf.GeneratedMessageLite<
                    badEvent, badEvent.Builder> implements
            badEventOrBuilder {
        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         */
        public static final int RACHFAILCOUNT_FIELD_NUMBER = 1;
        private static final badEvent DEFAULT_INSTANCE;
        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         */
        public static final int RLFCOUNT_FIELD_NUMBER = 2;
        private static volatile com.google.protobuf.Parser<badEvent> PARSER;

        static {
            DEFAULT_INSTANCE = new badEvent();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    badEvent.class, DEFAULT_INSTANCE);
        }

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         */
        public static final int SCORELOWDURATION_FIELD_NUMBER = 3;
        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         */
        public static final int SCORELOWCAUSE_FIELD_NUMBER = 4;
        private int bitField0_;
        private int rachFailCount_;
        private int rlfCount_;
        private int scoreLowDuration_;
        private int scoreLowCause_;

        private badEvent() {
        }

        public static badEvent parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static badEvent parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static badEvent parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static badEvent parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static badEvent parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static badEvent parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static badEvent parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static badEvent parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static badEvent parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static badEvent parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static badEvent parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static badEvent parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(badEvent prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static badEvent getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<badEvent> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @java.lang.Override
        public boolean hasRachFailCount() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         *
         * @return The rachFailCount.
         */
        @java.lang.Override
        public int getRachFailCount() {
            return rachFailCount_;
        }

        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         */
        private void setRachFailCount(int value) {
            bitField0_ |= 0x00000001;
            rachFailCount_ = value;
        }

        /**
         * <pre>
         * 随机接入失败统计
         * </pre>
         *
         * <code>optional int32 rachFailCount = 1;</code>
         */
        private void clearRachFailCount() {
            bitField0_ = (bitField0_ & ~0x00000001);
            rachFailCount_ = 0;
        }

        @java.lang.Override
        public boolean hasRlfCount() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         *
         * @return The rlfCount.
         */
        @java.lang.Override
        public int getRlfCount() {
            return rlfCount_;
        }

        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         */
        private void setRlfCount(int value) {
            bitField0_ |= 0x00000002;
            rlfCount_ = value;
        }

        /**
         * <pre>
         * 无线链路失败
         * </pre>
         *
         * <code>optional int32 rlfCount = 2;</code>
         */
        private void clearRlfCount() {
            bitField0_ = (bitField0_ & ~0x00000002);
            rlfCount_ = 0;
        }

        @java.lang.Override
        public boolean hasScoreLowDuration() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         *
         * @return The scoreLowDuration.
         */
        @java.lang.Override
        public int getScoreLowDuration() {
            return scoreLowDuration_;
        }

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         */
        private void setScoreLowDuration(int value) {
            bitField0_ |= 0x00000004;
            scoreLowDuration_ = value;
        }

        /**
         * <pre>
         * 分数持续低时间
         * </pre>
         *
         * <code>optional int32 scoreLowDuration = 3;</code>
         */
        private void clearScoreLowDuration() {
            bitField0_ = (bitField0_ & ~0x00000004);
            scoreLowDuration_ = 0;
        }

        @java.lang.Override
        public boolean hasScoreLowCause() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         *
         * @return The scoreLowCause.
         */
        @java.lang.Override
        public int getScoreLowCause() {
            return scoreLowCause_;
        }

        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         */
        private void setScoreLowCause(int value) {
            bitField0_ |= 0x00000008;
            scoreLowCause_ = value;
        }

        /**
         * <pre>
         * 分数持续低原因
         * </pre>
         *
         * <code>optional int32 scoreLowCause = 4;</code>
         */
        private void clearScoreLowCause() {
            bitField0_ = (bitField0_ & ~0x00000008);
            scoreLowCause_ = 0;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new badEvent();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "rachFailCount_",
                            "rlfCount_",
                            "scoreLowDuration_",
                            "scoreLowCause_",
                    };
                    java.lang.String info =
                            "\u0001\u0004\u0000\u0001\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u1004\u0000\u0002\u1004" +
                                    "\u0001\u0003\u1004\u0002\u0004\u1004\u0003";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<badEvent> parser = PARSER;
                    if (parser == null) {
                        synchronized (badEvent.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<badEvent>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * <pre>
         * bad case信息
         * </pre>
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        badEvent, Builder> implements
                badEventOrBuilder {
            // Construct using badEvent.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @java.lang.Override
            public boolean hasRachFailCount() {
                return instance.hasRachFailCount();
            }

            @java.lang.Override
            public int getRachFailCount() {
                return instance.getRachFailCount();
            }

            /**
             * <pre>
             * 随机接入失败统计
             * </pre>
             *
             * <code>optional int32 rachFailCount = 1;</code>
             *
             * @param value The rachFailCount to set.
             * @return This builder for chaining.
             */
            public Builder setRachFailCount(int value) {
                copyOnWrite();
                instance.setRachFailCount(value);
                return this;
            }

            /**
             * <pre>
             * 随机接入失败统计
             * </pre>
             *
             * <code>optional int32 rachFailCount = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRachFailCount() {
                copyOnWrite();
                instance.clearRachFailCount();
                return this;
            }

            @java.lang.Override
            public boolean hasRlfCount() {
                return instance.hasRlfCount();
            }

            @java.lang.Override
            public int getRlfCount() {
                return instance.getRlfCount();
            }

            /**
             * <pre>
             * 无线链路失败
             * </pre>
             *
             * <code>optional int32 rlfCount = 2;</code>
             *
             * @param value The rlfCount to set.
             * @return This builder for chaining.
             */
            public Builder setRlfCount(int value) {
                copyOnWrite();
                instance.setRlfCount(value);
                return this;
            }

            /**
             * <pre>
             * 无线链路失败
             * </pre>
             *
             * <code>optional int32 rlfCount = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRlfCount() {
                copyOnWrite();
                instance.clearRlfCount();
                return this;
            }

            @java.lang.Override
            public boolean hasScoreLowDuration() {
                return instance.hasScoreLowDuration();
            }

            @java.lang.Override
            public int getScoreLowDuration() {
                return instance.getScoreLowDuration();
            }

            /**
             * <pre>
             * 分数持续低时间
             * </pre>
             *
             * <code>optional int32 scoreLowDuration = 3;</code>
             *
             * @param value The scoreLowDuration to set.
             * @return This builder for chaining.
             */
            public Builder setScoreLowDuration(int value) {
                copyOnWrite();
                instance.setScoreLowDuration(value);
                return this;
            }

            /**
             * <pre>
             * 分数持续低时间
             * </pre>
             *
             * <code>optional int32 scoreLowDuration = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearScoreLowDuration() {
                copyOnWrite();
                instance.clearScoreLowDuration();
                return this;
            }

            @java.lang.Override
            public boolean hasScoreLowCause() {
                return instance.hasScoreLowCause();
            }

            @java.lang.Override
            public int getScoreLowCause() {
                return instance.getScoreLowCause();
            }

            /**
             * <pre>
             * 分数持续低原因
             * </pre>
             *
             * <code>optional int32 scoreLowCause = 4;</code>
             *
             * @param value The scoreLowCause to set.
             * @return This builder for chaining.
             */
            public Builder setScoreLowCause(int value) {
                copyOnWrite();
                instance.setScoreLowCause(value);
                return this;
            }

            /**
             * <pre>
             * 分数持续低原因
             * </pre>
             *
             * <code>optional int32 scoreLowCause = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearScoreLowCause() {
                copyOnWrite();
                instance.clearScoreLowCause();
                return this;
            }
        }
    }
}
