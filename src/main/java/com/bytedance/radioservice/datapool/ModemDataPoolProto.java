package com.bytedance.radioservice.datapool;

public final class ModemDataPoolProto {
    private ModemDataPoolProto() {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    // --- RatType ---

    public enum RatType
            implements com.google.protobuf.Internal.EnumLite {
        RAT_UNKNOWN(0),
        RAT_LTE(1),
        RAT_NR(2);

        public static final int RAT_UNKNOWN_VALUE = 0;
        public static final int RAT_LTE_VALUE = 1;
        public static final int RAT_NR_VALUE = 2;

        public final int getNumber() {
            return value;
        }

        @Deprecated
        public static RatType valueOf(int value) {
            return forNumber(value);
        }

        public static RatType forNumber(int value) {
            switch (value) {
                case 0:
                    return RAT_UNKNOWN;
                case 1:
                    return RAT_LTE;
                case 2:
                    return RAT_NR;
                default:
                    return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<RatType> internalGetValueMap() {
            return internalValueMap;
        }

        private static final com.google.protobuf.Internal.EnumLiteMap<
                RatType> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<RatType>() {
                    public RatType findValueByNumber(int number) {
                        return RatType.forNumber(number);
                    }
                };

        public static com.google.protobuf.Internal.EnumVerifier
        internalGetVerifier() {
            return RatTypeVerifier.INSTANCE;
        }

        private static final class RatTypeVerifier implements
                com.google.protobuf.Internal.EnumVerifier {
            static final com.google.protobuf.Internal.EnumVerifier INSTANCE =
                    new RatTypeVerifier();

            public boolean isInRange(int number) {
                return RatType.forNumber(number) != null;
            }
        }

        private final int value;

        private RatType(int value) {
            this.value = value;
        }
    }

    // --- SignalQuality ---

    public interface SignalQualityOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        java.util.List<java.lang.Float> getRsrpList();

        int getRsrpCount();

        float getRsrp(int index);

        java.util.List<java.lang.Float> getSinrList();

        int getSinrCount();

        float getSinr(int index);

        java.util.List<java.lang.Float> getRssiList();

        int getRssiCount();

        float getRssi(int index);

        java.util.List<java.lang.Float> getRsrqList();

        int getRsrqCount();

        float getRsrq(int index);

        java.util.List<java.lang.Float> getDmrsSinrList();

        int getDmrsSinrCount();

        float getDmrsSinr(int index);

        boolean hasCqi();

        int getCqi();
    }

    public static final class SignalQuality
            extends com.google.protobuf.GeneratedMessageLite<
            SignalQuality, SignalQuality.Builder>
            implements
            SignalQualityOrBuilder {
        private SignalQuality() {
            rsrp_ = emptyFloatList();
            sinr_ = emptyFloatList();
            rssi_ = emptyFloatList();
            rsrq_ = emptyFloatList();
            dmrsSinr_ = emptyFloatList();
        }

        private int bitField0_;
        public static final int RSRP_FIELD_NUMBER = 1;
        private com.google.protobuf.Internal.FloatList rsrp_;

        public java.util.List<java.lang.Float> getRsrpList() {
            return rsrp_;
        }

        public int getRsrpCount() {
            return rsrp_.size();
        }

        public float getRsrp(int index) {
            return rsrp_.getFloat(index);
        }

        private void ensureRsrpIsMutable() {
            com.google.protobuf.Internal.FloatList tmp = rsrp_;
            if (!tmp.isModifiable()) {
                rsrp_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setRsrp(
                int index, float value) {
            ensureRsrpIsMutable();
            rsrp_.setFloat(index, value);
        }

        private void addRsrp(float value) {
            ensureRsrpIsMutable();
            rsrp_.addFloat(value);
        }

        private void addAllRsrp(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureRsrpIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, rsrp_);
        }

        private void clearRsrp() {
            rsrp_ = emptyFloatList();
        }

        public static final int SINR_FIELD_NUMBER = 2;
        private com.google.protobuf.Internal.FloatList sinr_;

        public java.util.List<java.lang.Float> getSinrList() {
            return sinr_;
        }

        public int getSinrCount() {
            return sinr_.size();
        }

        public float getSinr(int index) {
            return sinr_.getFloat(index);
        }

        private void ensureSinrIsMutable() {
            com.google.protobuf.Internal.FloatList tmp = sinr_;
            if (!tmp.isModifiable()) {
                sinr_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setSinr(
                int index, float value) {
            ensureSinrIsMutable();
            sinr_.setFloat(index, value);
        }

        private void addSinr(float value) {
            ensureSinrIsMutable();
            sinr_.addFloat(value);
        }

        private void addAllSinr(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureSinrIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, sinr_);
        }

        private void clearSinr() {
            sinr_ = emptyFloatList();
        }

        public static final int RSSI_FIELD_NUMBER = 3;
        private com.google.protobuf.Internal.FloatList rssi_;

        public java.util.List<java.lang.Float> getRssiList() {
            return rssi_;
        }

        public int getRssiCount() {
            return rssi_.size();
        }

        public float getRssi(int index) {
            return rssi_.getFloat(index);
        }

        private void ensureRssiIsMutable() {
            com.google.protobuf.Internal.FloatList tmp = rssi_;
            if (!tmp.isModifiable()) {
                rssi_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setRssi(
                int index, float value) {
            ensureRssiIsMutable();
            rssi_.setFloat(index, value);
        }

        private void addRssi(float value) {
            ensureRssiIsMutable();
            rssi_.addFloat(value);
        }

        private void addAllRssi(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureRssiIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, rssi_);
        }

        private void clearRssi() {
            rssi_ = emptyFloatList();
        }

        public static final int RSRQ_FIELD_NUMBER = 4;
        private com.google.protobuf.Internal.FloatList rsrq_;

        public java.util.List<java.lang.Float> getRsrqList() {
            return rsrq_;
        }

        public int getRsrqCount() {
            return rsrq_.size();
        }

        public float getRsrq(int index) {
            return rsrq_.getFloat(index);
        }

        private void ensureRsrqIsMutable() {
            com.google.protobuf.Internal.FloatList tmp = rsrq_;
            if (!tmp.isModifiable()) {
                rsrq_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setRsrq(
                int index, float value) {
            ensureRsrqIsMutable();
            rsrq_.setFloat(index, value);
        }

        private void addRsrq(float value) {
            ensureRsrqIsMutable();
            rsrq_.addFloat(value);
        }

        private void addAllRsrq(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureRsrqIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, rsrq_);
        }

        private void clearRsrq() {
            rsrq_ = emptyFloatList();
        }

        public static final int DMRSSINR_FIELD_NUMBER = 5;
        private com.google.protobuf.Internal.FloatList dmrsSinr_;

        public java.util.List<java.lang.Float> getDmrsSinrList() {
            return dmrsSinr_;
        }

        public int getDmrsSinrCount() {
            return dmrsSinr_.size();
        }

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

        private void setDmrsSinr(
                int index, float value) {
            ensureDmrsSinrIsMutable();
            dmrsSinr_.setFloat(index, value);
        }

        private void addDmrsSinr(float value) {
            ensureDmrsSinrIsMutable();
            dmrsSinr_.addFloat(value);
        }

        private void addAllDmrsSinr(
                java.lang.Iterable<? extends java.lang.Float> values) {
            ensureDmrsSinrIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, dmrsSinr_);
        }

        private void clearDmrsSinr() {
            dmrsSinr_ = emptyFloatList();
        }

        public static final int CQI_FIELD_NUMBER = 6;
        private int cqi_;

        public boolean hasCqi() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public int getCqi() {
            return cqi_;
        }

        private void setCqi(int value) {
            bitField0_ |= 0x00000001;
            cqi_ = value;
        }

        private void clearCqi() {
            bitField0_ = (bitField0_ & ~0x00000001);
            cqi_ = 0;
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.SignalQuality parseDelimitedFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.SignalQuality parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.SignalQuality parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.SignalQuality prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.SignalQuality, Builder>
                implements
                ModemDataPoolProto.SignalQualityOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public java.util.List<java.lang.Float> getRsrpList() {
                return java.util.Collections.unmodifiableList(
                        instance.getRsrpList());
            }

            public int getRsrpCount() {
                return instance.getRsrpCount();
            }

            public float getRsrp(int index) {
                return instance.getRsrp(index);
            }

            public Builder setRsrp(
                    int index, float value) {
                copyOnWrite();
                instance.setRsrp(index, value);
                return this;
            }

            public Builder addRsrp(float value) {
                copyOnWrite();
                instance.addRsrp(value);
                return this;
            }

            public Builder addAllRsrp(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllRsrp(values);
                return this;
            }

            public Builder clearRsrp() {
                copyOnWrite();
                instance.clearRsrp();
                return this;
            }

            public java.util.List<java.lang.Float> getSinrList() {
                return java.util.Collections.unmodifiableList(
                        instance.getSinrList());
            }

            public int getSinrCount() {
                return instance.getSinrCount();
            }

            public float getSinr(int index) {
                return instance.getSinr(index);
            }

            public Builder setSinr(
                    int index, float value) {
                copyOnWrite();
                instance.setSinr(index, value);
                return this;
            }

            public Builder addSinr(float value) {
                copyOnWrite();
                instance.addSinr(value);
                return this;
            }

            public Builder addAllSinr(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllSinr(values);
                return this;
            }

            public Builder clearSinr() {
                copyOnWrite();
                instance.clearSinr();
                return this;
            }

            public java.util.List<java.lang.Float> getRssiList() {
                return java.util.Collections.unmodifiableList(
                        instance.getRssiList());
            }

            public int getRssiCount() {
                return instance.getRssiCount();
            }

            public float getRssi(int index) {
                return instance.getRssi(index);
            }

            public Builder setRssi(
                    int index, float value) {
                copyOnWrite();
                instance.setRssi(index, value);
                return this;
            }

            public Builder addRssi(float value) {
                copyOnWrite();
                instance.addRssi(value);
                return this;
            }

            public Builder addAllRssi(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllRssi(values);
                return this;
            }

            public Builder clearRssi() {
                copyOnWrite();
                instance.clearRssi();
                return this;
            }

            public java.util.List<java.lang.Float> getRsrqList() {
                return java.util.Collections.unmodifiableList(
                        instance.getRsrqList());
            }

            public int getRsrqCount() {
                return instance.getRsrqCount();
            }

            public float getRsrq(int index) {
                return instance.getRsrq(index);
            }

            public Builder setRsrq(
                    int index, float value) {
                copyOnWrite();
                instance.setRsrq(index, value);
                return this;
            }

            public Builder addRsrq(float value) {
                copyOnWrite();
                instance.addRsrq(value);
                return this;
            }

            public Builder addAllRsrq(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllRsrq(values);
                return this;
            }

            public Builder clearRsrq() {
                copyOnWrite();
                instance.clearRsrq();
                return this;
            }

            public java.util.List<java.lang.Float> getDmrsSinrList() {
                return java.util.Collections.unmodifiableList(
                        instance.getDmrsSinrList());
            }

            public int getDmrsSinrCount() {
                return instance.getDmrsSinrCount();
            }

            public float getDmrsSinr(int index) {
                return instance.getDmrsSinr(index);
            }

            public Builder setDmrsSinr(
                    int index, float value) {
                copyOnWrite();
                instance.setDmrsSinr(index, value);
                return this;
            }

            public Builder addDmrsSinr(float value) {
                copyOnWrite();
                instance.addDmrsSinr(value);
                return this;
            }

            public Builder addAllDmrsSinr(
                    java.lang.Iterable<? extends java.lang.Float> values) {
                copyOnWrite();
                instance.addAllDmrsSinr(values);
                return this;
            }

            public Builder clearDmrsSinr() {
                copyOnWrite();
                instance.clearDmrsSinr();
                return this;
            }

            public boolean hasCqi() {
                return instance.hasCqi();
            }

            public int getCqi() {
                return instance.getCqi();
            }

            public Builder setCqi(int value) {
                copyOnWrite();
                instance.setCqi(value);
                return this;
            }

            public Builder clearCqi() {
                copyOnWrite();
                instance.clearCqi();
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.SignalQuality();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "rsrp_",
                            "sinr_",
                            "rssi_",
                            "rsrq_",
                            "dmrsSinr_",
                            "cqi_",
                    };
                    java.lang.String info =
                            "\u0001\u0006\u0000\u0001\u0001\u0006\u0006\u0000\u0005" +
                                    "\u0000\u0001\u0013\u0002\u0013\u0003\u0013\u0004\u0013\u0005" +
                                    "\u0013\u0006\u100b\u0000";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.SignalQuality> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.SignalQuality.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.SignalQuality>(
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

        private static final ModemDataPoolProto.SignalQuality DEFAULT_INSTANCE;

        static {
            SignalQuality defaultInstance = new SignalQuality();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    SignalQuality.class, defaultInstance);
        }

        public static ModemDataPoolProto.SignalQuality getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.SignalQuality>
                PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.SignalQuality> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // --- PowerCacheSample ---

    public interface PowerCacheSampleOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        boolean hasTimestamp();

        int getTimestamp();

        boolean hasCellIndex();

        int getCellIndex();

        boolean hasPuschTxpower();

        float getPuschTxpower();

        boolean hasUlTput();

        int getUlTput();

        boolean hasDlTput();

        int getDlTput();

        boolean hasPuschSlotNum();

        int getPuschSlotNum();

        boolean hasPuschNumRbAvg();

        float getPuschNumRbAvg();

        boolean hasFirstReceiveTimestamp();

        int getFirstReceiveTimestamp();

        boolean hasLastReceiveTimestamp();

        int getLastReceiveTimestamp();

        boolean hasSampleCount();

        int getSampleCount();

        boolean hasRat();

        int getRat();

        boolean hasValid();

        boolean getValid();

        boolean hasBand();

        java.lang.String getBand();

        com.google.protobuf.ByteString
        getBandBytes();

        boolean hasMtplAvg();

        int getMtplAvg();

        boolean hasTargetPowerAvg();

        int getTargetPowerAvg();
    }

    public static final class PowerCacheSample
            extends com.google.protobuf.GeneratedMessageLite<
            PowerCacheSample, PowerCacheSample.Builder>
            implements
            PowerCacheSampleOrBuilder {
        private PowerCacheSample() {
            band_ = "";
        }

        private int bitField0_;
        public static final int TIMESTAMP_FIELD_NUMBER = 1;
        private int timestamp_;

        public boolean hasTimestamp() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public int getTimestamp() {
            return timestamp_;
        }

        private void setTimestamp(int value) {
            bitField0_ |= 0x00000001;
            timestamp_ = value;
        }

        private void clearTimestamp() {
            bitField0_ = (bitField0_ & ~0x00000001);
            timestamp_ = 0;
        }

        public static final int CELLINDEX_FIELD_NUMBER = 2;
        private int cellIndex_;

        public boolean hasCellIndex() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public int getCellIndex() {
            return cellIndex_;
        }

        private void setCellIndex(int value) {
            bitField0_ |= 0x00000002;
            cellIndex_ = value;
        }

        private void clearCellIndex() {
            bitField0_ = (bitField0_ & ~0x00000002);
            cellIndex_ = 0;
        }

        public static final int PUSCHTXPOWER_FIELD_NUMBER = 3;
        private float puschTxpower_;

        public boolean hasPuschTxpower() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public float getPuschTxpower() {
            return puschTxpower_;
        }

        private void setPuschTxpower(float value) {
            bitField0_ |= 0x00000004;
            puschTxpower_ = value;
        }

        private void clearPuschTxpower() {
            bitField0_ = (bitField0_ & ~0x00000004);
            puschTxpower_ = 0F;
        }

        public static final int ULTPUT_FIELD_NUMBER = 4;
        private int ulTput_;

        public boolean hasUlTput() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public int getUlTput() {
            return ulTput_;
        }

        private void setUlTput(int value) {
            bitField0_ |= 0x00000008;
            ulTput_ = value;
        }

        private void clearUlTput() {
            bitField0_ = (bitField0_ & ~0x00000008);
            ulTput_ = 0;
        }

        public static final int DLTPUT_FIELD_NUMBER = 5;
        private int dlTput_;

        public boolean hasDlTput() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        public int getDlTput() {
            return dlTput_;
        }

        private void setDlTput(int value) {
            bitField0_ |= 0x00000010;
            dlTput_ = value;
        }

        private void clearDlTput() {
            bitField0_ = (bitField0_ & ~0x00000010);
            dlTput_ = 0;
        }

        public static final int PUSCHSLOTNUM_FIELD_NUMBER = 6;
        private int puschSlotNum_;

        public boolean hasPuschSlotNum() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        public int getPuschSlotNum() {
            return puschSlotNum_;
        }

        private void setPuschSlotNum(int value) {
            bitField0_ |= 0x00000020;
            puschSlotNum_ = value;
        }

        private void clearPuschSlotNum() {
            bitField0_ = (bitField0_ & ~0x00000020);
            puschSlotNum_ = 0;
        }

        public static final int PUSCHNUMRBAVG_FIELD_NUMBER = 7;
        private float puschNumRbAvg_;

        public boolean hasPuschNumRbAvg() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        public float getPuschNumRbAvg() {
            return puschNumRbAvg_;
        }

        private void setPuschNumRbAvg(float value) {
            bitField0_ |= 0x00000040;
            puschNumRbAvg_ = value;
        }

        private void clearPuschNumRbAvg() {
            bitField0_ = (bitField0_ & ~0x00000040);
            puschNumRbAvg_ = 0F;
        }

        public static final int FIRSTRECEIVETIMESTAMP_FIELD_NUMBER = 8;
        private int firstReceiveTimestamp_;

        public boolean hasFirstReceiveTimestamp() {
            return ((bitField0_ & 0x00000080) != 0);
        }

        public int getFirstReceiveTimestamp() {
            return firstReceiveTimestamp_;
        }

        private void setFirstReceiveTimestamp(int value) {
            bitField0_ |= 0x00000080;
            firstReceiveTimestamp_ = value;
        }

        private void clearFirstReceiveTimestamp() {
            bitField0_ = (bitField0_ & ~0x00000080);
            firstReceiveTimestamp_ = 0;
        }

        public static final int LASTRECEIVETIMESTAMP_FIELD_NUMBER = 9;
        private int lastReceiveTimestamp_;

        public boolean hasLastReceiveTimestamp() {
            return ((bitField0_ & 0x00000100) != 0);
        }

        public int getLastReceiveTimestamp() {
            return lastReceiveTimestamp_;
        }

        private void setLastReceiveTimestamp(int value) {
            bitField0_ |= 0x00000100;
            lastReceiveTimestamp_ = value;
        }

        private void clearLastReceiveTimestamp() {
            bitField0_ = (bitField0_ & ~0x00000100);
            lastReceiveTimestamp_ = 0;
        }

        public static final int SAMPLECOUNT_FIELD_NUMBER = 10;
        private int sampleCount_;

        public boolean hasSampleCount() {
            return ((bitField0_ & 0x00000200) != 0);
        }

        public int getSampleCount() {
            return sampleCount_;
        }

        private void setSampleCount(int value) {
            bitField0_ |= 0x00000200;
            sampleCount_ = value;
        }

        private void clearSampleCount() {
            bitField0_ = (bitField0_ & ~0x00000200);
            sampleCount_ = 0;
        }

        public static final int RAT_FIELD_NUMBER = 11;
        private int rat_;

        public boolean hasRat() {
            return ((bitField0_ & 0x00000400) != 0);
        }

        public int getRat() {
            return rat_;
        }

        private void setRat(int value) {
            bitField0_ |= 0x00000400;
            rat_ = value;
        }

        private void clearRat() {
            bitField0_ = (bitField0_ & ~0x00000400);
            rat_ = 0;
        }

        public static final int VALID_FIELD_NUMBER = 12;
        private boolean valid_;

        public boolean hasValid() {
            return ((bitField0_ & 0x00000800) != 0);
        }

        public boolean getValid() {
            return valid_;
        }

        private void setValid(boolean value) {
            bitField0_ |= 0x00000800;
            valid_ = value;
        }

        private void clearValid() {
            bitField0_ = (bitField0_ & ~0x00000800);
            valid_ = false;
        }

        public static final int BAND_FIELD_NUMBER = 13;
        private java.lang.String band_;

        public boolean hasBand() {
            return ((bitField0_ & 0x00001000) != 0);
        }

        public java.lang.String getBand() {
            return band_;
        }

        public com.google.protobuf.ByteString
        getBandBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(band_);
        }

        private void setBand(
                java.lang.String value) {
            java.lang.Class<?> valueClass = value.getClass();
            bitField0_ |= 0x00001000;
            band_ = value;
        }

        private void clearBand() {
            bitField0_ = (bitField0_ & ~0x00001000);
            band_ = getDefaultInstance().getBand();
        }

        private void setBandBytes(
                com.google.protobuf.ByteString value) {
            band_ = value.toStringUtf8();
            bitField0_ |= 0x00001000;
        }

        public static final int MTPLAVG_FIELD_NUMBER = 14;
        private int mtplAvg_;

        public boolean hasMtplAvg() {
            return ((bitField0_ & 0x00002000) != 0);
        }

        public int getMtplAvg() {
            return mtplAvg_;
        }

        private void setMtplAvg(int value) {
            bitField0_ |= 0x00002000;
            mtplAvg_ = value;
        }

        private void clearMtplAvg() {
            bitField0_ = (bitField0_ & ~0x00002000);
            mtplAvg_ = 0;
        }

        public static final int TARGETPOWERAVG_FIELD_NUMBER = 15;
        private int targetPowerAvg_;

        public boolean hasTargetPowerAvg() {
            return ((bitField0_ & 0x00004000) != 0);
        }

        public int getTargetPowerAvg() {
            return targetPowerAvg_;
        }

        private void setTargetPowerAvg(int value) {
            bitField0_ |= 0x00004000;
            targetPowerAvg_ = value;
        }

        private void clearTargetPowerAvg() {
            bitField0_ = (bitField0_ & ~0x00004000);
            targetPowerAvg_ = 0;
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.PowerCacheSample parseDelimitedFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.PowerCacheSample parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.PowerCacheSample parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.PowerCacheSample prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.PowerCacheSample, Builder>
                implements
                ModemDataPoolProto.PowerCacheSampleOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public boolean hasTimestamp() {
                return instance.hasTimestamp();
            }

            public int getTimestamp() {
                return instance.getTimestamp();
            }

            public Builder setTimestamp(int value) {
                copyOnWrite();
                instance.setTimestamp(value);
                return this;
            }

            public Builder clearTimestamp() {
                copyOnWrite();
                instance.clearTimestamp();
                return this;
            }

            public boolean hasCellIndex() {
                return instance.hasCellIndex();
            }

            public int getCellIndex() {
                return instance.getCellIndex();
            }

            public Builder setCellIndex(int value) {
                copyOnWrite();
                instance.setCellIndex(value);
                return this;
            }

            public Builder clearCellIndex() {
                copyOnWrite();
                instance.clearCellIndex();
                return this;
            }

            public boolean hasPuschTxpower() {
                return instance.hasPuschTxpower();
            }

            public float getPuschTxpower() {
                return instance.getPuschTxpower();
            }

            public Builder setPuschTxpower(float value) {
                copyOnWrite();
                instance.setPuschTxpower(value);
                return this;
            }

            public Builder clearPuschTxpower() {
                copyOnWrite();
                instance.clearPuschTxpower();
                return this;
            }

            public boolean hasUlTput() {
                return instance.hasUlTput();
            }

            public int getUlTput() {
                return instance.getUlTput();
            }

            public Builder setUlTput(int value) {
                copyOnWrite();
                instance.setUlTput(value);
                return this;
            }

            public Builder clearUlTput() {
                copyOnWrite();
                instance.clearUlTput();
                return this;
            }

            public boolean hasDlTput() {
                return instance.hasDlTput();
            }

            public int getDlTput() {
                return instance.getDlTput();
            }

            public Builder setDlTput(int value) {
                copyOnWrite();
                instance.setDlTput(value);
                return this;
            }

            public Builder clearDlTput() {
                copyOnWrite();
                instance.clearDlTput();
                return this;
            }

            public boolean hasPuschSlotNum() {
                return instance.hasPuschSlotNum();
            }

            public int getPuschSlotNum() {
                return instance.getPuschSlotNum();
            }

            public Builder setPuschSlotNum(int value) {
                copyOnWrite();
                instance.setPuschSlotNum(value);
                return this;
            }

            public Builder clearPuschSlotNum() {
                copyOnWrite();
                instance.clearPuschSlotNum();
                return this;
            }

            public boolean hasPuschNumRbAvg() {
                return instance.hasPuschNumRbAvg();
            }

            public float getPuschNumRbAvg() {
                return instance.getPuschNumRbAvg();
            }

            public Builder setPuschNumRbAvg(float value) {
                copyOnWrite();
                instance.setPuschNumRbAvg(value);
                return this;
            }

            public Builder clearPuschNumRbAvg() {
                copyOnWrite();
                instance.clearPuschNumRbAvg();
                return this;
            }

            public boolean hasFirstReceiveTimestamp() {
                return instance.hasFirstReceiveTimestamp();
            }

            public int getFirstReceiveTimestamp() {
                return instance.getFirstReceiveTimestamp();
            }

            public Builder setFirstReceiveTimestamp(int value) {
                copyOnWrite();
                instance.setFirstReceiveTimestamp(value);
                return this;
            }

            public Builder clearFirstReceiveTimestamp() {
                copyOnWrite();
                instance.clearFirstReceiveTimestamp();
                return this;
            }

            public boolean hasLastReceiveTimestamp() {
                return instance.hasLastReceiveTimestamp();
            }

            public int getLastReceiveTimestamp() {
                return instance.getLastReceiveTimestamp();
            }

            public Builder setLastReceiveTimestamp(int value) {
                copyOnWrite();
                instance.setLastReceiveTimestamp(value);
                return this;
            }

            public Builder clearLastReceiveTimestamp() {
                copyOnWrite();
                instance.clearLastReceiveTimestamp();
                return this;
            }

            public boolean hasSampleCount() {
                return instance.hasSampleCount();
            }

            public int getSampleCount() {
                return instance.getSampleCount();
            }

            public Builder setSampleCount(int value) {
                copyOnWrite();
                instance.setSampleCount(value);
                return this;
            }

            public Builder clearSampleCount() {
                copyOnWrite();
                instance.clearSampleCount();
                return this;
            }

            public boolean hasRat() {
                return instance.hasRat();
            }

            public int getRat() {
                return instance.getRat();
            }

            public Builder setRat(int value) {
                copyOnWrite();
                instance.setRat(value);
                return this;
            }

            public Builder clearRat() {
                copyOnWrite();
                instance.clearRat();
                return this;
            }

            public boolean hasValid() {
                return instance.hasValid();
            }

            public boolean getValid() {
                return instance.getValid();
            }

            public Builder setValid(boolean value) {
                copyOnWrite();
                instance.setValid(value);
                return this;
            }

            public Builder clearValid() {
                copyOnWrite();
                instance.clearValid();
                return this;
            }

            public boolean hasBand() {
                return instance.hasBand();
            }

            public java.lang.String getBand() {
                return instance.getBand();
            }

            public com.google.protobuf.ByteString
            getBandBytes() {
                return instance.getBandBytes();
            }

            public Builder setBand(
                    java.lang.String value) {
                copyOnWrite();
                instance.setBand(value);
                return this;
            }

            public Builder clearBand() {
                copyOnWrite();
                instance.clearBand();
                return this;
            }

            public Builder setBandBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setBandBytes(value);
                return this;
            }

            public boolean hasMtplAvg() {
                return instance.hasMtplAvg();
            }

            public int getMtplAvg() {
                return instance.getMtplAvg();
            }

            public Builder setMtplAvg(int value) {
                copyOnWrite();
                instance.setMtplAvg(value);
                return this;
            }

            public Builder clearMtplAvg() {
                copyOnWrite();
                instance.clearMtplAvg();
                return this;
            }

            public boolean hasTargetPowerAvg() {
                return instance.hasTargetPowerAvg();
            }

            public int getTargetPowerAvg() {
                return instance.getTargetPowerAvg();
            }

            public Builder setTargetPowerAvg(int value) {
                copyOnWrite();
                instance.setTargetPowerAvg(value);
                return this;
            }

            public Builder clearTargetPowerAvg() {
                copyOnWrite();
                instance.clearTargetPowerAvg();
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.PowerCacheSample();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "timestamp_",
                            "cellIndex_",
                            "puschTxpower_",
                            "ulTput_",
                            "dlTput_",
                            "puschSlotNum_",
                            "puschNumRbAvg_",
                            "firstReceiveTimestamp_",
                            "lastReceiveTimestamp_",
                            "sampleCount_",
                            "rat_",
                            "valid_",
                            "band_",
                            "mtplAvg_",
                            "targetPowerAvg_",
                    };
                    java.lang.String info =
                            "\u0001\u000f\u0000\u0001\u0001\u000f\u000f\u0000\u0000" +
                                    "\u0000\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u1001\u0002" +
                                    "\u0004\u100b\u0003\u0005\u100b\u0004\u0006\u100b\u0005\u0007" +
                                    "\u1001\u0006\u0008\u100b\u0007\u0009\u100b\u0008\n\u100b" +
                                    "\u0009\u000b\u100b\n\u000c\u1007\u000b\r\u1008\f\u000e" +
                                    "\u1004\r\u000f\u1004\u000e";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.PowerCacheSample> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.PowerCacheSample.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.PowerCacheSample>(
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

        private static final ModemDataPoolProto.PowerCacheSample DEFAULT_INSTANCE;

        static {
            PowerCacheSample defaultInstance = new PowerCacheSample();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    PowerCacheSample.class, defaultInstance);
        }

        public static ModemDataPoolProto.PowerCacheSample getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.PowerCacheSample>
                PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.PowerCacheSample> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // --- CellIdentity ---

    public interface CellIdentityOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        boolean hasRat();

        ModemDataPoolProto.RatType getRat();

        boolean hasGlobalCellId();

        long getGlobalCellId();

        boolean hasPlmn();

        java.lang.String getPlmn();

        com.google.protobuf.ByteString
        getPlmnBytes();

        boolean hasBand();

        java.lang.String getBand();

        com.google.protobuf.ByteString
        getBandBytes();

        boolean hasChannel();

        int getChannel();

        boolean hasPhyCellId();

        int getPhyCellId();

        boolean hasDlBandwidth();

        int getDlBandwidth();

        boolean hasUlBandwidth();

        int getUlBandwidth();

        boolean hasTac();

        int getTac();

        boolean hasTimingAdvance();

        int getTimingAdvance();

        boolean hasScs();

        int getScs();

        boolean hasUlStatus();

        int getUlStatus();

        boolean hasIsEndc();

        int getIsEndc();

        boolean hasHstMode();

        boolean getHstMode();
    }

    public static final class CellIdentity
            extends com.google.protobuf.GeneratedMessageLite<
            CellIdentity, CellIdentity.Builder>
            implements
            CellIdentityOrBuilder {
        private CellIdentity() {
            plmn_ = "";
            band_ = "";
        }

        private int bitField0_;
        public static final int RAT_FIELD_NUMBER = 1;
        private int rat_;

        public boolean hasRat() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public ModemDataPoolProto.RatType getRat() {
            ModemDataPoolProto.RatType result = ModemDataPoolProto.RatType.forNumber(rat_);
            return result == null ? ModemDataPoolProto.RatType.RAT_UNKNOWN : result;
        }

        private void setRat(ModemDataPoolProto.RatType value) {
            rat_ = value.getNumber();
            bitField0_ |= 0x00000001;
        }

        private void clearRat() {
            bitField0_ = (bitField0_ & ~0x00000001);
            rat_ = 0;
        }

        public static final int GLOBALCELLID_FIELD_NUMBER = 2;
        private long globalCellId_;

        public boolean hasGlobalCellId() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public long getGlobalCellId() {
            return globalCellId_;
        }

        private void setGlobalCellId(long value) {
            bitField0_ |= 0x00000002;
            globalCellId_ = value;
        }

        private void clearGlobalCellId() {
            bitField0_ = (bitField0_ & ~0x00000002);
            globalCellId_ = 0L;
        }

        public static final int PLMN_FIELD_NUMBER = 3;
        private java.lang.String plmn_;

        public boolean hasPlmn() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public java.lang.String getPlmn() {
            return plmn_;
        }

        public com.google.protobuf.ByteString
        getPlmnBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(plmn_);
        }

        private void setPlmn(
                java.lang.String value) {
            java.lang.Class<?> valueClass = value.getClass();
            bitField0_ |= 0x00000004;
            plmn_ = value;
        }

        private void clearPlmn() {
            bitField0_ = (bitField0_ & ~0x00000004);
            plmn_ = getDefaultInstance().getPlmn();
        }

        private void setPlmnBytes(
                com.google.protobuf.ByteString value) {
            plmn_ = value.toStringUtf8();
            bitField0_ |= 0x00000004;
        }

        public static final int BAND_FIELD_NUMBER = 4;
        private java.lang.String band_;

        public boolean hasBand() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public java.lang.String getBand() {
            return band_;
        }

        public com.google.protobuf.ByteString
        getBandBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(band_);
        }

        private void setBand(
                java.lang.String value) {
            java.lang.Class<?> valueClass = value.getClass();
            bitField0_ |= 0x00000008;
            band_ = value;
        }

        private void clearBand() {
            bitField0_ = (bitField0_ & ~0x00000008);
            band_ = getDefaultInstance().getBand();
        }

        private void setBandBytes(
                com.google.protobuf.ByteString value) {
            band_ = value.toStringUtf8();
            bitField0_ |= 0x00000008;
        }

        public static final int CHANNEL_FIELD_NUMBER = 5;
        private int channel_;

        public boolean hasChannel() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        public int getChannel() {
            return channel_;
        }

        private void setChannel(int value) {
            bitField0_ |= 0x00000010;
            channel_ = value;
        }

        private void clearChannel() {
            bitField0_ = (bitField0_ & ~0x00000010);
            channel_ = 0;
        }

        public static final int PHYCELLID_FIELD_NUMBER = 6;
        private int phyCellId_;

        public boolean hasPhyCellId() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        public int getPhyCellId() {
            return phyCellId_;
        }

        private void setPhyCellId(int value) {
            bitField0_ |= 0x00000020;
            phyCellId_ = value;
        }

        private void clearPhyCellId() {
            bitField0_ = (bitField0_ & ~0x00000020);
            phyCellId_ = 0;
        }

        public static final int DLBANDWIDTH_FIELD_NUMBER = 7;
        private int dlBandwidth_;

        public boolean hasDlBandwidth() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        public int getDlBandwidth() {
            return dlBandwidth_;
        }

        private void setDlBandwidth(int value) {
            bitField0_ |= 0x00000040;
            dlBandwidth_ = value;
        }

        private void clearDlBandwidth() {
            bitField0_ = (bitField0_ & ~0x00000040);
            dlBandwidth_ = 0;
        }

        public static final int ULBANDWIDTH_FIELD_NUMBER = 8;
        private int ulBandwidth_;

        public boolean hasUlBandwidth() {
            return ((bitField0_ & 0x00000080) != 0);
        }

        public int getUlBandwidth() {
            return ulBandwidth_;
        }

        private void setUlBandwidth(int value) {
            bitField0_ |= 0x00000080;
            ulBandwidth_ = value;
        }

        private void clearUlBandwidth() {
            bitField0_ = (bitField0_ & ~0x00000080);
            ulBandwidth_ = 0;
        }

        public static final int TAC_FIELD_NUMBER = 9;
        private int tac_;

        public boolean hasTac() {
            return ((bitField0_ & 0x00000100) != 0);
        }

        public int getTac() {
            return tac_;
        }

        private void setTac(int value) {
            bitField0_ |= 0x00000100;
            tac_ = value;
        }

        private void clearTac() {
            bitField0_ = (bitField0_ & ~0x00000100);
            tac_ = 0;
        }

        public static final int TIMINGADVANCE_FIELD_NUMBER = 10;
        private int timingAdvance_;

        public boolean hasTimingAdvance() {
            return ((bitField0_ & 0x00000200) != 0);
        }

        public int getTimingAdvance() {
            return timingAdvance_;
        }

        private void setTimingAdvance(int value) {
            bitField0_ |= 0x00000200;
            timingAdvance_ = value;
        }

        private void clearTimingAdvance() {
            bitField0_ = (bitField0_ & ~0x00000200);
            timingAdvance_ = 0;
        }

        public static final int SCS_FIELD_NUMBER = 11;
        private int scs_;

        public boolean hasScs() {
            return ((bitField0_ & 0x00000400) != 0);
        }

        public int getScs() {
            return scs_;
        }

        private void setScs(int value) {
            bitField0_ |= 0x00000400;
            scs_ = value;
        }

        private void clearScs() {
            bitField0_ = (bitField0_ & ~0x00000400);
            scs_ = 0;
        }

        public static final int ULSTATUS_FIELD_NUMBER = 12;
        private int ulStatus_;

        public boolean hasUlStatus() {
            return ((bitField0_ & 0x00000800) != 0);
        }

        public int getUlStatus() {
            return ulStatus_;
        }

        private void setUlStatus(int value) {
            bitField0_ |= 0x00000800;
            ulStatus_ = value;
        }

        private void clearUlStatus() {
            bitField0_ = (bitField0_ & ~0x00000800);
            ulStatus_ = 0;
        }

        public static final int ISENDC_FIELD_NUMBER = 13;
        private int isEndc_;

        public boolean hasIsEndc() {
            return ((bitField0_ & 0x00001000) != 0);
        }

        public int getIsEndc() {
            return isEndc_;
        }

        private void setIsEndc(int value) {
            bitField0_ |= 0x00001000;
            isEndc_ = value;
        }

        private void clearIsEndc() {
            bitField0_ = (bitField0_ & ~0x00001000);
            isEndc_ = 0;
        }

        public static final int HSTMODE_FIELD_NUMBER = 14;
        private boolean hstMode_;

        public boolean hasHstMode() {
            return ((bitField0_ & 0x00002000) != 0);
        }

        public boolean getHstMode() {
            return hstMode_;
        }

        private void setHstMode(boolean value) {
            bitField0_ |= 0x00002000;
            hstMode_ = value;
        }

        private void clearHstMode() {
            bitField0_ = (bitField0_ & ~0x00002000);
            hstMode_ = false;
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.CellIdentity parseDelimitedFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellIdentity parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellIdentity parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.CellIdentity prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.CellIdentity, Builder>
                implements
                ModemDataPoolProto.CellIdentityOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public boolean hasRat() {
                return instance.hasRat();
            }

            public ModemDataPoolProto.RatType getRat() {
                return instance.getRat();
            }

            public Builder setRat(ModemDataPoolProto.RatType value) {
                copyOnWrite();
                instance.setRat(value);
                return this;
            }

            public Builder clearRat() {
                copyOnWrite();
                instance.clearRat();
                return this;
            }

            public boolean hasGlobalCellId() {
                return instance.hasGlobalCellId();
            }

            public long getGlobalCellId() {
                return instance.getGlobalCellId();
            }

            public Builder setGlobalCellId(long value) {
                copyOnWrite();
                instance.setGlobalCellId(value);
                return this;
            }

            public Builder clearGlobalCellId() {
                copyOnWrite();
                instance.clearGlobalCellId();
                return this;
            }

            public boolean hasPlmn() {
                return instance.hasPlmn();
            }

            public java.lang.String getPlmn() {
                return instance.getPlmn();
            }

            public com.google.protobuf.ByteString
            getPlmnBytes() {
                return instance.getPlmnBytes();
            }

            public Builder setPlmn(
                    java.lang.String value) {
                copyOnWrite();
                instance.setPlmn(value);
                return this;
            }

            public Builder clearPlmn() {
                copyOnWrite();
                instance.clearPlmn();
                return this;
            }

            public Builder setPlmnBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setPlmnBytes(value);
                return this;
            }

            public boolean hasBand() {
                return instance.hasBand();
            }

            public java.lang.String getBand() {
                return instance.getBand();
            }

            public com.google.protobuf.ByteString
            getBandBytes() {
                return instance.getBandBytes();
            }

            public Builder setBand(
                    java.lang.String value) {
                copyOnWrite();
                instance.setBand(value);
                return this;
            }

            public Builder clearBand() {
                copyOnWrite();
                instance.clearBand();
                return this;
            }

            public Builder setBandBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setBandBytes(value);
                return this;
            }

            public boolean hasChannel() {
                return instance.hasChannel();
            }

            public int getChannel() {
                return instance.getChannel();
            }

            public Builder setChannel(int value) {
                copyOnWrite();
                instance.setChannel(value);
                return this;
            }

            public Builder clearChannel() {
                copyOnWrite();
                instance.clearChannel();
                return this;
            }

            public boolean hasPhyCellId() {
                return instance.hasPhyCellId();
            }

            public int getPhyCellId() {
                return instance.getPhyCellId();
            }

            public Builder setPhyCellId(int value) {
                copyOnWrite();
                instance.setPhyCellId(value);
                return this;
            }

            public Builder clearPhyCellId() {
                copyOnWrite();
                instance.clearPhyCellId();
                return this;
            }

            public boolean hasDlBandwidth() {
                return instance.hasDlBandwidth();
            }

            public int getDlBandwidth() {
                return instance.getDlBandwidth();
            }

            public Builder setDlBandwidth(int value) {
                copyOnWrite();
                instance.setDlBandwidth(value);
                return this;
            }

            public Builder clearDlBandwidth() {
                copyOnWrite();
                instance.clearDlBandwidth();
                return this;
            }

            public boolean hasUlBandwidth() {
                return instance.hasUlBandwidth();
            }

            public int getUlBandwidth() {
                return instance.getUlBandwidth();
            }

            public Builder setUlBandwidth(int value) {
                copyOnWrite();
                instance.setUlBandwidth(value);
                return this;
            }

            public Builder clearUlBandwidth() {
                copyOnWrite();
                instance.clearUlBandwidth();
                return this;
            }

            public boolean hasTac() {
                return instance.hasTac();
            }

            public int getTac() {
                return instance.getTac();
            }

            public Builder setTac(int value) {
                copyOnWrite();
                instance.setTac(value);
                return this;
            }

            public Builder clearTac() {
                copyOnWrite();
                instance.clearTac();
                return this;
            }

            public boolean hasTimingAdvance() {
                return instance.hasTimingAdvance();
            }

            public int getTimingAdvance() {
                return instance.getTimingAdvance();
            }

            public Builder setTimingAdvance(int value) {
                copyOnWrite();
                instance.setTimingAdvance(value);
                return this;
            }

            public Builder clearTimingAdvance() {
                copyOnWrite();
                instance.clearTimingAdvance();
                return this;
            }

            public boolean hasScs() {
                return instance.hasScs();
            }

            public int getScs() {
                return instance.getScs();
            }

            public Builder setScs(int value) {
                copyOnWrite();
                instance.setScs(value);
                return this;
            }

            public Builder clearScs() {
                copyOnWrite();
                instance.clearScs();
                return this;
            }

            public boolean hasUlStatus() {
                return instance.hasUlStatus();
            }

            public int getUlStatus() {
                return instance.getUlStatus();
            }

            public Builder setUlStatus(int value) {
                copyOnWrite();
                instance.setUlStatus(value);
                return this;
            }

            public Builder clearUlStatus() {
                copyOnWrite();
                instance.clearUlStatus();
                return this;
            }

            public boolean hasIsEndc() {
                return instance.hasIsEndc();
            }

            public int getIsEndc() {
                return instance.getIsEndc();
            }

            public Builder setIsEndc(int value) {
                copyOnWrite();
                instance.setIsEndc(value);
                return this;
            }

            public Builder clearIsEndc() {
                copyOnWrite();
                instance.clearIsEndc();
                return this;
            }

            public boolean hasHstMode() {
                return instance.hasHstMode();
            }

            public boolean getHstMode() {
                return instance.getHstMode();
            }

            public Builder setHstMode(boolean value) {
                copyOnWrite();
                instance.setHstMode(value);
                return this;
            }

            public Builder clearHstMode() {
                copyOnWrite();
                instance.clearHstMode();
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.CellIdentity();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "rat_",
                            ModemDataPoolProto.RatType.internalGetVerifier(),
                            "globalCellId_",
                            "plmn_",
                            "band_",
                            "channel_",
                            "phyCellId_",
                            "dlBandwidth_",
                            "ulBandwidth_",
                            "tac_",
                            "timingAdvance_",
                            "scs_",
                            "ulStatus_",
                            "isEndc_",
                            "hstMode_",
                    };
                    java.lang.String info =
                            "\u0001\u000e\u0000\u0001\u0001\u000e\u000e\u0000\u0000" +
                                    "\u0000\u0001\u100c\u0000\u0002\u1003\u0001\u0003\u1008\u0002" +
                                    "\u0004\u1008\u0003\u0005\u100b\u0004\u0006\u100b\u0005\u0007" +
                                    "\u100b\u0006\u0008\u100b\u0007\u0009\u100b\u0008\n\u100b" +
                                    "\u0009\u000b\u100b\n\u000c\u100b\u000b\r\u100b\u000c\u000e" +
                                    "\u1007\r";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.CellIdentity> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.CellIdentity.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.CellIdentity>(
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

        private static final ModemDataPoolProto.CellIdentity DEFAULT_INSTANCE;

        static {
            CellIdentity defaultInstance = new CellIdentity();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    CellIdentity.class, defaultInstance);
        }

        public static ModemDataPoolProto.CellIdentity getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.CellIdentity>
                PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.CellIdentity> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // --- CellSnapshot ---

    public interface CellSnapshotOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        boolean hasIdentity();

        ModemDataPoolProto.CellIdentity getIdentity();

        boolean hasSignal();

        ModemDataPoolProto.SignalQuality getSignal();

        boolean hasReceiveTimestamp();

        int getReceiveTimestamp();

        boolean hasSnapshotSeq();

        int getSnapshotSeq();

        boolean hasSessionGeneration();

        int getSessionGeneration();
    }

    public static final class CellSnapshot
            extends com.google.protobuf.GeneratedMessageLite<
            CellSnapshot, CellSnapshot.Builder>
            implements
            CellSnapshotOrBuilder {
        private CellSnapshot() {
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;
        public static final int IDENTITY_FIELD_NUMBER = 1;
        private ModemDataPoolProto.CellIdentity identity_;

        public boolean hasIdentity() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public ModemDataPoolProto.CellIdentity getIdentity() {
            return identity_ == null ? ModemDataPoolProto.CellIdentity.getDefaultInstance() : identity_;
        }

        private void setIdentity(ModemDataPoolProto.CellIdentity value) {
            value.getClass();
            identity_ = value;
            bitField0_ |= 0x00000001;
        }

        private void mergeIdentity(ModemDataPoolProto.CellIdentity value) {
            value.getClass();
            if (identity_ != null &&
                    identity_ != ModemDataPoolProto.CellIdentity.getDefaultInstance()) {
                identity_ =
                        ModemDataPoolProto.CellIdentity.newBuilder(identity_).mergeFrom(value).buildPartial();
            } else {
                identity_ = value;
            }
            bitField0_ |= 0x00000001;
        }

        private void clearIdentity() {
            identity_ = null;
            bitField0_ = (bitField0_ & ~0x00000001);
        }

        public static final int SIGNAL_FIELD_NUMBER = 2;
        private ModemDataPoolProto.SignalQuality signal_;

        public boolean hasSignal() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public ModemDataPoolProto.SignalQuality getSignal() {
            return signal_ == null ? ModemDataPoolProto.SignalQuality.getDefaultInstance() : signal_;
        }

        private void setSignal(ModemDataPoolProto.SignalQuality value) {
            value.getClass();
            signal_ = value;
            bitField0_ |= 0x00000002;
        }

        private void mergeSignal(ModemDataPoolProto.SignalQuality value) {
            value.getClass();
            if (signal_ != null &&
                    signal_ != ModemDataPoolProto.SignalQuality.getDefaultInstance()) {
                signal_ =
                        ModemDataPoolProto.SignalQuality.newBuilder(signal_).mergeFrom(value).buildPartial();
            } else {
                signal_ = value;
            }
            bitField0_ |= 0x00000002;
        }

        private void clearSignal() {
            signal_ = null;
            bitField0_ = (bitField0_ & ~0x00000002);
        }

        public static final int RECEIVETIMESTAMP_FIELD_NUMBER = 3;
        private int receiveTimestamp_;

        public boolean hasReceiveTimestamp() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public int getReceiveTimestamp() {
            return receiveTimestamp_;
        }

        private void setReceiveTimestamp(int value) {
            bitField0_ |= 0x00000004;
            receiveTimestamp_ = value;
        }

        private void clearReceiveTimestamp() {
            bitField0_ = (bitField0_ & ~0x00000004);
            receiveTimestamp_ = 0;
        }

        public static final int SNAPSHOTSEQ_FIELD_NUMBER = 4;
        private int snapshotSeq_;

        public boolean hasSnapshotSeq() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public int getSnapshotSeq() {
            return snapshotSeq_;
        }

        private void setSnapshotSeq(int value) {
            bitField0_ |= 0x00000008;
            snapshotSeq_ = value;
        }

        private void clearSnapshotSeq() {
            bitField0_ = (bitField0_ & ~0x00000008);
            snapshotSeq_ = 0;
        }

        public static final int SESSIONGENERATION_FIELD_NUMBER = 5;
        private int sessionGeneration_;

        public boolean hasSessionGeneration() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        public int getSessionGeneration() {
            return sessionGeneration_;
        }

        private void setSessionGeneration(int value) {
            bitField0_ |= 0x00000010;
            sessionGeneration_ = value;
        }

        private void clearSessionGeneration() {
            bitField0_ = (bitField0_ & ~0x00000010);
            sessionGeneration_ = 0;
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(
                com.google.protobuf.ByteString data, com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(byte[] data,
                                                                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input,
                    extensionRegistry);
        }

        public static ModemDataPoolProto.CellSnapshot parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellSnapshot parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.CellSnapshot parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input,
                    extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.CellSnapshot prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.CellSnapshot, Builder> implements
                ModemDataPoolProto.CellSnapshotOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public boolean hasIdentity() {
                return instance.hasIdentity();
            }

            public ModemDataPoolProto.CellIdentity getIdentity() {
                return instance.getIdentity();
            }

            public Builder setIdentity(ModemDataPoolProto.CellIdentity value) {
                copyOnWrite();
                instance.setIdentity(value);
                return this;
            }

            public Builder setIdentity(ModemDataPoolProto.CellIdentity.Builder builderForValue) {
                copyOnWrite();
                instance.setIdentity(builderForValue.build());
                return this;
            }

            public Builder mergeIdentity(ModemDataPoolProto.CellIdentity value) {
                copyOnWrite();
                instance.mergeIdentity(value);
                return this;
            }

            public Builder clearIdentity() {
                copyOnWrite();
                instance.clearIdentity();
                return this;
            }

            public boolean hasSignal() {
                return instance.hasSignal();
            }

            public ModemDataPoolProto.SignalQuality getSignal() {
                return instance.getSignal();
            }

            public Builder setSignal(ModemDataPoolProto.SignalQuality value) {
                copyOnWrite();
                instance.setSignal(value);
                return this;
            }

            public Builder setSignal(
                    ModemDataPoolProto.SignalQuality.Builder builderForValue) {
                copyOnWrite();
                instance.setSignal(builderForValue.build());
                return this;
            }

            public Builder mergeSignal(ModemDataPoolProto.SignalQuality value) {
                copyOnWrite();
                instance.mergeSignal(value);
                return this;
            }

            public Builder clearSignal() {
                copyOnWrite();
                instance.clearSignal();
                return this;
            }

            public boolean hasReceiveTimestamp() {
                return instance.hasReceiveTimestamp();
            }

            public int getReceiveTimestamp() {
                return instance.getReceiveTimestamp();
            }

            public Builder setReceiveTimestamp(int value) {
                copyOnWrite();
                instance.setReceiveTimestamp(value);
                return this;
            }

            public Builder clearReceiveTimestamp() {
                copyOnWrite();
                instance.clearReceiveTimestamp();
                return this;
            }

            public boolean hasSnapshotSeq() {
                return instance.hasSnapshotSeq();
            }

            public int getSnapshotSeq() {
                return instance.getSnapshotSeq();
            }

            public Builder setSnapshotSeq(int value) {
                copyOnWrite();
                instance.setSnapshotSeq(value);
                return this;
            }

            public Builder clearSnapshotSeq() {
                copyOnWrite();
                instance.clearSnapshotSeq();
                return this;
            }

            public boolean hasSessionGeneration() {
                return instance.hasSessionGeneration();
            }

            public int getSessionGeneration() {
                return instance.getSessionGeneration();
            }

            public Builder setSessionGeneration(int value) {
                copyOnWrite();
                instance.setSessionGeneration(value);
                return this;
            }

            public Builder clearSessionGeneration() {
                copyOnWrite();
                instance.clearSessionGeneration();
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.CellSnapshot();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "identity_",
                            "signal_",
                            "receiveTimestamp_",
                            "snapshotSeq_",
                            "sessionGeneration_",
                    };
                    java.lang.String info =
                            "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000" +
                                    "\u0002\u0001\u1509\u0000\u0002\u1509\u0001\u0003\u100b" +
                                    "\u0002\u0004\u100b\u0003\u0005\u100b\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.CellSnapshot> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.CellSnapshot.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.CellSnapshot>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final ModemDataPoolProto.CellSnapshot DEFAULT_INSTANCE;

        static {
            CellSnapshot defaultInstance = new CellSnapshot();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    CellSnapshot.class, defaultInstance);
        }

        public static ModemDataPoolProto.CellSnapshot getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.CellSnapshot> PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.CellSnapshot> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // --- DataPoolRfsRecord ---

    public interface DataPoolRfsRecordOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        boolean hasEventId();

        int getEventId();

        boolean hasGeneration();

        int getGeneration();

        boolean hasRecordIndex();

        int getRecordIndex();

        boolean hasPayloadLen();

        int getPayloadLen();

        boolean hasEventSubVersion();

        int getEventSubVersion();

        boolean hasPowerCache();

        ModemDataPoolProto.PowerCacheSample getPowerCache();

        boolean hasCellSnapshot();

        ModemDataPoolProto.CellSnapshot getCellSnapshot();
    }

    public static final class DataPoolRfsRecord
            extends com.google.protobuf.GeneratedMessageLite<
            DataPoolRfsRecord, DataPoolRfsRecord.Builder>
            implements
            DataPoolRfsRecordOrBuilder {
        private DataPoolRfsRecord() {
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;
        public static final int EVENTID_FIELD_NUMBER = 1;
        private int eventId_;

        public boolean hasEventId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public int getEventId() {
            return eventId_;
        }

        private void setEventId(int value) {
            bitField0_ |= 0x00000001;
            eventId_ = value;
        }

        private void clearEventId() {
            bitField0_ = (bitField0_ & ~0x00000001);
            eventId_ = 0;
        }

        public static final int GENERATION_FIELD_NUMBER = 2;
        private int generation_;

        public boolean hasGeneration() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public int getGeneration() {
            return generation_;
        }

        private void setGeneration(int value) {
            bitField0_ |= 0x00000002;
            generation_ = value;
        }

        private void clearGeneration() {
            bitField0_ = (bitField0_ & ~0x00000002);
            generation_ = 0;
        }

        public static final int RECORDINDEX_FIELD_NUMBER = 3;
        private int recordIndex_;

        public boolean hasRecordIndex() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public int getRecordIndex() {
            return recordIndex_;
        }

        private void setRecordIndex(int value) {
            bitField0_ |= 0x00000004;
            recordIndex_ = value;
        }

        private void clearRecordIndex() {
            bitField0_ = (bitField0_ & ~0x00000004);
            recordIndex_ = 0;
        }

        public static final int PAYLOADLEN_FIELD_NUMBER = 4;
        private int payloadLen_;

        public boolean hasPayloadLen() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public int getPayloadLen() {
            return payloadLen_;
        }

        private void setPayloadLen(int value) {
            bitField0_ |= 0x00000008;
            payloadLen_ = value;
        }

        private void clearPayloadLen() {
            bitField0_ = (bitField0_ & ~0x00000008);
            payloadLen_ = 0;
        }

        public static final int EVENTSUBVERSION_FIELD_NUMBER = 5;
        private int eventSubVersion_;

        public boolean hasEventSubVersion() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        public int getEventSubVersion() {
            return eventSubVersion_;
        }

        private void setEventSubVersion(int value) {
            bitField0_ |= 0x00000010;
            eventSubVersion_ = value;
        }

        private void clearEventSubVersion() {
            bitField0_ = (bitField0_ & ~0x00000010);
            eventSubVersion_ = 0;
        }

        public static final int POWERCACHE_FIELD_NUMBER = 6;
        private ModemDataPoolProto.PowerCacheSample powerCache_;

        public boolean hasPowerCache() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        public ModemDataPoolProto.PowerCacheSample getPowerCache() {
            return powerCache_ == null ? ModemDataPoolProto.PowerCacheSample.getDefaultInstance() : powerCache_;
        }

        private void setPowerCache(ModemDataPoolProto.PowerCacheSample value) {
            value.getClass();
            powerCache_ = value;
            bitField0_ |= 0x00000020;
        }

        private void mergePowerCache(ModemDataPoolProto.PowerCacheSample value) {
            value.getClass();
            if (powerCache_ != null &&
                    powerCache_ != ModemDataPoolProto.PowerCacheSample.getDefaultInstance()) {
                powerCache_ =
                        ModemDataPoolProto.PowerCacheSample.newBuilder(powerCache_).mergeFrom(value).buildPartial();
            } else {
                powerCache_ = value;
            }
            bitField0_ |= 0x00000020;
        }

        private void clearPowerCache() {
            powerCache_ = null;
            bitField0_ = (bitField0_ & ~0x00000020);
        }

        public static final int CELLSNAPSHOT_FIELD_NUMBER = 7;
        private ModemDataPoolProto.CellSnapshot cellSnapshot_;

        public boolean hasCellSnapshot() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        public ModemDataPoolProto.CellSnapshot getCellSnapshot() {
            return cellSnapshot_ == null ? ModemDataPoolProto.CellSnapshot.getDefaultInstance() : cellSnapshot_;
        }

        private void setCellSnapshot(ModemDataPoolProto.CellSnapshot value) {
            value.getClass();
            cellSnapshot_ = value;
            bitField0_ |= 0x00000040;
        }

        private void mergeCellSnapshot(ModemDataPoolProto.CellSnapshot value) {
            value.getClass();
            if (cellSnapshot_ != null &&
                    cellSnapshot_ != ModemDataPoolProto.CellSnapshot.getDefaultInstance()) {
                cellSnapshot_ =
                        ModemDataPoolProto.CellSnapshot.newBuilder(cellSnapshot_).mergeFrom(value).buildPartial();
            } else {
                cellSnapshot_ = value;
            }
            bitField0_ |= 0x00000040;
        }

        private void clearCellSnapshot() {
            cellSnapshot_ = null;
            bitField0_ = (bitField0_ & ~0x00000040);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseDelimitedFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.DataPoolRfsRecord prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.DataPoolRfsRecord, Builder>
                implements
                ModemDataPoolProto.DataPoolRfsRecordOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public boolean hasEventId() {
                return instance.hasEventId();
            }

            public int getEventId() {
                return instance.getEventId();
            }

            public Builder setEventId(int value) {
                copyOnWrite();
                instance.setEventId(value);
                return this;
            }

            public Builder clearEventId() {
                copyOnWrite();
                instance.clearEventId();
                return this;
            }

            public boolean hasGeneration() {
                return instance.hasGeneration();
            }

            public int getGeneration() {
                return instance.getGeneration();
            }

            public Builder setGeneration(int value) {
                copyOnWrite();
                instance.setGeneration(value);
                return this;
            }

            public Builder clearGeneration() {
                copyOnWrite();
                instance.clearGeneration();
                return this;
            }

            public boolean hasRecordIndex() {
                return instance.hasRecordIndex();
            }

            public int getRecordIndex() {
                return instance.getRecordIndex();
            }

            public Builder setRecordIndex(int value) {
                copyOnWrite();
                instance.setRecordIndex(value);
                return this;
            }

            public Builder clearRecordIndex() {
                copyOnWrite();
                instance.clearRecordIndex();
                return this;
            }

            public boolean hasPayloadLen() {
                return instance.hasPayloadLen();
            }

            public int getPayloadLen() {
                return instance.getPayloadLen();
            }

            public Builder setPayloadLen(int value) {
                copyOnWrite();
                instance.setPayloadLen(value);
                return this;
            }

            public Builder clearPayloadLen() {
                copyOnWrite();
                instance.clearPayloadLen();
                return this;
            }

            public boolean hasEventSubVersion() {
                return instance.hasEventSubVersion();
            }

            public int getEventSubVersion() {
                return instance.getEventSubVersion();
            }

            public Builder setEventSubVersion(int value) {
                copyOnWrite();
                instance.setEventSubVersion(value);
                return this;
            }

            public Builder clearEventSubVersion() {
                copyOnWrite();
                instance.clearEventSubVersion();
                return this;
            }

            public boolean hasPowerCache() {
                return instance.hasPowerCache();
            }

            public ModemDataPoolProto.PowerCacheSample getPowerCache() {
                return instance.getPowerCache();
            }

            public Builder setPowerCache(ModemDataPoolProto.PowerCacheSample value) {
                copyOnWrite();
                instance.setPowerCache(value);
                return this;
            }

            public Builder setPowerCache(
                    ModemDataPoolProto.PowerCacheSample.Builder builderForValue) {
                copyOnWrite();
                instance.setPowerCache(builderForValue.build());
                return this;
            }

            public Builder mergePowerCache(ModemDataPoolProto.PowerCacheSample value) {
                copyOnWrite();
                instance.mergePowerCache(value);
                return this;
            }

            public Builder clearPowerCache() {
                copyOnWrite();
                instance.clearPowerCache();
                return this;
            }

            public boolean hasCellSnapshot() {
                return instance.hasCellSnapshot();
            }

            public ModemDataPoolProto.CellSnapshot getCellSnapshot() {
                return instance.getCellSnapshot();
            }

            public Builder setCellSnapshot(ModemDataPoolProto.CellSnapshot value) {
                copyOnWrite();
                instance.setCellSnapshot(value);
                return this;
            }

            public Builder setCellSnapshot(
                    ModemDataPoolProto.CellSnapshot.Builder builderForValue) {
                copyOnWrite();
                instance.setCellSnapshot(builderForValue.build());
                return this;
            }

            public Builder mergeCellSnapshot(ModemDataPoolProto.CellSnapshot value) {
                copyOnWrite();
                instance.mergeCellSnapshot(value);
                return this;
            }

            public Builder clearCellSnapshot() {
                copyOnWrite();
                instance.clearCellSnapshot();
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.DataPoolRfsRecord();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "eventId_",
                            "generation_",
                            "recordIndex_",
                            "payloadLen_",
                            "eventSubVersion_",
                            "powerCache_",
                            "cellSnapshot_",
                    };
                    java.lang.String info =
                            "\u0001\u0007\u0000\u0001\u0001\u0007\u0007\u0000" +
                                    "\u0000\u0001\u0001\u100b\u0000\u0002\u100b\u0001\u0003" +
                                    "\u100b\u0002\u0004\u100b\u0003\u0005\u100b\u0004\u0006" +
                                    "\u1009\u0005\u0007\u1409\u0006";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsRecord> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.DataPoolRfsRecord.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.DataPoolRfsRecord>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final ModemDataPoolProto.DataPoolRfsRecord DEFAULT_INSTANCE;

        static {
            DataPoolRfsRecord defaultInstance = new DataPoolRfsRecord();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    DataPoolRfsRecord.class, defaultInstance);
        }

        public static ModemDataPoolProto.DataPoolRfsRecord getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsRecord>
                PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsRecord> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    // --- DataPoolRfsBatch ---

    public interface DataPoolRfsBatchOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {
        boolean hasFileVersion();

        int getFileVersion();

        boolean hasGeneration();

        int getGeneration();

        java.util.List<ModemDataPoolProto.DataPoolRfsRecord>
        getRecordsList();

        ModemDataPoolProto.DataPoolRfsRecord getRecords(int index);

        int getRecordsCount();
    }

    public static final class DataPoolRfsBatch
            extends com.google.protobuf.GeneratedMessageLite<
            DataPoolRfsBatch, DataPoolRfsBatch.Builder>
            implements
            DataPoolRfsBatchOrBuilder {
        private DataPoolRfsBatch() {
            records_ = emptyProtobufList();
        }

        private int bitField0_;
        private byte memoizedIsInitialized = 2;
        public static final int FILEVERSION_FIELD_NUMBER = 1;
        private int fileVersion_;

        public boolean hasFileVersion() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public int getFileVersion() {
            return fileVersion_;
        }

        private void setFileVersion(int value) {
            bitField0_ |= 0x00000001;
            fileVersion_ = value;
        }

        private void clearFileVersion() {
            bitField0_ = (bitField0_ & ~0x00000001);
            fileVersion_ = 0;
        }

        public static final int GENERATION_FIELD_NUMBER = 2;
        private int generation_;

        public boolean hasGeneration() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public int getGeneration() {
            return generation_;
        }

        private void setGeneration(int value) {
            bitField0_ |= 0x00000002;
            generation_ = value;
        }

        private void clearGeneration() {
            bitField0_ = (bitField0_ & ~0x00000002);
            generation_ = 0;
        }

        public static final int RECORDS_FIELD_NUMBER = 3;
        private com.google.protobuf.Internal.ProtobufList<ModemDataPoolProto.DataPoolRfsRecord>
                records_;

        public java.util.List<ModemDataPoolProto.DataPoolRfsRecord> getRecordsList() {
            return records_;
        }

        public java.util.List<? extends ModemDataPoolProto.DataPoolRfsRecordOrBuilder>
        getRecordsOrBuilderList() {
            return records_;
        }

        public int getRecordsCount() {
            return records_.size();
        }

        public ModemDataPoolProto.DataPoolRfsRecord getRecords(int index) {
            return records_.get(index);
        }

        public ModemDataPoolProto.DataPoolRfsRecordOrBuilder getRecordsOrBuilder(int index) {
            return records_.get(index);
        }

        private void ensureRecordsIsMutable() {
            com.google.protobuf.Internal.ProtobufList<ModemDataPoolProto.DataPoolRfsRecord> tmp =
                    records_;
            if (!tmp.isModifiable()) {
                records_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setRecords(
                int index, ModemDataPoolProto.DataPoolRfsRecord value) {
            value.getClass();
            ensureRecordsIsMutable();
            records_.set(index, value);
        }

        private void addRecords(ModemDataPoolProto.DataPoolRfsRecord value) {
            value.getClass();
            ensureRecordsIsMutable();
            records_.add(value);
        }

        private void addRecords(
                int index, ModemDataPoolProto.DataPoolRfsRecord value) {
            value.getClass();
            ensureRecordsIsMutable();
            records_.add(index, value);
        }

        private void addAllRecords(
                java.lang.Iterable<? extends ModemDataPoolProto.DataPoolRfsRecord> values) {
            ensureRecordsIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(
                    values, records_);
        }

        private void clearRecords() {
            records_ = emptyProtobufList();
        }

        private void removeRecords(int index) {
            ensureRecordsIsMutable();
            records_.remove(index);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseDelimitedFrom(
                java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ModemDataPoolProto.DataPoolRfsBatch prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder
                extends com.google.protobuf.GeneratedMessageLite.Builder<
                ModemDataPoolProto.DataPoolRfsBatch, Builder>
                implements
                ModemDataPoolProto.DataPoolRfsBatchOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public boolean hasFileVersion() {
                return instance.hasFileVersion();
            }

            public int getFileVersion() {
                return instance.getFileVersion();
            }

            public Builder setFileVersion(int value) {
                copyOnWrite();
                instance.setFileVersion(value);
                return this;
            }

            public Builder clearFileVersion() {
                copyOnWrite();
                instance.clearFileVersion();
                return this;
            }

            public boolean hasGeneration() {
                return instance.hasGeneration();
            }

            public int getGeneration() {
                return instance.getGeneration();
            }

            public Builder setGeneration(int value) {
                copyOnWrite();
                instance.setGeneration(value);
                return this;
            }

            public Builder clearGeneration() {
                copyOnWrite();
                instance.clearGeneration();
                return this;
            }

            public java.util.List<ModemDataPoolProto.DataPoolRfsRecord>
            getRecordsList() {
                return java.util.Collections.unmodifiableList(
                        instance.getRecordsList());
            }

            public int getRecordsCount() {
                return instance.getRecordsCount();
            }

            public ModemDataPoolProto.DataPoolRfsRecord getRecords(int index) {
                return instance.getRecords(index);
            }

            public Builder setRecords(
                    int index, ModemDataPoolProto.DataPoolRfsRecord value) {
                copyOnWrite();
                instance.setRecords(index, value);
                return this;
            }

            public Builder setRecords(
                    int index, ModemDataPoolProto.DataPoolRfsRecord.Builder builderForValue) {
                copyOnWrite();
                instance.setRecords(index, builderForValue.build());
                return this;
            }

            public Builder addRecords(ModemDataPoolProto.DataPoolRfsRecord value) {
                copyOnWrite();
                instance.addRecords(value);
                return this;
            }

            public Builder addRecords(
                    int index, ModemDataPoolProto.DataPoolRfsRecord value) {
                copyOnWrite();
                instance.addRecords(index, value);
                return this;
            }

            public Builder addRecords(
                    ModemDataPoolProto.DataPoolRfsRecord.Builder builderForValue) {
                copyOnWrite();
                instance.addRecords(builderForValue.build());
                return this;
            }

            public Builder addRecords(
                    int index, ModemDataPoolProto.DataPoolRfsRecord.Builder builderForValue) {
                copyOnWrite();
                instance.addRecords(index, builderForValue.build());
                return this;
            }

            public Builder addAllRecords(
                    java.lang.Iterable<? extends ModemDataPoolProto.DataPoolRfsRecord>
                            values) {
                copyOnWrite();
                instance.addAllRecords(values);
                return this;
            }

            public Builder clearRecords() {
                copyOnWrite();
                instance.clearRecords();
                return this;
            }

            public Builder removeRecords(int index) {
                copyOnWrite();
                instance.removeRecords(index);
                return this;
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
        protected final java.lang.Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                java.lang.Object arg0, java.lang.Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ModemDataPoolProto.DataPoolRfsBatch();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    java.lang.Object[] objects = new java.lang.Object[]{
                            "bitField0_",
                            "fileVersion_",
                            "generation_",
                            "records_",
                            ModemDataPoolProto.DataPoolRfsRecord.class,
                    };
                    java.lang.String info =
                            "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0001" +
                                    "\u0001\u0001\u100b\u0000\u0002\u100b\u0001\u0003\u041b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }

                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsBatch> parser =
                            PARSER;
                    if (parser == null) {
                        synchronized (ModemDataPoolProto.DataPoolRfsBatch.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<ModemDataPoolProto.DataPoolRfsBatch>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final ModemDataPoolProto.DataPoolRfsBatch DEFAULT_INSTANCE;

        static {
            DataPoolRfsBatch defaultInstance = new DataPoolRfsBatch();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    DataPoolRfsBatch.class, defaultInstance);
        }

        public static ModemDataPoolProto.DataPoolRfsBatch getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsBatch>
                PARSER;

        public static com.google.protobuf.Parser<ModemDataPoolProto.DataPoolRfsBatch> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
