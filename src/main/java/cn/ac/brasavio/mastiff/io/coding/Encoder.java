package cn.ac.brasavio.mastiff.io.coding;

import cn.ac.brasavio.mastiff.ValPair;

import java.io.IOException;

/**
 * Basic interface for pagecompressor, which should be reset to a new page for
 * using it again
 *
 */

public interface Encoder {
  public enum Type {
    FIXEDLEN, VARLEN,
  }

  /**
   * Chooses the decoder built by EnDecode.getDecoder.
   */
  public enum CodingType {
    MV, RLE,
  }

  void reset(); // reset compressor to a new state

  byte[] getPage() throws IOException; // get compressed page

  int getPageLen(); // get length of compressed page

  /**
   * False means the pair was not added to the page.
   */
  boolean append(ValPair pair) throws IOException; // return success or not

}
