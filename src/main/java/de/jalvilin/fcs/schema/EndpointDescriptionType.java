package de.jalvilin.fcs.schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.w3c.dom.Element;

/**
 * The propOrder entries are field names and fix the order of child elements on output, so renaming
 * a field means renaming its entry too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndpointDescriptionType", propOrder = {
    "capabilities",
    "supportedDataViews",
    "resources",
    "any"
})
public class EndpointDescriptionType {
    
    @XmlElement(name = "Capabilities", required = true)
    protected EndpointDescriptionType.Capabilities capabilities;
    
    @XmlElement(name = "SupportedDataViews", required = true)
    protected EndpointDescriptionType.SupportedDataViews supportedDataViews;
    
    @XmlElement(name = "Resources", required = true)
    protected Resources resources;
    
    // Without lax, every unmatched child is kept as a DOM Element, never converted to a bound
    // class, and is written back after Resources.
    @XmlAnyElement
    protected List<Element> any;
    
    // BigInteger matches the unbounded nonNegativeInteger schema type; nothing here rejects a
    // negative value.
    @XmlAttribute(name = "version", required = true)
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger version;

    /**
     * Gets the value of the capabilities property.
     * 
     * @return
     *     possible object is
     *     {@link EndpointDescriptionType.Capabilities }
     *     
     */
    public EndpointDescriptionType.Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Sets the value of the capabilities property.
     * 
     * @param value
     *     allowed object is
     *     {@link EndpointDescriptionType.Capabilities }
     *     
     */
    public void setCapabilities(EndpointDescriptionType.Capabilities value) {
        this.capabilities = value;
    }

    /**
     * Gets the value of the supportedDataViews property.
     * 
     * @return
     *     possible object is
     *     {@link EndpointDescriptionType.SupportedDataViews }
     *     
     */
    public EndpointDescriptionType.SupportedDataViews getSupportedDataViews() {
        return supportedDataViews;
    }

    /**
     * Sets the value of the supportedDataViews property.
     * 
     * @param value
     *     allowed object is
     *     {@link EndpointDescriptionType.SupportedDataViews }
     *     
     */
    public void setSupportedDataViews(EndpointDescriptionType.SupportedDataViews value) {
        this.supportedDataViews = value;
    }

    /**
     * Gets the value of the resources property.
     * 
     * @return
     *     possible object is
     *     {@link Resources }
     *     
     */
    public Resources getResources() {
        return resources;
    }

    /**
     * Sets the value of the resources property.
     * 
     * @param value
     *     allowed object is
     *     {@link Resources }
     *     
     */
    public void setResources(Resources value) {
        this.resources = value;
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
     * {@link Element }
     * 
     * 
     */
    public List<Element> getAny() {
        // The list is created on first access, so this getter never returns null, though the field
        // itself may still be null. A null list and an empty list both write no elements.
        if (any == null) {
            any = new ArrayList<Element>();
        }
        return this.any;
    }

    /**
     * Protocol version
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setVersion(BigInteger value) {
        this.version = value;
    }

    // An anonymous type (empty name) with no schema type of its own; it exists only as the content
    // of the Capabilities element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "capability"
    })
    public static class Capabilities {
        
        // Each string becomes one Capability element, in list order.
        @XmlElement(name = "Capability", required = true)
        protected List<String> capability;

        /**
         * Gets the value of the capability property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the capability property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getCapability().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getCapability() {
            if (capability == null) {
                capability = new ArrayList<String>();
            }
            return this.capability;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "supportedDataView"
    })
    public static class SupportedDataViews {
        
        @XmlElement(name = "SupportedDataView", required = true)
        protected List<EndpointDescriptionType.SupportedDataViews.SupportedDataView> supportedDataView;
        
        /**
         * Gets the value of the supportedDataView property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the supportedDataView property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getSupportedDataView().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link EndpointDescriptionType.SupportedDataViews.SupportedDataView }
         * 
         * 
         */
        public List<EndpointDescriptionType.SupportedDataViews.SupportedDataView> getSupportedDataView() {
            if (supportedDataView == null) {
                supportedDataView = new ArrayList<EndpointDescriptionType.SupportedDataViews.SupportedDataView>();
            }
            return this.supportedDataView;
        }

        // Holds only text content plus attributes, because @XmlValue excludes child elements.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class SupportedDataView {
            
            @XmlValue
            protected String value;
            
            // The adapter trims on unmarshal and collapses inner whitespace runs, so "  a   b " is
            // read as "a b". As an @XmlID, the value should be unique within the document.
            @XmlAttribute(name = "id", required = true)
            @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
            @XmlID
            @XmlSchemaType(name = "ID")
            protected String id;
            
            // A plain string, not an enum, so any delivery-policy value is accepted and kept as
            // given.
            @XmlAttribute(name = "delivery-policy", required = true)
            protected String deliveryPolicy;

            /**
             * Gets the value of the value property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setValue(String value) {
                this.value = value;
            }

            /**
             * Gets the value of the id property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getId() {
                return id;
            }

            /**
             * Sets the value of the id property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setId(String value) {
                this.id = value;
            }

            /**
             * Gets the value of the deliveryPolicy property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getDeliveryPolicy() {
                return deliveryPolicy;
            }

            /**
             * Sets the value of the deliveryPolicy property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setDeliveryPolicy(String value) {
                this.deliveryPolicy = value;
            }

        }

    }

}
