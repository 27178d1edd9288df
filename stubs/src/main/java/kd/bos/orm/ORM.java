/*
 * Stand-in for the host platform's kd.bos.orm.ORM: turns a DataSet into plain DynamicObjects.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Row row : dataSet) {
            collection.add(new DynamicObject(row));
        }
        return collection;
    }
}
