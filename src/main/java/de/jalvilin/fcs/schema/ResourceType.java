package de.jalvilin.fcs.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Children are written in this order: all DataView elements, then all ResourceFragment elements,
 * then the extra elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", namespace = "http://jalvilin.eu/fcs/resource", propOrder = {
    "dataView",
    "resourceFragment",
    "any"
})
public class ResourceType {
    
    // No namespace is given, so with qualified element form the DataView element takes the
    // namespace of this type, the resource namespace.
    @XmlElement(name = "DataView")
    protected List<DataViewType> dataView;
    
    @XmlElement(name = "ResourceFragment")
    protected List<ResourceType.ResourceFragment> resourceFragment;
    
    // A mixed list: known elements are unmarshalled to bound objects and unknown ones stay DOM
    // Elements, so readers must check each entry's type.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    
    // Optional; a null value omits the attribute on output.
    @XmlAttribute(name = "pid")
    protected String pid;
    
    @XmlAttribute(name = "ref")
    protected String ref;

    /**
     * Gets the value of the dataView property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dataView property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDataView().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DataViewType }
     * 
     * 
     */
    public List<DataViewType> getDataView() {
        // Created on first access; the getter never returns null, and adding to the returned list
        // changes what is marshalled.
        if (dataView == null) {
            dataView = new ArrayList<DataViewType>();
        }
        return this.dataView;
    }
    
    /**
     * Gets the value of the resourceFragment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the resourceFragment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResourceFragment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResourceType.ResourceFragment }
     * 
     * 
     */
    public List<ResourceType.ResourceFragment> getResourceFragment() {
        if (resourceFragment == null) {
            resourceFragment = new ArrayList<ResourceType.ResourceFragment>();
        }
        return this.resourceFragment;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the pid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPid() {
        return pid;
    }

    /**
     * Sets the value of the pid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPid(String value) {
        this.pid = value;
    }

    /**
     * Gets the value of the ref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRef() {
        return ref;
    }

    /**
     * Sets the value of the ref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRef(String value) {
        this.ref = value;
    }

    // Unlike ResourceType, this type has no wildcard field, so unknown child elements inside a
    // fragment are not kept and are not written back.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "dataView"
    })
    public static class ResourceFragment {
        
        // The namespace is given explicitly because this anonymous type takes the package's
        // endpoint-description namespace, not the resource namespace used for DataView elsewhere.
        @XmlElement(name = "DataView", namespace = "http://jalvilin.eu/fcs/resource")
        protected List<DataViewType> dataView;
        
        @XmlAttribute(name = "pid")
        protected String pid;
        
        @XmlAttribute(name = "ref")
        protected String ref;

        /**
         * Gets the value of the dataView property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the dataView property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getDataView().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link DataViewType }
         * 
         * 
         */
        public List<DataViewType> getDataView() {
            if (dataView == null) {
                dataView = new ArrayList<DataViewType>();
            }
            return this.dataView;
        }

        /**
         * Gets the value of the pid property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPid() {
            return pid;
        }

        /**
         * Sets the value of the pid property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPid(String value) {
            this.pid = value;
        }

        /**
         * Gets the value of the ref property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getRef() {
            return ref;
        }

        /**
         * Sets the value of the ref property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRef(String value) {
            this.ref = value;
        }

    }

}
