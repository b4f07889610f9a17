/*
 * Records one change to a persisted object as an operation, the object's Java class and its
 * integer id, for transfer as XML. The class itself is not written; getSyncObjType and
 * setSyncObjType translate it to and from a SyncObjType, so only classes with a SyncObjType
 * mapping survive a round trip.
 */
package z9.db;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.meta.ClassMeta;
import z9.meta.ObjectModel;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.IntUnique;
import z9.om.sync.SyncObjType;

/**
 * POJO declaring that an object has changed.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
@XmlType(name="DbChange", propOrder = {"op", "syncObjType", "unid"})
public class DbChange {
    private static final Logger logger = LogManager.getLogger(DbChange.class);

    @XmlAttribute
    public DbChangeOp op;

    // Kept out of the XML and carried instead as the syncObjType attribute.
    @XmlTransient
    public Class clazz;

    @XmlAttribute
    public Integer unid;

    public DbChange() {
    }

    public DbChange(DbChangeOp op, Class clazz, Integer unid) {
        this.op = op;
        this.clazz = clazz;
        this.unid = unid;
    }

    public DbChange(DbChangeOp op, @NonNull IntUnique obj, @NonNull ObjectModel om) {
        this.op = op;
        // Resolves the class through the object model's metadata, so clazz is whatever
        // getPojoClass reports rather than obj.getClass().
        ClassMeta cm = om.getForObj(obj);
        this.clazz = cm.getPojoClass();
        this.unid = obj.getUnid();
    }

    @XmlAttribute
    public SyncObjType getSyncObjType() {
        if (this.clazz == null) {
            return null;
        }
        try {
            // An unmapped class is logged and yields null, so marshalling leaves out syncObjType
            // instead of failing.
            return SyncObjType.forDomainClass(this.clazz);
        } catch (IllegalArgumentException e) {
            logger.warn("No SyncObjType for: " + clazz.getName());
            return null;
        }
    }

    // Called when reading XML back: null clears clazz, otherwise clazz becomes the type's
    // domainClass.
    public void setSyncObjType(SyncObjType type) {
        if (type == null) {
            this.clazz = null;
        } else {
            this.clazz = type.domainClass;
        }
    }


    @Override
    public String toString() {
        // Shows the simple class name to keep output short, and prints "null" when clazz is unset.
        return String.format("DbChange: op=%s clazz=%s unid=%s",
                op, clazz==null ? "null" : clazz.getSimpleName(), unid);

    }
}
