/*
 * Shared URIs, properties and prefixes for the rtcp, LDP and rtcp schema vocabularies used when
 * querying vocabulary models.
 */
package com.ibm.greenhat.observation.messages.vocab;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;

public class RtcpRdfConstants {
  public static final String RTCP_NAMESPACE = "http://jazz.net/ns/qm/rtcp#";
  public static final String VOCAB_SERVICE_TYPE = RTCP_NAMESPACE + "VocabService";
  public static final String VOCAB_FILE_TYPE = RTCP_NAMESPACE + "VocabFile";

  public static final String LDP_NAMESPACE = "http://www.w3.org/ns/ldp#";
  public static final String LDP_BASIC_CONTAINER = LDP_NAMESPACE + "BasicContainer";
  /**
   * Each property is made from its own throwaway model. Jena compares properties by URI, so they
   * still match statements in any other model.
   */
  public static final Property LDP_CONTAINS_PROPERTY = ModelFactory.createDefaultModel()
      .createProperty(LDP_NAMESPACE + "contains");

  public static final Property VALUE_TYPE_PROPERTY = ModelFactory.createDefaultModel()
      .createProperty("http://open-service.net/ns/core#valueType");

  public static final String INTEGER_DATA_TYPE = "http://www.w3.org/2001/XMLSchema#integer";

  public static final String RTCP_SCHEMA_NAMESPACE = "http://jazz.net/ns/qm/rtcp/schema#";

  public static final Property AGGREGATION_PROPERTY =
      ModelFactory.createDefaultModel().createProperty(RTCP_SCHEMA_NAMESPACE + "aggregation");

  /**
   * These are the three aggregation values RdfNlsResolver checks, with precedence Key, then
   * Summation, then Union.
   */
  public static final String KEY_AGGREGATION = RTCP_SCHEMA_NAMESPACE + "Key";

  public static final String SUMMATION_AGGREGATION = RTCP_SCHEMA_NAMESPACE + "Summation";

  public static final String UNION_AGGREGATION = RTCP_SCHEMA_NAMESPACE + "Union";

  /**
   * Jena's standard prefix set extended with ldp and dcterms.
   */
  public static final PrefixMapping PREFIXES = PrefixMapping.Factory.create().setNsPrefixes(PrefixMapping.Standard)
      .setNsPrefix("ldp", LDP_NAMESPACE).setNsPrefix("dcterms", DCTerms.getURI());

  public static final String RDF_XML_MEDIA_TYPE = "application/rdf+xml";
}
