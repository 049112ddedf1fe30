/*
 * Holds one int column value in a reusable IntWritable. init and compare decode the int straight
 * from a record buffer, at the record's start plus this column's fixed offset. setObject,
 * parseValue and the copy constructor fill the same writable from a boxed Integer, a decimal
 * string or another instance.
 */
package cn.ac.brasavio.mastiff.hive.serde.lazy;

import cn.ac.brasavio.mastiff.ValPair;
import cn.ac.brasavio.mastiff.utils.Bytes;

import org.apache.hadoop.io.IntWritable;

public class LazyInteger extends LazyPrimitive<IntWritable> {
    public LazyInteger() {
        super();
        data = new IntWritable();
    }

    public LazyInteger(LazyInteger copy) {
        super(copy);
        // Copies the value into a new writable, so the copy does not share mutable state with the
        // original.
        data = new IntWritable(copy.data.get());
    }

    @Override
    public LazyObject duplicate() {
        return new LazyInteger(this);
    }

    @Override
    public void init(ValPair pair) {
        data.set(Bytes.toInt(pair.data, pair.offset + offset));
    }

    @Override
    protected int compare(ValPair vp1, ValPair vp2) {
        int i1 = Bytes.toInt(vp1.data, vp1.offset + offset);
        int i2 = Bytes.toInt(vp2.data, vp2.offset + offset);

        return Integer.compare(i1, i2);
    }

    @Override
    public void setObject(Object obj) {
        data.set((Integer) obj);
    }

    @Override
    public void parseValue(String value) {
        this.data.set(Integer.valueOf(value));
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
        return new LazyInteger(this);
    }
}
