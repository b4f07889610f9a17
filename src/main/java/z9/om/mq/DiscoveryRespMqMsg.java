/*
 * Carries the outcome of a discovery request back as XML, under the same requestId and originAppId
 * attributes as the request. A failure travels as text in the exception attribute, and found
 * devices travel as repeated results elements.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import z9.om.api.DevDiscoveryResult;

/**
 * The response to a DiscoveryReqMqMsg: the results, or the error the responding task met.
 */
@XmlRootElement(name = "DiscoveryRespMqMsg", namespace = "z9security.com")
@XmlType(name = "DiscoveryRespMqMsg", namespace = "z9security.com")
public class DiscoveryRespMqMsg {
	private String requestId;
	private String originAppId;
	/**
	 * Only the error's text is kept, as an XML attribute, so no exception type or stack trace
	 * travels with the message.
	 */
	private String exception;
	private List<DevDiscoveryResult> results;

	public DiscoveryRespMqMsg() {
	}

	public DiscoveryRespMqMsg(String requestId, String originAppId, String exception, List<DevDiscoveryResult> results) {
		this.requestId = requestId;
		this.originAppId = originAppId;
		this.exception = exception;
		this.results = results;
	}

	@XmlAttribute
	public String getRequestId() { return requestId; }
	public void setRequestId(String requestId) { this.requestId = requestId; }

	@XmlAttribute
	public String getOriginAppId() { return originAppId; }
	public void setOriginAppId(String originAppId) { this.originAppId = originAppId; }

	@XmlAttribute
	public String getException() { return exception; }
	public void setException(String exception) { this.exception = exception; }

	/**
	 * Each list item becomes its own results element, and a null list writes no element at all.
	 */
	@XmlElement
	public List<DevDiscoveryResult> getResults() { return results; }
	public void setResults(List<DevDiscoveryResult> results) { this.results = results; }
}
