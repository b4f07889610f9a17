/*
 * Carries a DbChange as plain fields for XML and JPA, replacing its Class with the class name. The
 * constructor flattens a DbChange, and toDbChange rebuilds one by loading the class from that
 * name.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;

import z9.db.DbChange;
import z9.db.DbChangeOp;

@XmlRootElement(name = "DbChangeMqElement", namespace = "z9security.com")
@XmlType(name = "DbChangeMqElement", namespace = "z9security.com", propOrder = {"op", "className", "unid"})
@Embeddable
public class DbChangeMqElement {
    private DbChangeOp op;
    private String className;
    private Integer unid;

    public DbChangeMqElement() {
    }

    // src must be non-null; a null clazz becomes a null className, and toDbChange turns that back
    // into null.
    public DbChangeMqElement(DbChange src) {
        this.op = src.op;
        this.className = src.clazz == null ? null : src.clazz.getName();
        this.unid = src.unid;
    }

    public DbChange toDbChange() {
        try {
            // A name from Class.getName resolves back through Class.forName using this class's
            // loader; a null name skips loading and passes null through.
            return new DbChange(op, className == null ? null : Class.forName(className), unid);
        } catch (ClassNotFoundException e) {
            // An unknown class name is rethrown unchecked, so callers do not declare
            // ClassNotFoundException but still fail on it.
            throw new RuntimeException(e);
        }
    }

    @XmlElement
    public DbChangeOp getOp() {
        return op;
    }

    public void setOp(DbChangeOp op) {
        this.op = op;
    }

    @XmlElement
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlElement
    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }
}
