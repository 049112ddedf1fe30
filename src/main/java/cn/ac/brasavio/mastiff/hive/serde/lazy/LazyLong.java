/*
 * Holds one long column in a reusable LongWritable. init decodes it from a record buffer at the
 * record's start plus this column's offset, or it is filled from a boxed Long, a decimal string or
 * another instance. compare reads both values straight from the buffers without touching the held
 * writable.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.utils.Bytes;

import org.apache.hadoop.io.LongWritable;

public class LazyLong extends LazyPrimitive<LongWritable> {
    public LazyLong() {
        super();
        data = new LongWritable();
    }

    public LazyLong(LazyLong copy) {
        super(copy);
        data = new LongWritable(copy.data.get());
    }

    @Override
    public LazyObject duplicate() {
        return new LazyLong(this);
    }

    @Override
    public void init(ValPair pair) {
        data.set(Bytes.toLong(pair.data, pair.offset + offset));
    }

    @Override
    protected int compare(ValPair vp1, ValPair vp2) {
        long l1 = Bytes.toLong(vp1.data, vp1.offset + offset);
        long l2 = Bytes.toLong(vp2.data, vp2.offset + offset);

        // The branches fold any sign from Long.compare into exactly -1, 0 or 1; e.g. 7 against 3
        // gives 1.
        long cmp = Long.compare(l1, l2);
        if (cmp > 0) {
            return 1;
        } else if (cmp < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public void setObject(Object obj) {
        data.set((Long) obj);
    }

    @Override
    public void parseValue(String value) {
        this.data.set(Long.valueOf(value));
    }

    @Override
    public Object getPrimitiveObject() {
        return data.get();
    }

    @Override
    public double getValueAsDouble() {
        return data.get();
    }

    @Override
    public Object clone() {
        return new LazyLong(this);
    }
}
