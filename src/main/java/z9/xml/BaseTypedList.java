/*
 * Maps each element class to its list class. Map.of gives an immutable map that matches classes
 * exactly, so a subclass of Evt finds no entry.
 */
package z9.xml;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.Map;

import z9.om.cred.Cred;
import z9.om.cred.state.CredHolderStateRecord;
import z9.om.cred.state.CredStateRecord;
import z9.om.dev.state.DevStateRecord;
import z9.om.evt.Evt;

/**
 * A list of one object-model class, as one XML root element. TYPED_LISTS gives the list class of each element class.
 */
@XmlTransient
public abstract class BaseTypedList {
	public static final Map<Class<?>, Class<? extends BaseTypedList>> TYPED_LISTS = Map.of(
			Evt.class, EvtList.class,
			Cred.class, CredList.class,
			CredHolderStateRecord.class, CredHolderStateRecordList.class,
			CredStateRecord.class, CredStateRecordList.class,
			DevStateRecord.class, DevStateRecordList.class);

	/**
	 * The return type is raw so that each subclass can narrow it to its own element type.
	 */
	@SuppressWarnings("rawtypes")
	public abstract List getList();
}
