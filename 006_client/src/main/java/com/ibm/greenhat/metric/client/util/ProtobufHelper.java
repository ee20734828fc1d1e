package com.ibm.greenhat.metric.client.util;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.ibm.greenhat.metric.comms.Bits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for using protocol buffers.
 * 
 */
public class ProtobufHelper 
{
	/**
	 * Add a value to a repeated field in a protocol buffer builder, if the field does not already 
	 * have the given value.
	 * @param builder The builder.
	 * @param fieldNumber The field number.
	 * @param value The value.
	 * @return The index the item has within the field, either because it was already present, or
	 * because the item was added to the field and is now present. The same index can be used to
	 * reference the item in a later invocation with the same builder, fieldNumber and value.
	 */
	public static int addRepeatedFieldIfAbsent(GeneratedMessage.Builder<?> builder, int fieldNumber, Object value)
	{
		// Linear scan using equals, so pooling n distinct values costs O(n²) comparisons.
		final Descriptors.FieldDescriptor field = builder.getDescriptorForType().findFieldByNumber(fieldNumber);
		final int count = builder.getRepeatedFieldCount(field);
		for (int index = 0; index < count; ++index)
		{
			if (value.equals(builder.getRepeatedField(field, index)))
				return index;
		}
		builder.addRepeatedField(field, value);
		// count was read before the add, so it is the new element's index; a field holding 3 items
		// returns 3.
		return count;
	}
	/**
	 * Equal strings share one pool entry; other fields store the returned index instead of the
	 * string.
	 */
	public static int addToStringPool(Bits.ClientMessage.Builder msg, String value)
	{
		// field 4 of the client message holds the string pool
		return addRepeatedFieldIfAbsent(msg, 4, value);
	}
	public static List<Bits.MapString> toMapStrings(Bits.ClientMessage.Builder message,
			Map<String, String> map) 
	{
		// An empty map adds nothing to the pool.
		if (map.isEmpty()) return Collections.emptyList();
		final List<Bits.MapString> result = new ArrayList<Bits.MapString>(map.size());
		// Entries are pooled and listed in the map's iteration order.
		for (Map.Entry<String, String> entry : map.entrySet()) 
		{
			Bits.MapString.Builder b = Bits.MapString.newBuilder();
			b.setKeyString(ProtobufHelper.addToStringPool(message, entry.getKey()));
			b.setValueString(ProtobufHelper.addToStringPool(message, entry.getValue()));
			result.add(b.build());
		}
		return result;
	}
	private ProtobufHelper() 
	{
		// utility class
	}

}
