package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.utils.Bytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.util.ReflectionUtils;

import com.hadoop.compression.lzo.LzoCodec;

/**
 * Page compression. A compressed page is an int holding the raw page length followed by the
 * codec's stream of the raw page; null and NONE both leave the page as it is.
 */
public final class Compression {

  public static enum Algorithm {
    NONE(1), LZO(2);

    private final int scaleRatio;

    Algorithm(int scaleRatio) {
      this.scaleRatio = scaleRatio;
    }

    /**
     * How many raw bytes an encoder may collect per byte of page size.
     */
    public int getScaleRatio() {
      return scaleRatio;
    }
  }

  private static CompressionCodec lzoCodec = null;

  private static synchronized CompressionCodec getCodec() {
    if (lzoCodec == null) {
      lzoCodec = ReflectionUtils.newInstance(LzoCodec.class, new Configuration());
    }
    return lzoCodec;
  }

  static boolean isCompressed(Algorithm algo) {
    return algo != null && algo != Algorithm.NONE;
  }

  /**
   * Writes the compressed form of raw[0, rawLen) into out, which is reset first.
   */
  static void compress(byte[] raw, int rawLen, DataOutputBuffer out) throws IOException {
    out.reset();
    out.writeInt(rawLen);
    CompressionCodec codec = getCodec();
    Compressor compressor = CodecPool.getCompressor(codec);
    try {
      CompressionOutputStream cos = codec.createOutputStream(out, compressor);
      cos.write(raw, 0, rawLen);
      cos.finish();
    } finally {
      CodecPool.returnCompressor(compressor);
    }
  }

  /**
   * Returns the raw page held by a compressed page, in a new array.
   */
  static byte[] decompress(byte[] page) throws IOException {
    int rawLen = Bytes.toInt(page, 0);
    byte[] raw = new byte[rawLen];
    CompressionCodec codec = getCodec();
    Decompressor decompressor = CodecPool.getDecompressor(codec);
    try {
      InputStream in = codec.createInputStream(
          new ByteArrayInputStream(page, 4, page.length - 4), decompressor);
      IOUtils.readFully(in, raw, 0, rawLen);
    } finally {
      CodecPool.returnDecompressor(decompressor);
    }
    return raw;
  }
}
