/*
 * Defines one protocol-buffers message, Packet, with a required Type enum, ten optional string
 * fields, two fixed64 ids, two int32 codes and two byte payloads, and converts it to and from the
 * wire format. The static block turns a serialized file descriptor into the shared descriptor and
 * field-accessor table, which Packet, its Builder and Type read for reflection. Callers fill a
 * mutable Builder, and build or buildPartial copies its values and presence bits into an immutable
 * Packet. PARSER reads bytes through a private Packet constructor that sets one presence bit per
 * field found. Builder.mergeFromStream merges the parsed result, even a partial one, back into a
 * builder.
 */
package app.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Holds the three static descriptor objects shared by Packet, Packet.Builder and Packet.Type. They
 * are filled in once, by the assigner callback in the static block below, when the class is first
 * loaded.
 */
public final class PacketProto {
    /**
     * Descriptor of the first message type in the file. Type.getDescriptor,
     * Builder.getDescriptorForType and the accessor table all derive from it.
     */
    private static Descriptors.Descriptor descriptor;
    /**
     * Reflection table mapping each descriptor field to Packet and Builder accessors. Both classes
     * call ensureFieldAccessorsInitialized on it before reflective access.
     */
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;
    /**
     * Root file descriptor that getDescriptor returns. It is set first inside the assigner,
     * because the next statement there reads it back through getDescriptor.
     */
    private static Descriptors.FileDescriptor descriptorFile;

