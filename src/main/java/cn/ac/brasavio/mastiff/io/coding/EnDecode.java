/*
 * Chooses the encoder or decoder class from the value length or the coding type.
 */
package cn.ac.brasavio.mastiff.io.coding;

public class EnDecode {
  public static Decoder getDecoder(int sortedCol_, int valueLen_,
      Compression.Algorithm algo_, Encoder.CodingType type_) {
    Decoder decompressor = null;
    // MV and RLE are the only coding types handled; any other value, null included, throws
    // UnsupportedOperationException. The RLE decoder is not given the compression algorithm.
    if (type_ == Encoder.CodingType.MV) {
      decompressor = new MVDecoder(sortedCol_, valueLen_, algo_);
    } else if (type_ == Encoder.CodingType.RLE) {
      decompressor = new RLEDecoder(sortedCol_, valueLen_);
    } else {
      throw new UnsupportedOperationException("Unsupported codingtype "
          + type_);
    }

    return decompressor;
  }

  public static Encoder getEncoder(int pageCapacity_, int valueLen_,
      int startPos_, Compression.Algorithm algo_) {
    Encoder compressor = null;

    // A positive value length selects fixed-length encoding; zero or negative selects
    // variable-length.
    if (valueLen_ > 0) {
      compressor = new FixedLenEncoder(pageCapacity_, valueLen_, startPos_,
          algo_);
    } else {
      compressor = new VarLenEncoder(pageCapacity_, startPos_, algo_);
    }

    return compressor;
  }

}
