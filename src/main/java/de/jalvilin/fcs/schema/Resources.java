package de.jalvilin.fcs.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * As a root element it can be marshalled on its own without a JAXBElement wrapper. Its element
 * name falls into the package namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "resource"
})
@XmlRootElement(name = "Resources")
public class Resources {
    
    // Marked required for the schema only; an empty list still marshals to a Resources element
    // with no Resource children.
    @XmlElement(name = "Resource", required = true)
    protected List<EndpointDescriptionResource> resource;

    /**
     * Gets the value of the resource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the resource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointDescriptionResource }
     * 
     * 
     */
    public List<EndpointDescriptionResource> getResource() {
        // Created on first access, so callers add entries through the returned live list.
        if (resource == null) {
            resource = new ArrayList<EndpointDescriptionResource>();
        }
        return this.resource;
    }

}
