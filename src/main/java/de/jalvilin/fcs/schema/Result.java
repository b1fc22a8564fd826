package de.jalvilin.fcs.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The hits data view: text with Hit elements mixed in. The content list holds plain Strings for
 * the text and JAXBElement&lt;String&gt; entries, made by ObjectFactory.createResultHit, for hits.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://jalvilin.eu/fcs/dataview/hits", propOrder = {
    "content"
})
@XmlRootElement(name = "Result", namespace = "http://jalvilin.eu/fcs/dataview/hits")
public class Result {

    @XmlElementRef(name = "Hit", namespace = "http://jalvilin.eu/fcs/dataview/hits", type = javax.xml.bind.JAXBElement.class, required = false)
    @XmlMixed
    protected List<Serializable> content;

    public List<Serializable> getContent() {
        if (content == null) {
            content = new ArrayList<Serializable>();
        }
        return this.content;
    }

}
