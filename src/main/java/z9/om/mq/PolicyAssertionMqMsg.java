/*
 * Holds a policy reference, a boolean state, a PolicyAssertion and a log prefix, so they can
 * travel together as XML or be stored as a JPA embeddable. state and logPrefix are written as XML
 * attributes; policy and assertion are embedded for JPA and become child elements in the propOrder
 * sequence. The class only stores and returns these values.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import z9.om.evt.EvtPolicyRef;
import z9.om.policy.PolicyAssertion;

@XmlRootElement(name = "PolicyAssertionMqMsg", namespace = "z9security.com")
@XmlType(name = "PolicyAssertionMqMsg", namespace = "z9security.com", propOrder = {"policy", "state", "assertion", "logPrefix"})
@Embeddable
public class PolicyAssertionMqMsg {

    private EvtPolicyRef policy;
    // Primitive, so an instance made with the no-arg constructor starts with state false.
    private boolean state;
    private PolicyAssertion assertion;
    // Stored and returned as given; nothing checks or fills it, so it may be null.
    private String logPrefix;

    public PolicyAssertionMqMsg() {
    }

    // Stores all four arguments by reference without checks, so null policy, assertion or
    // logPrefix are accepted as they are.
    public PolicyAssertionMqMsg(EvtPolicyRef policy, boolean state, PolicyAssertion assertion, String logPrefix) {
        this.policy = policy;
        this.state = state;
        this.assertion = assertion;
        this.logPrefix = logPrefix;
    }

    @Embedded
    public EvtPolicyRef getPolicy() {
        return policy;
    }

    public void setPolicy(EvtPolicyRef policy) {
        this.policy = policy;
    }

    @XmlAttribute
    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Embedded
    public PolicyAssertion getAssertion() {
        return assertion;
    }

    public void setAssertion(PolicyAssertion assertion) {
        this.assertion = assertion;
    }

    @XmlAttribute
    public String getLogPrefix() {
        return logPrefix;
    }

    public void setLogPrefix(String logPrefix) {
        this.logPrefix = logPrefix;
    }
}
