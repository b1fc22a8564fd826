package de.jalvilin.fcs.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the fields directly, so logic added to these getters or
 * setters never runs during marshalling or unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataViewType", namespace = "http://jalvilin.eu/fcs/resource", propOrder = {
    "any"
})
public class DataViewType {
    
    // With lax, a child element whose name the JAXBContext knows becomes its bound class; any
    // other element stays a DOM Element.
    @XmlAnyElement(lax = true)
    protected Object any;
    
    // Here required affects only schema generation; unmarshalling does not reject a missing type,
    // so it can be null.
    @XmlAttribute(name = "type", required = true)
    protected String type;
    
    @XmlAttribute(name = "pid")
    protected String pid;
    
    @XmlAttribute(name = "ref")
    protected String ref;
    
    /**
     * Gets the value of the any property.
     */
    public Object getAny() {
        return any;
    }

    /**
     * Sets the value of the any property.
     */
    public void setAny(Object value) {
        this.any = value;
    }

    /**
     * Gets the value of the type property.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the pid property.
     */
    public String getPid() {
        return pid;
    }

    /**
     * Sets the value of the pid property.
     */
    public void setPid(String value) {
        this.pid = value;
    }

    /**
     * Gets the value of the ref property.
     */
    public String getRef() {
        return ref;
    }

    /**
     * Sets the value of the ref property.
     */
    public void setRef(String value) {
        this.ref = value;
    }
    
}
