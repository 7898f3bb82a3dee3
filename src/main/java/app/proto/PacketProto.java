package app.proto;

import com.google.protobuf.ab;
import com.google.protobuf.ac;
import com.google.protobuf.ae;
import com.google.protobuf.ah;
import com.google.protobuf.ai;
import com.google.protobuf.ar;
import com.google.protobuf.n;
import com.google.protobuf.p;
import com.google.protobuf.r;
import com.google.protobuf.t;
import com.google.protobuf.u;

import java.io.IOException;

public final class PacketProto {
    private static com.google.protobuf.j.a_2 descriptor;
    private static r.c_2 fieldAccessorTable;
    private static com.google.protobuf.j.g descriptorFile;

    static {
        String[] descriptorStrings = {"", ""};
        com.google.protobuf.j.g.a_2 assigner = new com.google.protobuf.j.g.a_2() {
            @Override
            public n a(com.google.protobuf.j.g root) {
                descriptorFile = root;
                descriptor = (com.google.protobuf.j.a_2) getDescriptor().g().get(0);
                fieldAccessorTable = new r.c_2(descriptor, new String[]{"Type", "Clientid", "Msgid", "Ackmsgid", "Auth", "Appid", "Installid", "Clienttype", "Clientver", "Nettype", "Ziptype", "Datatype", "Bussdata", "Extdata",});
                return null;
            }
        };
        com.google.protobuf.j.g.a(descriptorStrings, new com.google.protobuf.j.g[]{}, assigner);
    }

    public static com.google.protobuf.j.g getDescriptor() {
        return descriptorFile;
    }

    public interface PacketOrBuilder extends ae {
    }

    public static final class Packet extends r implements PacketOrBuilder {
        private Packet(r.a_2<?> builder) {
            super(builder);
            this.unknownFields = builder.f();
        }

        private Packet(boolean noInit) {
            this.unknownFields = ar.e();
        }

        private static final Packet defaultInstance = new Packet(true);

        static {
            defaultInstance.initFields();
        }

        public static Packet getDefaultInstance() {
            return defaultInstance;
        }

        public Packet getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final ar unknownFields;

        @Override
        public final ar f() {
            return this.unknownFields;
        }

        @Override
        protected r.c_2 h() {
            return fieldAccessorTable.a(Packet.class, Builder.class);
        }

        public enum Type implements ai {
            /**
             * SYN = 1;
             */
            SYN(0, 1),
            /**
             * SYNACK = 2;
             */
            SYNACK(1, 2),
            /**
             * RESET = 3;
             */
            RESET(2, 3),
            /**
             * REROUTE = 4;
             */
            REROUTE(3, 4),
            /**
             * HEART = 5;
             */
            HEART(4, 5),
            /**
             * ACK = 6;
             */
            ACK(5, 6),
            /**
             * BUSSINESS = 7;
             */
            BUSSINESS(6, 7),
            /**
             * ERR = 100;
             */
            ERR(7, 100),
            /**
             * ECHO = 101;
             */
            ECHO(8, 101),
            ;

            @Override
            public final int a() {
                return value;
            }

            public static Type forNumber(int value) {
                switch (value) {
                    case 1:
                        return SYN;
                    case 2:
                        return SYNACK;
                    case 3:
                        return RESET;
                    case 4:
                        return REROUTE;
                    case 5:
                        return HEART;
                    case 6:
                        return ACK;
                    case 7:
                        return BUSSINESS;
                    case 100:
                        return ERR;
                    case 101:
                        return ECHO;
                    default:
                        return null;
                }
            }

            private static t.b_2<Type> internalValueMap = new t.b_2<Type>() {
            };

            private static final Type[] VALUES = values();

            private final int index;
            private final int value;

            private Type(int index, int value) {
                this.index = index;
                this.value = value;
            }

        }

        private int bitField0;
        private Type type;

        public boolean hasType() {
            return ((bitField0 & 0x00000001) == 0x00000001);
        }

