package com.ibm.greenhat.metric.client.impl;

import com.google.protobuf.GeneratedMessage;
import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.ResourceRef;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.util.ProtobufHelper;
import com.ibm.greenhat.metric.comms.Bits;

import java.util.Collections;
import java.util.List;

/**
 * Index the given {@link com.ibm.greenhat.metric.client.Metric}s into the 
 * {@link com.ibm.greenhat.metric.client.Tracker}s they belong to.
 * 
 */
final class TrackerIndex extends Index<Tracker,GeneratedMessage.Builder<?>[]>
{
	private static final String TRANSPORT_TYPE_SUFFIX = "_transport";
	private final Index<Metric,Bits.ClientMessage.Builder> metricIndex;
	private final Index<String,GeneratedMessage.Builder<?>[]> aliasIndex;
	
	/**
	 * Add the tags associated with the given {@link Tracker} to the tracker sub-message.
	 * @param message The message.
	 * @param tracker The Tracker sub-message.
	 * @param value The {@link Tracker}.
	 */
	private static void addTagMap(Bits.ClientMessage.Builder message, Bits.Tracker.Builder tracker,
			Tracker value) 
	{
		// Strip the suffix, so "http_transport" is tagged as tp "http"; a type without the suffix
		// is kept whole.
		String tp = value.getTransportType();
		if (tp.endsWith(TRANSPORT_TYPE_SUFFIX))
			tp = tp.substring(0, tp.length() - TRANSPORT_TYPE_SUFFIX.length());
		tracker.addAllTags(ProtobufHelper.toMapStrings(message, 
				Collections.singletonMap("tp", tp)));
		tracker.addAllTags(ProtobufHelper.toMapStrings(message, value.getMetadata()));
	}

	/**
	 * Add the given {@link ResourceRef}s to the {@link Bits.Launch} message.
	 * @param message The message.
	 * @param launch The Launch sub-message.
	 * @param value The {@link ResourceRef}s.
	 * @return The index to reference the resource list in the message.
	 */
	private static int toResourceIndex(Bits.ClientMessage.Builder message, Bits.Launch.Builder launch,
			List<ResourceRef> value) 
	{
		// -1 means no parent. The first resource gets no parent index and each later one points at
		// the one before, forming a chain. The result is the index of the last resource, or -1 for
		// an empty list.
		int parentRef = -1;
		for (ResourceRef resource : value) 
		{
			Bits.Resource.Builder b = Bits.Resource.newBuilder();
			final int type = ProtobufHelper.addToStringPool(message, resource.getType().getId());
			b.setTypeString(type);
			if (resource.getName() != null)
				b.setNameString(ProtobufHelper.addToStringPool(message, resource.getName()));
			// Avoid duplication of the ID and Name fields when not needed.
			if (resource.getId() != null && !resource.getId().equals(resource.getName()))
				b.setIdString(ProtobufHelper.addToStringPool(message, resource.getId()));
			if (parentRef != -1)
				b.setParentIndex(parentRef);
			// field 3 of the Launch message holds the resources
			parentRef = ProtobufHelper.addRepeatedFieldIfAbsent(launch, 3, b.build());
		}
		return parentRef;
	}

	/**
	 * Construct the TrackerIndex.
	 * @param metricIndex The index the tracker's metrics are registered in.
	 * @param aliasIndex The index the trackers' process aliases are registered in.
	 */
	TrackerIndex(Index<Metric,Bits.ClientMessage.Builder> metricIndex, Index<String,GeneratedMessage.Builder<?>[]> aliasIndex) 
	{
		this.metricIndex = metricIndex;
		this.aliasIndex = aliasIndex;
	}

	@Override
	protected void add(int key, Tracker value, GeneratedMessage.Builder<?>[] builders) 
	{
		// builders[0] must be the client message and builders[1] the launch; any other order fails
		// the casts.
		final Bits.ClientMessage.Builder msg = (Bits.ClientMessage.Builder) builders[0];
		final Bits.Launch.Builder launch = (Bits.Launch.Builder) builders[1];
		final Bits.Tracker.Builder tracker = Bits.Tracker.newBuilder();
		tracker.setId(key);
		// The string fields hold string-pool indexes, not the strings themselves.
		tracker.setPriceModelString(ProtobufHelper.addToStringPool(msg, value.getPriceModel().name()));
		addTagMap(msg, tracker, value);
		tracker.setResourceIndex(toResourceIndex(msg, launch, value.getResourceRefs()));
		tracker.setHostString(ProtobufHelper.addToStringPool(msg, value.getHost()));
		// The pid is optional; host and price model are pooled without a null check.
		if (value.getPid() != null)
			tracker.setPidString(ProtobufHelper.addToStringPool(msg, value.getPid()));
		// The alias is optional too; its name goes into the launch the first time it is used.
		if (value.getAlias() != null)
			tracker.setAliasId(aliasIndex.get(value.getAlias(), builders));
		// The tracker is added to the launch before its metrics are looked up in the metric index.
		launch.addTracker(tracker);
		// Register the tracker's metrics in the metric index now.
		for (Metric m : value.getMetrics())
			metricIndex.get(m, msg);
	}
}
