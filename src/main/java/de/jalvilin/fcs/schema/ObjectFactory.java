package de.jalvilin.fcs.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private static final QName _EndpointDescription_QNAME = new QName("http://jalvilin.eu/fcs/endpoint-description", "EndpointDescription");
    private static final QName _Resource_QNAME = new QName("http://jalvilin.eu/fcs/resource", "Resource");
    private static final QName _ResultHit_QNAME = new QName("http://jalvilin.eu/fcs/dataview/hits", "Hit");

    /**
     * Create a new ObjectFactory
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ResourceType }
     */
    public ResourceType createResourceType() {
        return new ResourceType();
    }

    /**
     * Create an instance of {@link EndpointDescriptionResource }
     */
    public EndpointDescriptionResource createEndpointDescriptionResource() {
        return new EndpointDescriptionResource();
    }

    /**
     * Create an instance of {@link EndpointDescriptionType }
     */
    public EndpointDescriptionType createEndpointDescriptionType() {
        return new EndpointDescriptionType();
    }

    /**
     * Create an instance of {@link EndpointDescriptionType.SupportedDataViews }
     */
    public EndpointDescriptionType.SupportedDataViews createEndpointDescriptionTypeSupportedDataViews() {
        return new EndpointDescriptionType.SupportedDataViews();
    }

    /**
     * Create an instance of {@link Result }
     */
    public Result createResult() {
        return new Result();
    }

    /**
     * Create an instance of {@link Resources }
     */
    public Resources createResources() {
        return new Resources();
    }

    /**
     * Create an instance of {@link I18NString }
     */
    public I18NString createI18NString() {
        return new I18NString();
    }

    /**
     * Create an instance of {@link DataViewType }
     */
    public DataViewType createDataViewType() {
        return new DataViewType();
    }
    
    /**
     * Create an instance of {@link ResourceType.ResourceFragment }
     */
    public ResourceType.ResourceFragment createResourceTypeResourceFragment() {
        return new ResourceType.ResourceFragment();
    }

    /**
     * Create an instance of {@link EndpointDescriptionResource.Languages }
     */
    public EndpointDescriptionResource.Languages createEndpointDescriptionResourceLanguages() {
        return new EndpointDescriptionResource.Languages();
    }

    /**
     * Create an instance of {@link EndpointDescriptionResource.AvailableDataViews }
     */
    public EndpointDescriptionResource.AvailableDataViews createEndpointDescriptionResourceAvailableDataViews() {
        return new EndpointDescriptionResource.AvailableDataViews();
    }

    /**
     * Create an instance of {@link EndpointDescriptionType.Capabilities }
     */
    public EndpointDescriptionType.Capabilities createEndpointDescriptionTypeCapabilities() {
        return new EndpointDescriptionType.Capabilities();
    }

    /**
     * Create an instance of {@link EndpointDescriptionType.SupportedDataViews.SupportedDataView }
     */
    public EndpointDescriptionType.SupportedDataViews.SupportedDataView createEndpointDescriptionTypeSupportedDataViewsSupportedDataView() {
        return new EndpointDescriptionType.SupportedDataViews.SupportedDataView();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointDescriptionType }{@code >}
     */
    @XmlElementDecl(namespace = "http://jalvilin.eu/fcs/endpoint-description", name = "EndpointDescription")
    public JAXBElement<EndpointDescriptionType> createEndpointDescription(EndpointDescriptionType value) {
        // EndpointDescriptionType has no @XmlRootElement, so it can be marshalled as a document
        // root only when wrapped by this method. A null scope makes it a global element.
        return new JAXBElement<EndpointDescriptionType>(_EndpointDescription_QNAME, EndpointDescriptionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ResourceType }{@code >}
     */
    @XmlElementDecl(namespace = "http://jalvilin.eu/fcs/resource", name = "Resource")
    public JAXBElement<ResourceType> createResource(ResourceType value) {
        return new JAXBElement<ResourceType>(_Resource_QNAME, ResourceType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     */
    @XmlElementDecl(namespace = "http://jalvilin.eu/fcs/dataview/hits", name = "Hit", scope = Result.class)
    public JAXBElement<String> createResultHit(String value) {
        // Scoped to Result, so a Hit element is recognised only as a child of Result. Its content
        // is plain text.
        return new JAXBElement<String>(_ResultHit_QNAME, String.class, Result.class, value);
    }

}
