/**
 * Sets the default XML namespace for this package's JAXB classes, qualifying their elements unless
 * they name another namespace, and fixes the three prefixes used when marshalling.
 */
@XmlSchema(namespace = "http://jalvilin.eu/fcs/endpoint-description", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {@XmlNs(namespaceURI = "http://jalvilin.eu/fcs/dataview/hits", prefix = "hits"),
        @XmlNs(namespaceURI = "http://jalvilin.eu/fcs/endpoint-description", prefix = "ed"),
        @XmlNs(namespaceURI = "http://jalvilin.eu/fcs/resource", prefix = "fcs")})
package de.jalvilin.fcs.schema;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
