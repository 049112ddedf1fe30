/*
 * Holds one short column in a reusable ShortWritable, filled by init from a record buffer at the
 * record's start plus this column's offset, or from a boxed Short, a decimal string or another
 * instance.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.io.ShortWritable;
import cn.ac.brasavio.mastiff.utils.Bytes;

public class LazyShort extends LazyPrimitive<ShortWritable> {
    public LazyShort() {
        super();
        data = new ShortWritable();
    }

    public LazyShort(LazyShort copy) {
        super(copy);
        data = new ShortWritable(copy.data.get());
    }

    @Override
    public LazyObject duplicate() {
        return new LazyShort(this);
    }

    @Override
    public void init(ValPair pair) {
        data.set(Bytes.toShort(pair.data, pair.offset + offset));
    }

    @Override
    protected int compare(ValPair vp1, ValPair vp2) {
        short s1 = Bytes.toShort(vp1.data, vp1.offset + offset);
        short s2 = Bytes.toShort(vp2.data, vp2.offset + offset);

        // Both shorts widen to int before subtracting, so the difference stays in int range; e.g.
        // -32768 minus 32767 gives -65535, still negative.
        return s1 - s2;
    }

    @Override
    public void setObject(Object obj) {
        data.set((Short) obj);
    }

    @Override
    public void parseValue(String value) {
        this.data.set(Short.valueOf(value));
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
        return new LazyShort(this);
    }
}
