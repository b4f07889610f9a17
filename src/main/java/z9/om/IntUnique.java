/*
 * Contract for objects with a readable and writable Integer unid.
 */
package z9.om;

/**
 * An object with an integer unique id, its unid. Not Serializable, so ObjRef(IntUnique) takes the object, not its id.
 */
public interface IntUnique {
	Integer getUnid();

	void setUnid(Integer unid);
}
