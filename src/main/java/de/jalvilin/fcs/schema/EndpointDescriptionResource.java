/*
 * JAXB binds this class to the Resource element by direct field access. The pid becomes an
 * attribute, and Title, Languages and AvailableDataViews become child elements, written in the
 * order propOrder fixes. The list-valued parts have no setters: their getters create the list on
 * first call and return the live list, so callers fill the object by adding to it.
 * AvailableDataViews holds object references, which JAXB writes as ids and resolves back to
 * objects when reading.
 */
package de.jalvilin.fcs.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * One resource of an endpoint description, held in the Resources list as a Resource element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "title",
    "languages",
    "availableDataViews"
})
public class EndpointDescriptionResource {

    // One Title element per language.
    @XmlElement(name = "Title", required = true)
    protected List<I18NString> title;

    // Marked required in the schema binding, but nothing here fills it, so callers set it with
    // setLanguages before marshalling.
    @XmlElement(name = "Languages", required = true)
    protected EndpointDescriptionResource.Languages languages;

    @XmlElement(name = "AvailableDataViews", required = true)
    protected EndpointDescriptionResource.AvailableDataViews availableDataViews;

    @XmlAttribute(name = "pid", required = true)
    protected String pid;

    // Never returns null: a missing list is created here and kept, so items added to the returned
    // list become part of the element.
    public List<I18NString> getTitle() {
        if (title == null) {
            title = new ArrayList<I18NString>();
        }
        return this.title;
    }

    public EndpointDescriptionResource.Languages getLanguages() {
        return languages;
    }

    public void setLanguages(EndpointDescriptionResource.Languages value) {
        this.languages = value;
    }

    public EndpointDescriptionResource.AvailableDataViews getAvailableDataViews() {
        return availableDataViews;
    }

    public void setAvailableDataViews(EndpointDescriptionResource.AvailableDataViews value) {
        this.availableDataViews = value;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String value) {
        this.pid = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "language"
    })
    public static class Languages {

        // Each string becomes one Language element, in list order.
        @XmlElement(name = "Language", required = true)
        protected List<String> language;

        public List<String> getLanguage() {
            if (language == null) {
                language = new ArrayList<String>();
            }
            return this.language;
        }

    }

    // The ref attribute lists the ids of supported data views of the same document; on unmarshal
    // each id is resolved to its SupportedDataView object.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class AvailableDataViews {

        @XmlAttribute(name = "ref", required = true)
        @XmlIDREF
        @XmlList
        protected List<Object> ref;

        public List<Object> getRef() {
            if (ref == null) {
                ref = new ArrayList<Object>();
            }
            return this.ref;
        }

    }

}
