/*
 * Describes a device discovery request as XML: requestId and originAppId are written as
 * attributes, and the parent device and discovery parameters as child elements. DiscoveryRespMqMsg
 * carries the same two identifiers, which lets a response be matched to its request and sent back
 * to its origin.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import z9.om.api.DevDiscoveryParams;
import z9.om.evt.EvtDevRef;

/**
 * A request to discover the devices below a parent device; the response goes back to the origin task.
 */
@XmlRootElement(name = "DiscoveryReqMqMsg", namespace = "z9security.com")
@XmlType(name = "DiscoveryReqMqMsg", namespace = "z9security.com")
public class DiscoveryReqMqMsg {
	/**
	 * Written as an attribute; it appears again as DiscoveryRespMqMsg.requestId so the two can be
	 * paired.
	 */
	private String requestId;
	private String originAppId;
	private EvtDevRef parentDev;
	private DevDiscoveryParams params;

	public DiscoveryReqMqMsg() {
	}

	/**
	 * Stores all four values as given, with no null checks.
	 */
	public DiscoveryReqMqMsg(String requestId, String originAppId, EvtDevRef parentDev, DevDiscoveryParams params) {
		this.requestId = requestId;
		this.originAppId = originAppId;
		this.parentDev = parentDev;
		this.params = params;
	}

	@XmlAttribute
	public String getRequestId() { return requestId; }
	public void setRequestId(String requestId) { this.requestId = requestId; }

	@XmlAttribute
	public String getOriginAppId() { return originAppId; }
	public void setOriginAppId(String originAppId) { this.originAppId = originAppId; }

	@XmlElement
	public EvtDevRef getParentDev() { return parentDev; }
	public void setParentDev(EvtDevRef parentDev) { this.parentDev = parentDev; }

	@XmlElement
	public DevDiscoveryParams getParams() { return params; }
	public void setParams(DevDiscoveryParams params) { this.params = params; }
}
