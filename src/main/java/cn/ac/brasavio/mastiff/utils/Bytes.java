package cn.ac.brasavio.mastiff.utils;

/**
 * Static conversions between primitives and byte arrays. Values are big-endian, as DataOutput
 * writes them; the _CPP forms read little-endian values written by C programs on x86.
 */
public class Bytes {

  public static short toShort(byte[] b, int off) {
    return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
  }

  public static int toInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
        | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  public static long toLong(byte[] b, int off) {
    return ((long) toInt(b, off) << 32) | (toInt(b, off + 4) & 0xffffffffL);
  }

  public static float toFloat(byte[] b, int off) {
    return Float.intBitsToFloat(toInt(b, off));
  }

  public static double toDouble(byte[] b, int off) {
    return Double.longBitsToDouble(toLong(b, off));
  }

  public static void putShort(byte[] b, int off, short val) {
    b[off] = (byte) (val >>> 8);
    b[off + 1] = (byte) val;
  }

  public static byte[] toBytes(int val) {
    return new byte[] { (byte) (val >>> 24), (byte) (val >>> 16),
        (byte) (val >>> 8), (byte) val };
  }

  /**
   * Reads len bytes at off as an unsigned little-endian number.
   */
  public static long toLong_CPP(byte[] b, int off, int len) {
    long val = 0;
    for (int i = len - 1; i >= 0; i--) {
      val = (val << 8) | (b[off + i] & 0xff);
    }
    return val;
  }

  public static int toInt_CPP(byte[] b, int off, int len) {
    return (int) toLong_CPP(b, off, len);
  }
}
