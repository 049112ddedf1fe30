/*
 * Exposes a decoded page as a single chunk: reset decompresses the page when algo calls for it and
 * points chunk at the raw bytes. Position lookups work on chunk's own begin and end positions.
 */
package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.Chunk;
import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.io.MultiChunk;
import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.IOException;

/**
 * Reads a page of FixedLenEncoder or VarLenEncoder as one MultiChunk. The page describes itself,
 * so reset reads the whole of buf whatever bufLen and numPairs say.
 */
public class MVDecoder implements Decoder {
  Compression.Algorithm algo;
  MultiChunk chunk;
  byte[] raw;
  int rawLen;
  boolean hasChunk = false;

  public MVDecoder(int sortedCol, int valueLen, Compression.Algorithm algo) {
    this.algo = algo;
    chunk = new MultiChunk(sortedCol, true, true, valueLen);
  }

  @Override
  public void reset(byte[] buf, int bufLen, int numPairs) throws IOException {
    raw = Compression.isCompressed(algo) ? Compression.decompress(buf) : buf;
    rawLen = raw.length;
    int n = Bytes.toInt(raw, 0);
    // The header holds numPairs at offset 0, startPos at 4 and the index offset at 8 (-1 for
    // fixed-length pages), and the values start at byte 12.
    chunk.setBuffer(raw, FixedLenEncoder.HEADER, Bytes.toInt(raw, 8), n,
        Bytes.toInt(raw, 4));
    // A page with zero pairs yields no chunk.
    hasChunk = n > 0;
  }

  @Override
  public void reset() {
    hasChunk = false;
  }

  @Override
  public byte[] getBuffer() {
    return raw;
  }

  @Override
  public int getBufferLen() {
    return rawLen;
  }

  @Override
  public boolean hasNextChunk() {
    return hasChunk;
  }

  @Override
  public Chunk nextChunk() throws IOException {
    if (!hasChunk)
      return null;
    // There is one chunk per page, handed out once until the next reset.
    hasChunk = false;
    return chunk;
  }

  @Override
  public Chunk getChunkByPosition(int pos) throws IOException {
    // The range is inclusive at both ends.
    return (pos >= chunk.beginPos() && pos <= chunk.endPos()) ? chunk : null;
  }

  @Override
  public boolean skipToPos(int pos) {
    // Turns an absolute position into an index in the chunk: with beginPos 100, pos 105 is index
    // 5.
    return chunk.skipToIdx(pos - chunk.beginPos());
  }

  @Override
  public ValPair begin() throws IOException {
    return chunk.getPairByIdx(0);
  }

  @Override
  public ValPair end() throws IOException {
    return chunk.getPairByIdx(chunk.getNumPairs() - 1);
  }

  @Override
  public int beginPos() throws IOException {
    return chunk.beginPos();
  }

  @Override
  public int endPos() throws IOException {
    return chunk.endPos();
  }

  @Override
  public int getNumPairs() {
    return chunk.getNumPairs();
  }
}
