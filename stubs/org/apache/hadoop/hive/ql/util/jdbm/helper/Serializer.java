/*
 * Stand-in: the jdbm Serializer interface that ByteArraySerializer implements. No served package
 * holds it; only the members that the project calls are here.
 */
package org.apache.hadoop.hive.ql.util.jdbm.helper;

import java.io.IOException;

public interface Serializer {
  byte[] serialize(Object obj) throws IOException;

  Object deserialize(byte[] serialized) throws IOException;
}
