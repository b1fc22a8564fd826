/*
 * Checks that the schema classes survive a marshal and unmarshal cycle through one JAXBContext
 * built from the ObjectFactory package. The first test builds an endpoint description in which two
 * resources share one data view, writes it, reads it back and compares the values. It then does
 * the same for a Result that mixes text with a hit. The second test shows how unmarshalling treats
 * a Result in a foreign namespace.
 */
package de.jalvilin.fcs.schema;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.UnmarshalException;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class SchemaRoundTripTest {

    private final ObjectFactory f = new ObjectFactory();

    private static String marshal(JAXBContext ctx, Object o) throws Exception {
        StringWriter w = new StringWriter();
        ctx.createMarshaller().marshal(o, w);
        return w.toString();
    }

    /**
     * Builds a resource with two titles in the fixed order en, nl, one language, and a reference
     * to view.
     */
    private EndpointDescriptionResource resource(String pid, String lang,
            EndpointDescriptionType.SupportedDataViews.SupportedDataView view) {
        EndpointDescriptionResource r = f.createEndpointDescriptionResource();
        r.setPid(pid);
        for (String l : new String[] { "en", "nl" }) {
            I18NString t = f.createI18NString();
            t.setLang(l);
            t.setValue(pid + " title " + l);
            r.getTitle().add(t);
        }
        r.setLanguages(f.createEndpointDescriptionResourceLanguages());
        r.getLanguages().getLanguage().add(lang);
        r.setAvailableDataViews(f.createEndpointDescriptionResourceAvailableDataViews());
        // Adds the view object itself, not its id; marshalling writes the id into the ref
        // attribute.
        r.getAvailableDataViews().getRef().add(view);
        return r;
    }

    @Test
    public void endpointDescriptionAndHitsRoundTrip() throws Exception {
        EndpointDescriptionType ed = f.createEndpointDescriptionType();
        ed.setVersion(BigInteger.ONE);
        ed.setCapabilities(f.createEndpointDescriptionTypeCapabilities());
        ed.getCapabilities().getCapability().add("http://jalvilin.eu/fcs/capability/basic-search");
        ed.setSupportedDataViews(f.createEndpointDescriptionTypeSupportedDataViews());
        EndpointDescriptionType.SupportedDataViews.SupportedDataView hits =
                f.createEndpointDescriptionTypeSupportedDataViewsSupportedDataView();
        hits.setId("hits");
        hits.setDeliveryPolicy("send-by-default");
        hits.setValue("application/x-jalvilin-fcs-hits+xml");
        ed.getSupportedDataViews().getSupportedDataView().add(hits);
        ed.setResources(f.createResources());
        ed.getResources().getResource().add(resource("hdl:1/a", "nld", hits));
        ed.getResources().getResource().add(resource("hdl:1/b", "deu", hits));

        JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        // createEndpointDescription wraps the type in a JAXBElement for the root element, so
        // reading it back also gives a JAXBElement whose value is cast below.
        String xml = marshal(ctx, f.createEndpointDescription(ed));
        // The lang attribute must come out with the xml prefix, which the XML namespace on
        // I18NString's lang field produces.
        assertTrue(xml, xml.contains("xml:lang=\"nl\""));
        @SuppressWarnings("unchecked")
        EndpointDescriptionType back = ((JAXBElement<EndpointDescriptionType>) ctx.createUnmarshaller()
                .unmarshal(new StringReader(xml))).getValue();
        assertEquals(BigInteger.ONE, back.getVersion());
        assertEquals(ed.getCapabilities().getCapability(), back.getCapabilities().getCapability());
        assertEquals("send-by-default", back.getSupportedDataViews().getSupportedDataView().get(0).getDeliveryPolicy());
        assertEquals(2, back.getResources().getResource().size());
        // Index 1 checks that resource order is kept: the second resource added has pid hdl:1/b.
        EndpointDescriptionResource b = back.getResources().getResource().get(1);
        assertEquals("hdl:1/b", b.getPid());
        assertEquals("deu", b.getLanguages().getLanguage().get(0));
        // Index 1 is nl because the resource helper adds titles in the order en, nl.
        assertEquals("nl", b.getTitle().get(1).getLang());
        assertEquals("hdl:1/b title nl", b.getTitle().get(1).getValue());
        // assertSame shows that the IDREF is resolved to the very SupportedDataView object read
        // from the same document, not to a copy.
        assertSame(back.getSupportedDataViews().getSupportedDataView().get(0),
                b.getAvailableDataViews().getRef().get(0));

        Result result = f.createResult();
        result.getContent().add("The ");
        result.getContent().add(f.createResultHit("cat"));
        result.getContent().add(" sat");
        xml = marshal(ctx, result);
        Result read = (Result) ctx.createUnmarshaller().unmarshal(new StringReader(xml));
        // Three entries come back (text, the Hit element, text), so the text around the hit is
        // neither merged nor dropped.
        assertEquals(3, read.getContent().size());
        assertEquals("The ", read.getContent().get(0));
        JAXBElement<?> hit = (JAXBElement<?>) read.getContent().get(1);
        assertEquals("Hit", hit.getName().getLocalPart());
        assertEquals("cat", hit.getValue());
    }

    @Test
    public void wrongNamespaceIsRejectedOrReadAsMissing() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        try {
            // With no declared type, the root element must match a known name and namespace; this
            // namespace is unknown, so an UnmarshalException is expected.
            ctx.createUnmarshaller().unmarshal(new StringReader(
                    "<Result xmlns=\"http://example.org/other\"><Hit>x</Hit></Result>"));
            fail("unknown root element accepted");
        } catch (UnmarshalException expected) {
        }
        // With Result.class given, the root name is not checked. Hit in the foreign namespace
        // matches no mapping, so content holds no JAXBElement, whether it ends up empty or holds
        // only text.
        Result r = ctx.createUnmarshaller().unmarshal(new StreamSource(new StringReader(
                "<Result xmlns=\"http://example.org/other\"><Hit>x</Hit></Result>")), Result.class).getValue();
        assertTrue(r.getContent().stream().noneMatch(c -> c instanceof JAXBElement));
    }
}
