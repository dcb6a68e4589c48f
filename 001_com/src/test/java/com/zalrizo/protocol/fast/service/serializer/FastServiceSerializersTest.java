/*
 * Round-trips parameters through their service serializers: a generic object serializer that gives
 * nothing back for a list holding a non-plain class, and an object-to-int map serializer that
 * keeps signed values.
 */
package com.zalrizo.protocol.fast.service.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.service.FastServiceMessageTemplateTagProvider;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * A parameter written into a request message by its serializer and read back from that message
 * tag by tag, as FastServiceRequestMessageTemplate does.
 */
public class FastServiceSerializersTest
{
    /**
     * Initializes the serializer against a fresh template named Call and serializes the value into
     * a message built from that template. It then prepares and feeds every field of the message by
     * index and tag before deserializing, so the result comes only from what was written.
     */
    private static <V> V roundTrip(IFastServiceParameterSerializer<V> serializer, Class<V> type, V value)
    {
        FastMessageTemplate template = new FastMessageTemplate("Call");
        serializer.initialize(type, new FastServiceMessageTemplateTagProvider(template));
        IFastMessage message = new DefaultFastMessage(template, 1L);
        serializer.serialize(message, value);
        serializer.prepare();
        for (int i = 0; i < message.getValueCount(); i++)
        {
            serializer.processTag(message, i, message.getFieldTagAt(i));
        }
        return serializer.deserialize();
    }

    @Test
    public void genericObjectReadsItsTypeWithPlainValuesButNoOtherClass()
    {
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("IBM", 100L, new BigDecimal("1.25")));
        assertEquals(list, roundTrip(new FastServiceGenericObjectSerializer<ArrayList>(), ArrayList.class, list));
        // Adding a File gives the list a class that is not a plain value, and the whole read then
        // yields null.
        list.add(new File("symbols.txt"));
        assertNull(roundTrip(new FastServiceGenericObjectSerializer<ArrayList>(), ArrayList.class, list));
    }

    @Test
    public void objectToIntMapTravelsWithItsValues()
    {
        ObjectToIntHashMap map = new ObjectToIntHashMap();
        map.put("IBM", 100);
        // A negative value checks that the sign survives the trip.
        map.put("MSFT", -5);
        ObjectToIntHashMap read = roundTrip(new ObjectToIntHashMapSerializer(), ObjectToIntHashMap.class, map);
        assertEquals(100, read.get("IBM"));
        assertEquals(-5, read.get("MSFT"));
    }
}
