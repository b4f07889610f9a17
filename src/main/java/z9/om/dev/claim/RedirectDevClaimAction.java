/*
 * Describes a device claim action of type REDIRECT that carries the target server's address, an
 * optional port and a reference to its encryption key. It is persisted as a JPA entity under the
 * REDIRECT discriminator and bound to XML with address and port as attributes. The constructor
 * sets the inherited type, so a new instance already agrees with validateDiscriminator, which
 * accepts only REDIRECT.
 */
package z9.om.dev.claim;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.ExplicitDiscriminatorValue;
import z9.meta.annotations.SerializationConditional;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.xml.EncryptionKeyRefRefAdapter;

@ApiDocumentation("DevClaimAction to (permanently) redirect the device to another Z9/Flex (or other Z9/Open compliant) server.")
@SerializationConditional(exclude = "NO_DATA_UNUSED")
@Entity
@ExplicitDiscriminatorValue("REDIRECT")
@XmlType(namespace="z9security.com", name="RedirectDevClaimAction", propOrder = {
    "address", "port", "cert"
})
public class RedirectDevClaimAction extends DevClaimAction {
    
    private String address;
    // Integer rather than int so that null can be stored and marshalled.
    private Integer port;
    // Loaded lazily through a many-to-one link and written to XML via EncryptionKeyRefRefAdapter.
    private EncryptionKeyRef cert;

    public RedirectDevClaimAction() {
        setType(DevClaimActionType.REDIRECT);
    }
    
    @ApiDocumentation("Address of the new Z9/Flex (or other Z9/Open compliant) server.")
    @XmlAttribute
    public String getAddress() {
        return address;
    }
    
    public void setAddress(final String v) {
        address=v;
    }
    
    @ApiDocumentation("port of the new Z9/Flex (or other Z9/Open compliant) server, null for the default port.")
    @XmlAttribute
    public Integer getPort() {
        return port;
    }
    
    public void setPort(final Integer v) {
        port=v;
    }
    
    @ApiDocumentation("(reference to) public key of the new Z9/Flex server.")
    @ManyToOne(fetch=FetchType.LAZY)
    @XmlJavaTypeAdapter(EncryptionKeyRefRefAdapter.class)
    public EncryptionKeyRef getCert() {
        return cert;
    }
    
    public void setCert(final EncryptionKeyRef v) {
        cert=v;
    }
    
    @Override
    protected boolean validateDiscriminator(final DevClaimActionType type) {
        // Any other DevClaimActionType, including null, yields false.
        return (type==DevClaimActionType.REDIRECT);
    }
    
}
