/*
 * Wraps a map from device unid to state-record tag so it can be sent as XML.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

/**
 * The devices whose state records changed, with the new tags.
 */
@XmlRootElement(name = "DevStateRecordsMqMsg", namespace = "z9security.com")
@XmlType(name = "DevStateRecordsMqMsg", namespace = "z9security.com")
public class DevStateRecordsMqMsg {
	/**
	 * Keyed by device unid, so each device has one tag, and a second put for the same unid
	 * replaces the first.
	 */
	private Map<Integer, String> devStateRecordDevUnidsToTags;

	public DevStateRecordsMqMsg() {
	}

	/**
	 * Keeps the caller's map itself, not a copy, so changes the caller makes before sending also
	 * change the message.
	 */
	public DevStateRecordsMqMsg(Map<Integer, String> devStateRecordDevUnidsToTags) {
		this.devStateRecordDevUnidsToTags = devStateRecordDevUnidsToTags;
	}

	@XmlElement
	public Map<Integer, String> getDevStateRecordDevUnidsToTags() { return devStateRecordDevUnidsToTags; }
	public void setDevStateRecordDevUnidsToTags(Map<Integer, String> devStateRecordDevUnidsToTags) { this.devStateRecordDevUnidsToTags = devStateRecordDevUnidsToTags; }
}