    static {
        // Serialized file descriptor, split into string pieces that the library joins and parses.
        // The field numbers and types it declares must agree with the tags hard-coded in writeTo,
        // getSerializedSize and the parsing constructor, or reflection and wire handling will
        // disagree.
        String[] descriptorStrings = {"\012\014packet.proto\"\372\002\012\006Packet\022\032\012\004" +
                "type\030\001 \002(\0162\014.Packet.Type\022\020\012\010clien" +
                "tid\030\002 \001(\011\022\015\012\005msgid\030\003 \001(\006" +
                "\022\020\012\010ackmsgid\030\004 \001(\006\022\015\012\004au" +
                "th\030\351\007 \001(\011\022\016\012\005appid\030\352\007 \001" +
                "(\011\022\022\012\011installid\030\353\007 \001(\011\022\023" +
                "\012\012clienttype\030\354\007 \001(\011\022\022\012\011clie" +
                "ntver\030\355\007 \001(\011\022\020\012\007nettype\030\356\007" +
                " \001(\011\022\020\012\007ziptype\030\334\013 \001(\005\022\021" +
                "\012\010datatype\030\335\013 \001(\005\022\021\012\010bussda" +
                "ta\030\336\013 \001(\014\022\020\012\007extdata\030\320\017 " +
                "\001(\014\"i\012\004Type\022\007\012\003SYN\020\001\022\012\012" +
                "\006SYNACK\020\002\022\011\012\005RESET\020\003\022\013\012\007" +
                "REROUTE\020\004\022\011\012\005HEART\020\005\022\007\012\003" +
                "ACK\020\006\022\015\012\011BUSSINESS\020\007\022\007\012\003" +
                "ERR\020d\022\010\012\004ECHO\020eB\030\012\011app.protoB\013" +
                "PacketProto", ""};
        // The library calls this back once it has built the file descriptor. Storing the root and
        // deriving the message descriptor here makes both available before any Packet code runs.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptorFile = root;
                // Takes the first message type as Packet's descriptor; the cast only narrows the
                // element type of the list.
                descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
                // Accessor names are listed in the descriptor's field order. The library resolves
                // them reflectively to methods such as getClientid, hasClientid and setClientid,
                // so renaming any accessor in Packet or Builder breaks reflective access to that
                // field.
                fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(descriptor, new String[]{"Type", "Clientid", "Msgid", "Ackmsgid", "Auth", "Appid", "Installid", "Clienttype", "Clientver", "Nettype", "Ziptype", "Datatype", "Bussdata", "Extdata",});
                // Returning null tells the library there are no extensions to register for this
                // file.
                return null;
            }
        };
        // Builds the file with no dependency files and runs the assigner synchronously, so the
        // static fields above are set by the time class initialization finishes.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorStrings, new Descriptors.FileDescriptor[]{}, assigner);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptorFile;
    }

    /**
     * Declares no accessors of its own. Code typed against it, whether holding a Packet or a
     * Builder, sees only the generic MessageOrBuilder methods.
     */
    public interface PacketOrBuilder extends MessageOrBuilder {
    }

    /**
     * Immutable message. Each field has a value slot plus a bit in bitField0 that records whether
     * the field was present. String fields are held as either String or ByteString and converted
     * lazily by their getters.
     */
    public static final class Packet extends GeneratedMessage implements PacketOrBuilder {
        /**
         * Only unknown fields are taken from the builder here; buildPartial assigns every declared
         * field and the presence bits right after construction.
         */
        private Packet(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; the flag is ignored, and field values come from
         * initFields in the static block below.
         */
        private Packet(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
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

        /**
         * Assigned in every constructor; the parsing constructor assigns it in its finally block,
         * so even a partly parsed Packet has a non-null set.
         */
        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            // Binds the table's reflective accessors to this class and its Builder on first use,
            // then returns the shared table.
            return fieldAccessorTable.ensureFieldAccessorsInitialized(Packet.class, Builder.class);
        }

        /**
         * Each constant carries two numbers: its position in the descriptor's value list (index)
         * and its wire number (value). They differ from ERR onward: ERR is index 7 but number 100,
         * and ECHO is index 8 but number 101.
         */
        public enum Type implements ProtocolMessageEnum {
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
            public final int getNumber() {
                return value;
            }

            /**
             * Maps a wire number back to a constant, returning null for any number not listed,
             * such as 0, 8 or 102. The parsing constructor relies on that null to keep
             * unrecognised numbers as unknown fields.
             */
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

            /**
             * Exposes forNumber through the library's EnumLiteMap interface, so lookups by number
             * behave the same way, including null for unknown numbers.
             */
            private static Internal.EnumLiteMap<Type> internalValueMap = new Internal.EnumLiteMap<Type>() {
                @Override
                public Type findValueByNumber(int number) {
                    return Type.forNumber(number);
                }
            };

            @Override
            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                // Uses the position, not the wire number; ECHO resolves to values().get(8), not to
                // anything at 101.
                return getDescriptor().getValues().get(index);
            }

            @Override
            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static Descriptors.EnumDescriptor getDescriptor() {
                // The enum is the first enum nested in Packet's message descriptor. PacketProto's
                // static block must have run for descriptor to be non-null.
                return PacketProto.descriptor.getEnumTypes().get(0);
            }

            /**
             * Cached once so valueOf indexes an array instead of cloning values() on every call.
             */
            private static final Type[] VALUES = values();

            /**
             * Rejects a value descriptor that belongs to a different enum type. Otherwise the
             * descriptor's index selects the constant, which works because declaration order
             * matches the index arguments 0 through 8.
             */
            public static Type valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private final int index;
            private final int value;

            private Type(int index, int value) {
                this.index = index;
                this.value = value;
            }

        }

        /**
         * Presence bits in field order: 0x1 type, 0x2 clientid, 0x4 msgid, 0x8 ackmsgid, 0x10
         * through 0x200 auth to nettype, 0x400 ziptype, 0x800 datatype, 0x1000 bussdata, 0x2000
         * extdata. Only the parsing constructor and buildPartial write them.
         */
        private int bitField0;
        private Type type;

        public boolean hasType() {
            return ((bitField0 & 0x00000001) == 0x00000001);
        }

        /**
         * Returns SYN from initFields when hasType is false, so callers must check hasType to tell
         * an absent type from a real SYN.
         */
        public Type getType() {
            return type;
        }

        /**
         * Holds a String or a ByteString. Parsing stores the raw ByteString, and the getters below
         * swap in the other form on demand; both forms stand for the same value.
         */
        private Object clientid;

        public boolean hasClientid() {
            return ((bitField0 & 0x00000002) == 0x00000002);
        }

        /**
         * Decodes stored bytes as UTF-8. The String replaces the ByteString only when the bytes
         * are valid UTF-8, so malformed input keeps its original bytes for re-serialisation, while
         * each call still returns a decoded string with replacement characters.
         */
        public String getClientid() {
            Object ref = clientid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    clientid = s;
                }
                return s;
            }
        }

        /**
         * Encodes a String once and caches the ByteString in its place. writeTo and
         * getSerializedSize call this, so serialising a message may change which form is stored; a
         * later getClientid then decodes again.
         */
        public ByteString getClientidBytes() {
            Object ref = clientid;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                clientid = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Written as fixed64, so it always takes 8 payload bytes plus a one-byte tag, whatever its
         * value, including negative longs.
         */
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

        /**
         * Same String/ByteString caching as clientid; presence bit 0x10, wire field 1001.
         */
        private Object auth;

        public boolean hasAuth() {
            return ((bitField0 & 0x00000010) == 0x00000010);
        }

        public String getAuth() {
            Object ref = auth;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    auth = s;
                }
                return s;
            }
        }

        public ByteString getAuthBytes() {
            Object ref = auth;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                auth = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same caching as clientid; presence bit 0x20, wire field 1002.
         */
        private Object appid;

        public boolean hasAppid() {
            return ((bitField0 & 0x00000020) == 0x00000020);
        }

        public String getAppid() {
            Object ref = appid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    appid = s;
                }
                return s;
            }
        }

        public ByteString getAppidBytes() {
            Object ref = appid;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                appid = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same caching as clientid; presence bit 0x40, wire field 1003.
         */
        private Object installid;

        public boolean hasInstallid() {
            return ((bitField0 & 0x00000040) == 0x00000040);
        }

        public String getInstallid() {
            Object ref = installid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    installid = s;
                }
                return s;
            }
        }

        public ByteString getInstallidBytes() {
            Object ref = installid;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                installid = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same caching as clientid; presence bit 0x80, wire field 1004.
         */
        private Object clienttype;

        public boolean hasClienttype() {
            return ((bitField0 & 0x00000080) == 0x00000080);
        }

        public String getClienttype() {
            Object ref = clienttype;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    clienttype = s;
                }
                return s;
            }
        }

        public ByteString getClienttypeBytes() {
            Object ref = clienttype;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                clienttype = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same caching as clientid; presence bit 0x100, wire field 1005.
         */
        private Object clientver;

        public boolean hasClientver() {
            return ((bitField0 & 0x00000100) == 0x00000100);
        }

        public String getClientver() {
            Object ref = clientver;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    clientver = s;
                }
                return s;
            }
        }

        public ByteString getClientverBytes() {
            Object ref = clientver;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                clientver = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Same caching as clientid; presence bit 0x200, wire field 1006.
         */
        private Object nettype;

        public boolean hasNettype() {
            return ((bitField0 & 0x00000200) == 0x00000200);
        }

        public String getNettype() {
            Object ref = nettype;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    nettype = s;
                }
                return s;
            }
        }

        public ByteString getNettypeBytes() {
            Object ref = nettype;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                nettype = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Written as int32 varint on field 1500. A negative value is sign-extended and takes 10
         * payload bytes, while 0 to 127 take one.
         */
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

        /**
         * Opaque payload on field 1502, stored and written as raw bytes with no UTF-8 handling.
         */
        private ByteString bussdata;

        public boolean hasBussdata() {
            return ((bitField0 & 0x00001000) == 0x00001000);
        }

        public ByteString getBussdata() {
            return bussdata;
        }

        private ByteString extdata;

        public boolean hasExtdata() {
            return ((bitField0 & 0x00002000) == 0x00002000);
        }

        public ByteString getExtdata() {
            return extdata;
        }

        /**
         * Sets the values reported for absent fields; presence bits are left untouched. For
         * example, parsing an empty byte array yields getType() == SYN, getMsgid() == 0 and
         * getClientid() equal to "", with every has method false.
         */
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
            bussdata = ByteString.EMPTY;
            extdata = ByteString.EMPTY;
        }

        /**
         * Tri-state cache for isInitialized: -1 not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * The only check is that type is present. A Packet parsed from bytes with no field 1, or
         * with an unrecognised enum number there, reports false, and Builder.build throws for it.
         */
        @Override
        public final boolean isInitialized() {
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
        public void writeTo(CodedOutputStream output) throws java.io.IOException {
            // Computes and memoizes the total size before any bytes are written; the return value
            // is not used here.
            getSerializedSize();
            if (((bitField0 & 0x00000001) == 0x00000001)) {
                // Fields are written in ascending field-number order, each only when its presence
                // bit is set, so a default value explicitly set is still written while an unset
                // field is omitted.
                output.writeEnum(1, type.getNumber());
            }
            if (((bitField0 & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getClientidBytes());
            }
            if (((bitField0 & 0x00000004) == 0x00000004)) {
                output.writeFixed64(3, msgid);
            }
            if (((bitField0 & 0x00000008) == 0x00000008)) {
                output.writeFixed64(4, ackmsgid);
            }
            if (((bitField0 & 0x00000010) == 0x00000010)) {
                output.writeBytes(1001, getAuthBytes());
            }
            if (((bitField0 & 0x00000020) == 0x00000020)) {
                output.writeBytes(1002, getAppidBytes());
            }
            if (((bitField0 & 0x00000040) == 0x00000040)) {
                output.writeBytes(1003, getInstallidBytes());
            }
            if (((bitField0 & 0x00000080) == 0x00000080)) {
                output.writeBytes(1004, getClienttypeBytes());
            }
            if (((bitField0 & 0x00000100) == 0x00000100)) {
                output.writeBytes(1005, getClientverBytes());
            }
            if (((bitField0 & 0x00000200) == 0x00000200)) {
                output.writeBytes(1006, getNettypeBytes());
            }
            if (((bitField0 & 0x00000400) == 0x00000400)) {
                output.writeInt32(1500, ziptype);
            }
            if (((bitField0 & 0x00000800) == 0x00000800)) {
                output.writeInt32(1501, datatype);
            }
            if (((bitField0 & 0x00001000) == 0x00001000)) {
                output.writeBytes(1502, bussdata);
            }
            if (((bitField0 & 0x00002000) == 0x00002000)) {
                output.writeBytes(2000, extdata);
            }
            // Appends fields that were read but not recognised, including unknown enum numbers
            // stored under field 1, so they survive a parse-and-write round trip.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed. The cached size stays valid because the message's encoded
         * content does not change after construction; the String/ByteString swaps keep the same
         * bytes.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Adds the tag, length and payload size of each present field. Example: only type HEART
         * set gives 1 tag byte + 1 varint byte = 2. Adding msgid adds 1 + 8 = 9, giving 11. An
         * auth of "ab" adds 2 tag bytes (tag 8010 needs two varint bytes) + 1 length byte + 2 = 5.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0 & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream.computeEnumSize(1, type.getNumber());
            }
            if (((bitField0 & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream.computeBytesSize(2, getClientidBytes());
            }
            if (((bitField0 & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream.computeFixed64Size(3, msgid);
            }
            if (((bitField0 & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream.computeFixed64Size(4, ackmsgid);
            }
            if (((bitField0 & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream.computeBytesSize(1001, getAuthBytes());
            }
            if (((bitField0 & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream.computeBytesSize(1002, getAppidBytes());
            }
            if (((bitField0 & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream.computeBytesSize(1003, getInstallidBytes());
            }
            if (((bitField0 & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream.computeBytesSize(1004, getClienttypeBytes());
            }
            if (((bitField0 & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream.computeBytesSize(1005, getClientverBytes());
            }
            if (((bitField0 & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream.computeBytesSize(1006, getNettypeBytes());
            }
            if (((bitField0 & 0x00000400) == 0x00000400)) {
                size += CodedOutputStream.computeInt32Size(1500, ziptype);
            }
            if (((bitField0 & 0x00000800) == 0x00000800)) {
                size += CodedOutputStream.computeInt32Size(1501, datatype);
            }
            if (((bitField0 & 0x00001000) == 0x00001000)) {
                size += CodedOutputStream.computeBytesSize(1502, bussdata);
            }
            if (((bitField0 & 0x00002000) == 0x00002000)) {
                size += CodedOutputStream.computeBytesSize(2000, extdata);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderWithParent(parent);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Returns a builder holding this message's present fields and their presence bits, plus
         * its unknown fields.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Starts from an empty builder and merges the prototype, so absent fields stay at builder
         * defaults and unset.
         */
        public static Builder newBuilder(Packet prototype) {
            return newBuilder().mergePacket(prototype);
        }

        protected Builder newBuilderWithParent(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        /**
         * Mutable accumulator for a Packet. Each setter sets a presence bit and calls onChanged;
         * each clear method resets the value and bit. build copies everything into a new Packet
         * and refuses one without a type.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements PacketOrBuilder {
            @Override
            public Packet getDefaultInstanceForType() {
                return getDefaultInstance();
            }

            @Override
            public Builder mergeFrom(Message other) {
                // Packets go through the field-by-field mergePacket; any other Message is merged
                // reflectively by the superclass.
                return mergeMessage(other);
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
                return mergeFromStream(input, extensionRegistry);
            }

            /**
             * Copies through an intermediate Packet, so the clone gets only fields whose presence
             * bits are set, plus unknown fields.
             */
            @Override
            public Builder clone() {
                return create().mergePacket(buildPartial());
            }

            @Override
            public Packet build() {
                return buildChecked();
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return fieldAccessorTable.ensureFieldAccessorsInitialized(Packet.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public Builder copyBuilder() {
                return create().mergePacket(buildPartial());
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return PacketProto.descriptor;
            }

            public Packet getDefaultInstance() {
                return Packet.getDefaultInstance();
            }

            /**
             * Builds without checks, then rejects the result if type is absent, throwing the
             * exception from newUninitializedMessageException.
             */
            public Packet buildChecked() {
                Packet result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Every value is copied whether or not its bit is set, and presence bits map
             * one-for-one to the same positions. For example, after setType(ACK) and setMsgid(7)
             * the builder bits are 0x5 and so are the result's. onBuilt lets a parent builder, if
             * any, know a message was produced.
             */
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
                onBuilt();
                return result;
            }

            public Builder mergeMessage(Message other) {
                if (other instanceof Packet) {
                    return mergePacket((Packet) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merging the default instance is skipped because it has no presence bits set. Present
             * fields in other overwrite this builder's values, and absent ones leave them alone.
             * String fields copy the stored object directly, whichever form it is in, so no UTF-8
             * decode is forced.
             */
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
                    onChanged();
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
                    onChanged();
                }
                if (other.hasAppid()) {
                    bitField0 |= 0x00000020;
                    appid = other.appid;
                    onChanged();
                }
                if (other.hasInstallid()) {
                    bitField0 |= 0x00000040;
                    installid = other.installid;
                    onChanged();
                }
                if (other.hasClienttype()) {
                    bitField0 |= 0x00000080;
                    clienttype = other.clienttype;
                    onChanged();
                }
                if (other.hasClientver()) {
                    bitField0 |= 0x00000100;
                    clientver = other.clientver;
                    onChanged();
                }
                if (other.hasNettype()) {
                    bitField0 |= 0x00000200;
                    nettype = other.nettype;
                    onChanged();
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
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on each call with no cache, because a builder's type can be set or
             * cleared at any time.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasType()) {

                    return false;
                }
                return true;
            }

            /**
             * Parses a complete Packet, then merges it into this builder. When parsing fails, the
             * exception carries the fields read before the error; the finally block merges those
             * before the exception propagates, so the builder keeps whatever was read.
             */
            public Builder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                Packet parsedMessage = null;
                try {
                    parsedMessage = Packet.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Packet) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergePacket(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as Packet.bitField0; buildPartial copies it across bit for bit.
             */
            private int bitField0;

            /**
             * Defaults to SYN, matching Packet.initFields, so an unset type reads the same on a
             * builder and on a built message.
             */
            private Type type = Type.SYN;

            public boolean hasType() {
                return ((bitField0 & 0x00000001) == 0x00000001);
            }

            public Type getType() {
                return type;
            }

            /**
             * Null is rejected because serialisation reads type.getNumber() whenever bit 0x1 is
             * set.
             */
            public Builder setType(Type value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000001;
                type = value;
                onChanged();
                return this;
            }

            /**
             * Clearing the bit makes build throw until setType is called again.
             */
            public Builder clearType() {
                bitField0 = (bitField0 & ~0x00000001);
                type = Type.SYN;
                onChanged();
                return this;
            }

            /**
             * Setters store a String; mergePacket may store a ByteString copied from a parsed
             * Packet. getClientid handles either form.
             */
            private Object clientid = "";

            public boolean hasClientid() {
                return ((bitField0 & 0x00000002) == 0x00000002);
            }

            /**
             * Same decode-and-cache rule as Packet.getClientid: the String is cached only for
             * valid UTF-8.
             */
            public String getClientid() {
                Object ref = clientid;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        clientid = s;
                    }
                    return s;
                }
            }

            public Builder setClientid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000002;
                clientid = value;
                onChanged();
                return this;
            }

            public Builder clearClientid() {
                bitField0 = (bitField0 & ~0x00000002);
                clientid = "";
                onChanged();
                return this;
            }


            /**
             * Any long is accepted; the wire form is always 8 bytes.
             */
            public Builder setMsgid(long value) {
                bitField0 |= 0x00000004;
                msgid = value;
                onChanged();
                return this;
            }

            private long msgid;

            public boolean hasMsgid() {
                return ((bitField0 & 0x00000004) == 0x00000004);
            }

            public long getMsgid() {
                return msgid;
            }

            public Builder clearMsgid() {
                bitField0 = (bitField0 & ~0x00000004);
                msgid = 0L;
                onChanged();
                return this;
            }


            public Builder setAckmsgid(long value) {
                bitField0 |= 0x00000008;
                ackmsgid = value;
                onChanged();
                return this;
            }

            private long ackmsgid;

            public boolean hasAckmsgid() {
                return ((bitField0 & 0x00000008) == 0x00000008);
            }

            public long getAckmsgid() {
                return ackmsgid;
            }

            public Builder clearAckmsgid() {
                bitField0 = (bitField0 & ~0x00000008);
                ackmsgid = 0L;
                onChanged();
                return this;
            }

            private Object auth = "";

            public boolean hasAuth() {
                return ((bitField0 & 0x00000010) == 0x00000010);
            }

            public String getAuth() {
                Object ref = auth;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        auth = s;
                    }
                    return s;
                }
            }

            /**
             * Null is rejected so that writeTo can always encode the stored string.
             */
            public Builder setAuth(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000010;
                auth = value;
                onChanged();
                return this;
            }

            public Builder clearAuth() {
                bitField0 = (bitField0 & ~0x00000010);
                auth = "";
                onChanged();
                return this;
            }


            public Builder setAppid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000020;
                appid = value;
                onChanged();
                return this;
            }

            private Object appid = "";

            public boolean hasAppid() {
                return ((bitField0 & 0x00000020) == 0x00000020);
            }

            public String getAppid() {
                Object ref = appid;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        appid = s;
                    }
                    return s;
                }
            }

            public Builder clearAppid() {
                bitField0 = (bitField0 & ~0x00000020);
                appid = "";
                onChanged();
                return this;
            }


            public Builder setInstallid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000040;
                installid = value;
                onChanged();
                return this;
            }

            private Object installid = "";

            public boolean hasInstallid() {
                return ((bitField0 & 0x00000040) == 0x00000040);
            }

            public String getInstallid() {
                Object ref = installid;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        installid = s;
                    }
                    return s;
                }
            }

            public Builder clearInstallid() {
                bitField0 = (bitField0 & ~0x00000040);
                installid = "";
                onChanged();
                return this;
            }


            public Builder setClienttype(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000080;
                clienttype = value;
                onChanged();
                return this;
            }

            private Object clienttype = "";

            public boolean hasClienttype() {
                return ((bitField0 & 0x00000080) == 0x00000080);
            }

            public String getClienttype() {
                Object ref = clienttype;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        clienttype = s;
                    }
                    return s;
                }
            }

            public Builder clearClienttype() {
                bitField0 = (bitField0 & ~0x00000080);
                clienttype = "";
                onChanged();
                return this;
            }


            public Builder setClientver(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000100;
                clientver = value;
                onChanged();
                return this;
            }

            private Object clientver = "";

            public boolean hasClientver() {
                return ((bitField0 & 0x00000100) == 0x00000100);
            }

            public String getClientver() {
                Object ref = clientver;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        clientver = s;
                    }
                    return s;
                }
            }

            public Builder clearClientver() {
                bitField0 = (bitField0 & ~0x00000100);
                clientver = "";
                onChanged();
                return this;
            }


            public Builder setNettype(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00000200;
                nettype = value;
                onChanged();
                return this;
            }

            private Object nettype = "";

            public boolean hasNettype() {
                return ((bitField0 & 0x00000200) == 0x00000200);
            }

            public String getNettype() {
                Object ref = nettype;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        nettype = s;
                    }
                    return s;
                }
            }

            public Builder clearNettype() {
                bitField0 = (bitField0 & ~0x00000200);
                nettype = "";
                onChanged();
                return this;
            }


            /**
             * Any int is accepted; negative values cost 10 payload bytes on the wire.
             */
            public Builder setZiptype(int value) {
                bitField0 |= 0x00000400;
                ziptype = value;
                onChanged();
                return this;
            }

            private int ziptype;

            public boolean hasZiptype() {
                return ((bitField0 & 0x00000400) == 0x00000400);
            }

            public int getZiptype() {
                return ziptype;
            }

            public Builder clearZiptype() {
                bitField0 = (bitField0 & ~0x00000400);
                ziptype = 0;
                onChanged();
                return this;
            }


            public Builder setDatatype(int value) {
                bitField0 |= 0x00000800;
                datatype = value;
                onChanged();
                return this;
            }

            private int datatype;

            public boolean hasDatatype() {
                return ((bitField0 & 0x00000800) == 0x00000800);
            }

            public int getDatatype() {
                return datatype;
            }

            public Builder clearDatatype() {
                bitField0 = (bitField0 & ~0x00000800);
                datatype = 0;
                onChanged();
                return this;
            }


            /**
             * Stores the given ByteString reference as is; ByteString is immutable, so later
             * builds share it.
             */
            public Builder setBussdata(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00001000;
                bussdata = value;
                onChanged();
                return this;
            }

            private ByteString bussdata = ByteString.EMPTY;

            public boolean hasBussdata() {
                return ((bitField0 & 0x00001000) == 0x00001000);
            }

            public ByteString getBussdata() {
                return bussdata;
            }

            public Builder clearBussdata() {
                bitField0 = (bitField0 & ~0x00001000);
                bussdata = ByteString.EMPTY;
                onChanged();
                return this;
            }


            /**
             * Stores the reference as setBussdata does; the value is written on field 2000.
             */
            public Builder setExtdata(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0 |= 0x00002000;
                extdata = value;
                onChanged();
                return this;
            }

            private ByteString extdata = ByteString.EMPTY;

            public boolean hasExtdata() {
                return ((bitField0 & 0x00002000) == 0x00002000);
            }

            public ByteString getExtdata() {
                return extdata;
            }

            public Builder clearExtdata() {
                bitField0 = (bitField0 & ~0x00002000);
                extdata = ByteString.EMPTY;
                onChanged();
                return this;
            }

        }

        /**
         * AbstractParser supplies the parseFrom overloads; they call parsePartialFrom, then reject
         * a result whose isInitialized is false.
         */
        public static Parser<Packet> PARSER = new AbstractParser<Packet>() {
            @Override
            public Packet parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return parsePacket(input, extensionRegistry);
            }

            public Packet parsePacket(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new Packet(input, extensionRegistry);
            }
        };

        /**
         * Throws InvalidProtocolBufferException for malformed bytes and also for well-formed bytes
         * that lack a recognised type.
         */
        public static Packet parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @Override
        public Parser<Packet> getParserForType() {
            return PARSER;
        }

        /**
         * Reads tags until the end of input. Each tag is field number shifted left by 3, OR'd with
         * the wire type, so field 1 varint is 8 and field 1001 length-delimited is 1001*8+2 =
         * 8010. A repeated field overwrites its earlier value, so the last occurrence wins.
         */
        private Packet(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {

            // Defaults are set before reading, so fields missing from the input read as initFields
            // values with their bits clear.
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop through case 0.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Java matches switch cases by value, so placing default first changes
                        // nothing. Unknown tags, and known field numbers with an unexpected wire
                        // type (for example tag 24, field 3 as varint), are stored in
                        // unknownFields. A false return, such as on an end-group tag, stops
                        // reading.
                        default: {
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            // An unrecognised number such as 9 is kept as an unknown varint under
                            // field 1 and leaves the type bit clear, so the Packet fails
                            // isInitialized.
                            int rawValue = input.readEnum();
                            Type value = Type.forNumber(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                bitField0 |= 0x00000001;
                                type = value;
                            }
                            break;
                        }
                        // String fields are stored as raw bytes; UTF-8 decoding waits until a
                        // getter asks for the String.
                        case 18: {
                            bitField0 |= 0x00000002;
                            clientid = input.readBytes();
                            break;
                        }
                        // 25 = 3*8+1: field 3 with the 64-bit fixed wire type.
                        case 25: {
                            bitField0 |= 0x00000004;
                            msgid = input.readFixed64();
                            break;
                        }
                        case 33: {
                            bitField0 |= 0x00000008;
                            ackmsgid = input.readFixed64();
                            break;
                        }
                        case 8010: {
                            bitField0 |= 0x00000010;
                            auth = input.readBytes();
                            break;
                        }
                        case 8018: {
                            bitField0 |= 0x00000020;
                            appid = input.readBytes();
                            break;
                        }
                        case 8026: {
                            bitField0 |= 0x00000040;
                            installid = input.readBytes();
                            break;
                        }
                        case 8034: {
                            bitField0 |= 0x00000080;
                            clienttype = input.readBytes();
                            break;
                        }
                        case 8042: {
                            bitField0 |= 0x00000100;
                            clientver = input.readBytes();
                            break;
                        }
                        case 8050: {
                            bitField0 |= 0x00000200;
                            nettype = input.readBytes();
                            break;
                        }
                        // 12000 = 1500*8+0: field 1500 as varint.
                        case 12000: {
                            bitField0 |= 0x00000400;
                            ziptype = input.readInt32();
                            break;
                        }
                        case 12008: {
                            bitField0 |= 0x00000800;
                            datatype = input.readInt32();
                            break;
                        }
                        // 12018 = 1502*8+2: field 1502 length-delimited.
                        case 12018: {
                            bitField0 |= 0x00001000;
                            bussdata = input.readBytes();
                            break;
                        }
                        // 16002 = 2000*8+2: field 2000 length-delimited.
                        case 16002: {
                            bitField0 |= 0x00002000;
                            extdata = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly filled Packet, which mergeFromStream recovers through
                // getUnfinishedMessage.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are rewrapped, so callers see only
                // InvalidProtocolBufferException, with the partial message attached.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike, so the final unknownFields is always assigned
                // and the partial message stays usable.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }


    }

}
