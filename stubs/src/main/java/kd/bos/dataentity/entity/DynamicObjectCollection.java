/*
 * Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
