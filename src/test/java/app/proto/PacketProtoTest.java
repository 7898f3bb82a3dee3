/*
 * Checks that Packet encodes and decodes the same way through its generated class and through its
 * descriptor alone, via DynamicMessage. It also checks the reflection-driven features: text form,
 * equality and the required-field check. The first test round-trips a business packet. The second
 * builds heartbeat packets and one packet that lacks its type.
 */
package app.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.UninitializedMessageException;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PacketProtoTest {

    @Test
    public void packetRoundTripsThroughBytesAndItsDescriptor() throws Exception {
        // The msgid 0x1122334455 needs more than 32 bits, so the round trip checks that the field
        // keeps a 64-bit value.
        PacketProto.Packet sent = PacketProto.Packet.newBuilder()
                .setType(PacketProto.Packet.Type.BUSSINESS).setMsgid(0x1122334455L).setDatatype(3)
                .setInstallid("install-1").setBussdata(ByteString.copyFromUtf8("{\"a\":1}")).build();
        byte[] bytes = sent.toByteArray();

        PacketProto.Packet back = PacketProto.Packet.parseFrom(bytes);
        assertEquals(PacketProto.Packet.Type.BUSSINESS, back.getType());
        assertEquals(0x1122334455L, back.getMsgid());
        assertEquals("{\"a\":1}", back.getBussdata().toStringUtf8());
        // ackmsgid is never set, so the field has presence and reads as absent after parsing.
        assertFalse(back.hasAckmsgid());

        // A reader that only has the descriptor sees the same fields under their names.
        Descriptors.Descriptor type = PacketProto.getDescriptor().getMessageTypes().get(0);
        DynamicMessage dynamic = DynamicMessage.parseFrom(type, bytes);
        assertEquals("BUSSINESS", ((Descriptors.EnumValueDescriptor) dynamic.getField(type.findFieldByName("type"))).getName());
        assertEquals(3, dynamic.getField(type.findFieldByName("datatype")));
        assertEquals("install-1", dynamic.getField(type.findFieldByName("installid")));
        assertEquals(0x1122334455L, dynamic.getField(type.findFieldByName("msgid")));
        // No unknown fields means every tag in the bytes matched a field of the descriptor.
        assertEquals(0, dynamic.getUnknownFields().asMap().size());
        // The number that the descriptor gives for the name ERR maps back to the generated ERR
        // constant.
        assertEquals(PacketProto.Packet.Type.ERR, PacketProto.Packet.Type.forNumber(type.getEnumTypes().get(0).findValueByName("ERR").getNumber()));
    }

    /** The packet's reflection (its text, equality, the required-field check) finds every field's accessors. */
    @Test
    public void packetPrintsComparesAndNamesItsMissingType() {
        PacketProto.Packet heart = PacketProto.Packet.newBuilder().setType(PacketProto.Packet.Type.HEART).setAppid("app-7").build();
        assertTrue(heart.toString(), heart.toString().contains("appid: \"app-7\""));
        // Equality compares field values, so two packets built separately with the same fields are
        // equal.
        assertEquals(heart, PacketProto.Packet.newBuilder().setType(PacketProto.Packet.Type.HEART).setAppid("app-7").build());
        try {
            // type is required. Building with only msgid throws, and the error lists "type" as the
            // single missing field.
            PacketProto.Packet.newBuilder().setMsgid(1).build();
            fail();
        } catch (UninitializedMessageException e) {
            assertEquals(Collections.singletonList("type"), e.getMissingFields());
        }
    }
}
