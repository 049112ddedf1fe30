/*
 * Interface for decoders: a caller loads an encoded buffer with its length and pair count, then
 * reads it chunk by chunk or jumps to a position.
 */
package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;

import java.io.IOException;

/**
 * basic api for decoder
 * 
 */

public interface Decoder {
  void reset(byte[] buf, int bufLen, int numPairs) throws IOException;

  void reset();

  byte[] getBuffer();
  int getBufferLen();

  boolean hasNextChunk();

  Chunk nextChunk() throws IOException;

  Chunk getChunkByPosition(int pos) throws IOException;

  boolean skipToPos(int pos);

  ValPair begin() throws IOException;

  ValPair end() throws IOException;

  int beginPos() throws IOException;

  int endPos() throws IOException;

  int getNumPairs();
}
