/*
 * A mutable record of one synced object with its nested children, filled in by hand or by
 * buildUpdate.
 */
package z9.drivers.sync;

import java.util.ArrayList;
import java.util.List;

import z9.om.sync.SyncObjType;

/**
 * What was sent to a destination for one object, to be recorded by SyncStateTracker.execute: an
 * UPDATE records the object (and the linked objects sent with it, as children), a DELETE forgets
 * it.
 */
public class SyncUpdateSpec {

    public enum SyncType {
        UPDATE,
        DELETE
    }

    public SyncType syncType;
    public SyncObjType objType;
    public Integer objUnid;
    public String objTag;
    public Integer objVersion;
    public String remoteTag;
    public String remoteExtra;
    /**
     * Final and starts empty; linked objects are added to it, never swapped in as a new list.
     */
    public final List<SyncUpdateSpec> children = new ArrayList<>();

    /**
     * Builds an UPDATE with no children. There is no builder for DELETE here, so a DELETE spec is
     * filled in through the public fields.
     */
    public static SyncUpdateSpec buildUpdate(SyncObjType objType, Integer objUnid, String objTag, Integer objVersion, String remoteTag, String remoteExtra) {
        final SyncUpdateSpec result = new SyncUpdateSpec();
        result.syncType = SyncType.UPDATE;
        result.objType = objType;
        result.objUnid = objUnid;
        result.objTag = objTag;
        result.objVersion = objVersion;
        result.remoteTag = remoteTag;
        result.remoteExtra = remoteExtra;
        return result;
    }
}
