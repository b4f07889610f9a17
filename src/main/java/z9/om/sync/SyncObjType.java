/*
 * Links each kind of synchronised object to its domain class; forObject classifies an instance by
 * its runtime class through forDomainClass.
 */
package z9.om.sync;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.KeyMap;
import z9.om.Node;
import z9.om.dev.Dev;
import z9.om.dev.Supervision;
import z9.om.evt.Evt;

/**
 * Kind of object tracked by synchronisation, with its domain class. The constants are stored by ordinal: add new ones at the end.
 */
@XmlType(name = "SyncObjType", namespace = "z9security.com")
public enum SyncObjType {
	NODE(Node.class),
	DEV(Dev.class),
	SUPERVISION(Supervision.class),
	KEY_MAP(KeyMap.class),
	EVT(Evt.class);

	public final Class<?> domainClass;

	SyncObjType(Class<?> domainClass) {
		this.domainClass = domainClass;
	}

	/**
	 * The type whose domain class is cls or, failing that, a superclass of cls (a subclass or a proxy).
	 * @throws IllegalArgumentException if there is none
	 */
	public static SyncObjType forDomainClass(@NonNull Class<?> cls) {
		// Exact matches are tried first. A class that only extends a domain class, such as a proxy
		// of Dev, fails this loop and is found as DEV by the assignability loop below, which takes
		// the first fitting constant in declaration order.
		for (SyncObjType t : values()) {
			if (t.domainClass == cls) {
				return t;
			}
		}
		for (SyncObjType t : values()) {
			if (t.domainClass.isAssignableFrom(cls)) {
				return t;
			}
		}
		throw new IllegalArgumentException("No SyncObjType for " + cls.getName());
	}

	/** @see #forDomainClass(Class) */
	public static SyncObjType forObject(@NonNull Object o) {
		return forDomainClass(o.getClass());
	}
}
