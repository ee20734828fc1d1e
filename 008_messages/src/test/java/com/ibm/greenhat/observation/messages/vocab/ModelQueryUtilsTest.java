/*
 * Checks ModelQueryUtils.findObjectsOfType on an in-memory Jena model: of the three ldp:contains
 * values on one container, only the resource carrying the vocabulary-file type is expected back.
 */
package com.ibm.greenhat.observation.messages.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ModelQueryUtilsTest {

    @Test
    void findObjectsOfTypeKeepsResourceObjectsOfThatTypeOnly() {
        Model model = ModelFactory.createDefaultModel();
        Property contains = RtcpRdfConstants.LDP_CONTAINS_PROPERTY;
        // urn:file has two rdf:type values with the wanted one second, so the match must consider
        // every type, not only the first.
        Resource vocabFile = model.createResource("urn:file").addProperty(RDF.type, model.createResource("urn:other"))
                .addProperty(RDF.type, model.createResource(RtcpRdfConstants.VOCAB_FILE_TYPE));
        // The third value is the plain literal "urn:file", the same text as the file's URI, and is
        // expected to be left out; the service resource is left out for its other type.
        Resource container = model.createResource("urn:container")
                .addProperty(contains, vocabFile)
                .addProperty(contains, model.createResource("urn:service").addProperty(RDF.type, model.createResource(RtcpRdfConstants.VOCAB_SERVICE_TYPE)))
                .addProperty(contains, "urn:file");
        assertEquals(Set.of(vocabFile), ModelQueryUtils.findObjectsOfType(container, contains, RtcpRdfConstants.VOCAB_FILE_TYPE));
    }
}
