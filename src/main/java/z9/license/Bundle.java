package z9.license;

import jakarta.xml.bind.annotation.XmlType;

/**
 * A named group of licence grants. No licence here names one.
 */
@XmlType(name = "Bundle", namespace = "z9security.com")
public enum Bundle {
}