        public Type getType() {
            return type;
        }

        private Object clientid;

        public boolean hasClientid() {
            return ((bitField0 & 0x00000002) == 0x00000002);
        }

        public String getClientid() {
            Object ref = clientid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.f bs = (com.google.protobuf.f) ref;
                String s = bs.d();
                if (bs.e()) {
                    clientid = s;
                }
                return s;
            }
        }

        public com.google.protobuf.f getClientidBytes() {
            Object ref = clientid;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                clientid = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private long msgid;

        public boolean hasMsgid() {
            return ((bitField0 & 0x00000004) == 0x00000004);
        }

        public long getMsgid() {
            return msgid;
        }

        private long ackmsgid;

        public boolean hasAckmsgid() {
            return ((bitField0 & 0x00000008) == 0x00000008);
        }

        public long getAckmsgid() {
            return ackmsgid;
        }

        private Object auth;

        public boolean hasAuth() {
            return ((bitField0 & 0x00000010) == 0x00000010);
        }

        public com.google.protobuf.f getAuthBytes() {
            Object ref = auth;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                auth = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private Object appid;

        public boolean hasAppid() {
            return ((bitField0 & 0x00000020) == 0x00000020);
        }

        public com.google.protobuf.f getAppidBytes() {
            Object ref = appid;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                appid = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private Object installid;

        public boolean hasInstallid() {
            return ((bitField0 & 0x00000040) == 0x00000040);
        }

        public com.google.protobuf.f getInstallidBytes() {
            Object ref = installid;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                installid = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private Object clienttype;

        public boolean hasClienttype() {
            return ((bitField0 & 0x00000080) == 0x00000080);
        }

        public com.google.protobuf.f getClienttypeBytes() {
            Object ref = clienttype;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                clienttype = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private Object clientver;

        public boolean hasClientver() {
            return ((bitField0 & 0x00000100) == 0x00000100);
        }

        public com.google.protobuf.f getClientverBytes() {
            Object ref = clientver;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                clientver = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private Object nettype;

        public boolean hasNettype() {
            return ((bitField0 & 0x00000200) == 0x00000200);
        }

        public com.google.protobuf.f getNettypeBytes() {
            Object ref = nettype;
            if (ref instanceof String) {
                com.google.protobuf.f b = com.google.protobuf.f.a((String) ref);
                nettype = b;
                return b;
            } else {
                return (com.google.protobuf.f) ref;
            }
        }

        private int ziptype;

        public boolean hasZiptype() {
            return ((bitField0 & 0x00000400) == 0x00000400);
        }

        public int getZiptype() {
            return ziptype;
        }

        private int datatype;

        public boolean hasDatatype() {
            return ((bitField0 & 0x00000800) == 0x00000800);
        }

        public int getDatatype() {
            return datatype;
        }

        private com.google.protobuf.f bussdata;

        public boolean hasBussdata() {
            return ((bitField0 & 0x00001000) == 0x00001000);
        }

        public com.google.protobuf.f getBussdata() {
            return bussdata;
        }

        private com.google.protobuf.f extdata;

        public boolean hasExtdata() {
            return ((bitField0 & 0x00002000) == 0x00002000);
        }

        public com.google.protobuf.f getExtdata() {
            return extdata;
        }

        private void initFields() {
            type = Type.SYN;
            clientid = "";
            msgid = 0L;
            ackmsgid = 0L;
            auth = "";
            appid = "";
            installid = "";
            clienttype = "";
            clientver = "";
            nettype = "";
            ziptype = 0;
            datatype = 0;
            bussdata = com.google.protobuf.f.a;
            extdata = com.google.protobuf.f.a;
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean a() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void a(com.google.protobuf.h output) throws com.google.protobuf.h.b_2 {
            b();
            if (((bitField0 & 0x00000001) == 0x00000001)) {
                output.d(1, type.a());
            }
            if (((bitField0 & 0x00000002) == 0x00000002)) {
                output.a(2, getClientidBytes());
            }
            if (((bitField0 & 0x00000004) == 0x00000004)) {
                output.c(3, msgid);
            }
            if (((bitField0 & 0x00000008) == 0x00000008)) {
                output.c(4, ackmsgid);
            }
            if (((bitField0 & 0x00000010) == 0x00000010)) {
                output.a(1001, getAuthBytes());
            }
            if (((bitField0 & 0x00000020) == 0x00000020)) {
                output.a(1002, getAppidBytes());
            }
            if (((bitField0 & 0x00000040) == 0x00000040)) {
                output.a(1003, getInstallidBytes());
            }
            if (((bitField0 & 0x00000080) == 0x00000080)) {
                output.a(1004, getClienttypeBytes());
            }
            if (((bitField0 & 0x00000100) == 0x00000100)) {
                output.a(1005, getClientverBytes());
            }
            if (((bitField0 & 0x00000200) == 0x00000200)) {
                output.a(1006, getNettypeBytes());
            }
            if (((bitField0 & 0x00000400) == 0x00000400)) {
                output.b(1500, ziptype);
            }
            if (((bitField0 & 0x00000800) == 0x00000800)) {
                output.b(1501, datatype);
            }
            if (((bitField0 & 0x00001000) == 0x00001000)) {
                output.a(1502, bussdata);
            }
            if (((bitField0 & 0x00002000) == 0x00002000)) {
                output.a(2000, extdata);
            }
            f().a(output);
        }

        private int memoizedSerializedSize = -1;

        @Override
        public int b() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0 & 0x00000001) == 0x00000001)) {
                size += com.google.protobuf.h.h(1, type.a());
            }
            if (((bitField0 & 0x00000002) == 0x00000002)) {
                size += com.google.protobuf.h.c(2, getClientidBytes());
            }
            if (((bitField0 & 0x00000004) == 0x00000004)) {
                size += com.google.protobuf.h.f(3, msgid);
            }
            if (((bitField0 & 0x00000008) == 0x00000008)) {
                size += com.google.protobuf.h.f(4, ackmsgid);
            }
            if (((bitField0 & 0x00000010) == 0x00000010)) {
                size += com.google.protobuf.h.c(1001, getAuthBytes());
            }
            if (((bitField0 & 0x00000020) == 0x00000020)) {
                size += com.google.protobuf.h.c(1002, getAppidBytes());
            }
            if (((bitField0 & 0x00000040) == 0x00000040)) {
                size += com.google.protobuf.h.c(1003, getInstallidBytes());
            }
            if (((bitField0 & 0x00000080) == 0x00000080)) {
                size += com.google.protobuf.h.c(1004, getClienttypeBytes());
            }
            if (((bitField0 & 0x00000100) == 0x00000100)) {
                size += com.google.protobuf.h.c(1005, getClientverBytes());
            }
            if (((bitField0 & 0x00000200) == 0x00000200)) {
                size += com.google.protobuf.h.c(1006, getNettypeBytes());
            }
            if (((bitField0 & 0x00000400) == 0x00000400)) {
                size += com.google.protobuf.h.e(1500, ziptype);
            }
            if (((bitField0 & 0x00000800) == 0x00000800)) {
                size += com.google.protobuf.h.e(1501, datatype);
            }
            if (((bitField0 & 0x00001000) == 0x00001000)) {
                size += com.google.protobuf.h.c(1502, bussdata);
            }
            if (((bitField0 & 0x00002000) == 0x00002000)) {
                size += com.google.protobuf.h.c(2000, extdata);
            }
            size += f().b();
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        public ab.a_2 I() {
            return toBuilder();
        }

        @Override
        public ab.a_2 J() {
            return newBuilderForType();
        }

        @Override
        public ac.a_2 K() {
            return toBuilder();
        }

        @Override
        public ac L() {
            return getDefaultInstanceForType();
        }

        @Override
        public ab M() {
            return getDefaultInstanceForType();
        }

        @Override
        protected ab.a_2 a(r.b_2 parent) {
            return newBuilderWithParent(parent);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static Builder newBuilder(Packet prototype) {
            return newBuilder().mergePacket(prototype);
        }

        protected Builder newBuilderWithParent(r.b_2 parent) {
            return new Builder(parent);
        }

        public static final class Builder extends r.a_2 implements PacketOrBuilder {
            @Override
            public ac L() {
                return getDefaultInstance();
            }

            @Override
            public ab M() {
                return getDefaultInstance();
            }

            @Override
            public com.google.protobuf.a_2.a_3 a(ab other) {
                return mergeMessage(other);
            }

            @Override
            public com.google.protobuf.a_2.a_3 a(com.google.protobuf.g input, p extensionRegistry) throws u {
                return mergeFromStream(input, extensionRegistry);
            }

            @Override
            public com.google.protobuf.a_2.a_3 b() {
                return copyBuilder();
            }

            @Override
            public com.google.protobuf.b_2.a_2 b(com.google.protobuf.g input, p extensionRegistry) throws u {
                return mergeFromStream(input, extensionRegistry);
            }

            @Override
            public ab.a_2 c(ab other) {
                return mergeMessage(other);
            }

            @Override
            public ac.a_2 c(com.google.protobuf.g input, p extensionRegistry) throws u {
                return mergeFromStream(input, extensionRegistry);
            }

            public Object clone() {
                return create().mergePacket(buildPartial());
            }

            @Override
            public com.google.protobuf.b_2.a_2 d() {
                return copyBuilder();
            }

            @Override
            public r.a_2 h() {
                return copyBuilder();
            }

            @Override
            public ab u() {
                return buildPartial();
            }

            @Override
            public ab v() {
                return buildChecked();
            }

            @Override
            public ac w() {
                return buildChecked();
            }

            @Override
            protected r.c_2 j() {
                return fieldAccessorTable.a(Packet.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(r.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (r.c) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder copyBuilder() {
                return create().mergePacket(buildPartial());
            }

            public com.google.protobuf.j.a_2 h_() {
                return PacketProto.descriptor;
            }

            public Packet getDefaultInstance() {
                return Packet.getDefaultInstance();
            }

            public Packet buildChecked() {
                Packet result = buildPartial();
                if (!result.a()) {
                    throw b(result);
                }
                return result;
            }

            public Packet buildPartial() {
                Packet result = new Packet(this);
                int from_bitField0 = bitField0;
                int to_bitField0 = 0;
                if (((from_bitField0 & 0x00000001) == 0x00000001)) {
                    to_bitField0 |= 0x00000001;
                }
                result.type = type;
                if (((from_bitField0 & 0x00000002) == 0x00000002)) {
                    to_bitField0 |= 0x00000002;
                }
                result.clientid = clientid;
                if (((from_bitField0 & 0x00000004) == 0x00000004)) {
                    to_bitField0 |= 0x00000004;
                }
                result.msgid = msgid;
                if (((from_bitField0 & 0x00000008) == 0x00000008)) {
                    to_bitField0 |= 0x00000008;
                }
                result.ackmsgid = ackmsgid;
                if (((from_bitField0 & 0x00000010) == 0x00000010)) {
                    to_bitField0 |= 0x00000010;
                }
                result.auth = auth;
                if (((from_bitField0 & 0x00000020) == 0x00000020)) {
                    to_bitField0 |= 0x00000020;
                }
                result.appid = appid;
                if (((from_bitField0 & 0x00000040) == 0x00000040)) {
                    to_bitField0 |= 0x00000040;
                }
                result.installid = installid;
                if (((from_bitField0 & 0x00000080) == 0x00000080)) {
                    to_bitField0 |= 0x00000080;
                }
                result.clienttype = clienttype;
                if (((from_bitField0 & 0x00000100) == 0x00000100)) {
                    to_bitField0 |= 0x00000100;
                }
                result.clientver = clientver;
                if (((from_bitField0 & 0x00000200) == 0x00000200)) {
                    to_bitField0 |= 0x00000200;
                }
                result.nettype = nettype;
                if (((from_bitField0 & 0x00000400) == 0x00000400)) {
                    to_bitField0 |= 0x00000400;
                }
                result.ziptype = ziptype;
                if (((from_bitField0 & 0x00000800) == 0x00000800)) {
                    to_bitField0 |= 0x00000800;
                }
                result.datatype = datatype;
                if (((from_bitField0 & 0x00001000) == 0x00001000)) {
                    to_bitField0 |= 0x00001000;
                }
                result.bussdata = bussdata;
                if (((from_bitField0 & 0x00002000) == 0x00002000)) {
                    to_bitField0 |= 0x00002000;
                }
                result.extdata = extdata;
                result.bitField0 = to_bitField0;
                e();
                return result;
            }

            public Builder mergeMessage(ab other) {
                if (other instanceof Packet) {
                    return mergePacket((Packet) other);
                } else {
                    super.a(other);
                    return this;
                }
            }

            public Builder mergePacket(Packet other) {
                if (other == Packet.getDefaultInstance()) {
                    return this;
                }
                if (other.hasType()) {
                    setType(other.getType());
                }
                if (other.hasClientid()) {
                    bitField0 |= 0x00000002;
                    clientid = other.clientid;
                    k();
                }
                if (other.hasMsgid()) {
                    setMsgid(other.getMsgid());
                }
                if (other.hasAckmsgid()) {
                    setAckmsgid(other.getAckmsgid());
                }
                if (other.hasAuth()) {
                    bitField0 |= 0x00000010;
                    auth = other.auth;
                    k();
                }
                if (other.hasAppid()) {
                    bitField0 |= 0x00000020;
                    appid = other.appid;
                    k();
                }
                if (other.hasInstallid()) {
                    bitField0 |= 0x00000040;
                    installid = other.installid;
                    k();
                }
                if (other.hasClienttype()) {
                    bitField0 |= 0x00000080;
                    clienttype = other.clienttype;
                    k();
                }
                if (other.hasClientver()) {
                    bitField0 |= 0x00000100;
                    clientver = other.clientver;
                    k();
                }
                if (other.hasNettype()) {
                    bitField0 |= 0x00000200;
                    nettype = other.nettype;
                    k();
                }
                if (other.hasZiptype()) {
                    setZiptype(other.getZiptype());
                }
                if (other.hasDatatype()) {
                    setDatatype(other.getDatatype());
                }
                if (other.hasBussdata()) {
                    setBussdata(other.getBussdata());
                }
                if (other.hasExtdata()) {
                    setExtdata(other.getExtdata());
                }
                c(other.f());
                return this;
            }

            @Override
            public final boolean a() {
                if (!hasType()) {

                    return false;
                }
                return true;
            }

            public Builder mergeFromStream(com.google.protobuf.g input, p extensionRegistry) throws u {
                Packet parsedMessage = null;
                try {
                    parsedMessage = Packet.PARSER.b(input, extensionRegistry);
                } catch (u e) {
                    parsedMessage = (Packet) e.a();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergePacket(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0;

            private Type type = Type.SYN;

            public boolean hasType() {
                return ((bitField0 & 0x00000001) == 0x00000001);
            }

            public Builder setType(Type value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000001;
                type = value;
                k();
                return this;
            }

            private Object clientid = "";


            public Builder setMsgid(long value) {
                bitField0 |= 0x00000004;
                msgid = value;
                k();
                return this;
            }

            private long msgid;


            public Builder setAckmsgid(long value) {
                bitField0 |= 0x00000008;
                ackmsgid = value;
                k();
                return this;
            }

            private long ackmsgid;

            private Object auth = "";


            public Builder setAppid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000020;
                appid = value;
                k();
                return this;
            }

            private Object appid = "";


            public Builder setInstallid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000040;
                installid = value;
                k();
                return this;
            }

            private Object installid = "";


            public Builder setClienttype(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000080;
                clienttype = value;
                k();
                return this;
            }

            private Object clienttype = "";


            public Builder setClientver(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000100;
                clientver = value;
                k();
                return this;
            }

            private Object clientver = "";


            public Builder setNettype(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000200;
                nettype = value;
                k();
                return this;
            }

            private Object nettype = "";


            public Builder setZiptype(int value) {
                bitField0 |= 0x00000400;
                ziptype = value;
                k();
                return this;
            }

            private int ziptype;


            public Builder setDatatype(int value) {
                bitField0 |= 0x00000800;
                datatype = value;
                k();
                return this;
            }

            private int datatype;


            public Builder setBussdata(com.google.protobuf.f value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00001000;
                bussdata = value;
                k();
                return this;
            }

            private com.google.protobuf.f bussdata = com.google.protobuf.f.a;


            public Builder setExtdata(com.google.protobuf.f value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00002000;
                extdata = value;
                k();
                return this;
            }

            private com.google.protobuf.f extdata = com.google.protobuf.f.a;

        }

        public static ah<Packet> PARSER = new com.google.protobuf.c_2() {
            @Override
            public Object b(com.google.protobuf.g input, p extensionRegistry) throws u {
                return parsePacket(input, extensionRegistry);
            }

            public Packet parsePacket(com.google.protobuf.g input, p extensionRegistry) throws u {
                return new Packet(input, extensionRegistry);
            }
        };

        public static Packet parseFrom(byte[] data) throws u {
            return PARSER.b(data);
        }

        @Override
        public ah<Packet> G() {
            return PARSER;
        }

        private Packet(com.google.protobuf.g input, p extensionRegistry) throws u {

            initFields();
            ar.a_2 unknownFields = ar.c();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!a(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            int rawValue = input.n();
                            Type value = Type.forNumber(rawValue);
                            if (value == null) {
                                unknownFields.a(1, rawValue);
                            } else {
                                bitField0 |= 0x00000001;
                                type = value;
                            }
                            break;
                        }
                        case 18: {
                            bitField0 |= 0x00000002;
                            clientid = input.l();
                            break;
                        }
                        case 25: {
                            bitField0 |= 0x00000004;
                            msgid = input.g();
                            break;
                        }
                        case 33: {
                            bitField0 |= 0x00000008;
                            ackmsgid = input.g();
                            break;
                        }
                        case 8010: {
                            bitField0 |= 0x00000010;
                            auth = input.l();
                            break;
                        }
                        case 8018: {
                            bitField0 |= 0x00000020;
                            appid = input.l();
                            break;
                        }
                        case 8026: {
                            bitField0 |= 0x00000040;
                            installid = input.l();
                            break;
                        }
                        case 8034: {
                            bitField0 |= 0x00000080;
                            clienttype = input.l();
                            break;
                        }
                        case 8042: {
                            bitField0 |= 0x00000100;
                            clientver = input.l();
                            break;
                        }
                        case 8050: {
                            bitField0 |= 0x00000200;
                            nettype = input.l();
                            break;
                        }
                        case 12000: {
                            bitField0 |= 0x00000400;
                            ziptype = input.f();
                            break;
                        }
                        case 12008: {
                            bitField0 |= 0x00000800;
                            datatype = input.f();
                            break;
                        }
                        case 12018: {
                            bitField0 |= 0x00001000;
                            bussdata = input.l();
                            break;
                        }
                        case 16002: {
                            bitField0 |= 0x00002000;
                            extdata = input.l();
                            break;
                        }
                    }
                }
            } catch (u e) {
                throw e.a(this);
            } catch (IOException e) {
                throw new u(e.getMessage()).a(this);
            } finally {
                this.unknownFields = unknownFields.b();
                k();
            }
        }


    }

}
