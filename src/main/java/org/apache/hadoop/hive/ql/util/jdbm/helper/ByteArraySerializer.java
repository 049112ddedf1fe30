/*
 * Serializer for values that are already byte arrays: serialize casts the object to byte[], and
 * deserialize returns the given array unchanged.
 */
package org.apache.hadoop.hive.ql.util.jdbm.helper;

import java.io.IOException;

final public class ByteArraySerializer implements Serializer
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared instance, since the class holds no state.
	 */
	public final static ByteArraySerializer INSTANCE = new ByteArraySerializer();

	@Override
	public byte[] serialize(Object obj) throws IOException
	{
		return (byte[]) obj;
	}

	@Override
	public Object deserialize(byte[] serialized) throws IOException
	{
		return serialized;
	}
}
