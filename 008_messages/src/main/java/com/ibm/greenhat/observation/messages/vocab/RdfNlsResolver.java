/*
 * Holds one Jena model per locale, filled by reading vocabulary streams. Label, value-type and
 * aggregation lookups run against the model for whatever locale the supplier returns at call time.
 * processFile or processFiles must run before any lookup can find anything; until then every
 * lookup returns null. Reading falls back from a specific locale to less specific ones, ending at
 * the root locale.
 */
package com.ibm.greenhat.observation.messages.vocab;

import com.google.common.base.Supplier;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RdfNlsResolver implements NLSResolver {
  private static final Logger log = LoggerFactory.getLogger(RdfNlsResolver.class);

  private final Iterable<NlsVocabFile> vocabFiles;
  private final Supplier<Locale> localeSupplier;
  /**
   * Keyed by the exact locale of each file read; several files for one locale merge into a single
   * model.
   */
  private final Map<Locale, Model> models;

  public RdfNlsResolver(Supplier<Locale> localeSupplier) {
    // With no files, processFiles does nothing, so models only appear through direct processFile
    // calls.
    this(Collections.emptyList(), localeSupplier);
  }

  public RdfNlsResolver(Iterable<NlsVocabFile> vocabFiles, Supplier<Locale> localeSupplier) {
    this.vocabFiles = vocabFiles;
    this.localeSupplier = localeSupplier;

    this.models = new ConcurrentHashMap<Locale, Model>();
  }

  public void processFiles() {
    for (NlsVocabFile file : vocabFiles) {
      processFile(file);
    }
  }

  public void processFile(NlsVocabFile file) {
    final Model model = getModelForWriting(file.locale);
    // Parses the stream as RDF/XML, Jena's default for this call, with no base URI. Its statements
    // are added to anything already in that locale's model.
    model.read(file.input, null);
  }

  @Override
  public String getDisplayValue(String uri) {
    Locale currentLocale = localeSupplier.get();
    Model model = getModelForReading(currentLocale);

    if (model != null) {
      Resource resource = model.getResource(uri);
      StmtIterator statements = resource.listProperties(RDFS.label);
      // Only the first rdfs:label statement is used. A non-literal label makes getLiteral throw;
      // that is logged and becomes a null result rather than an error.
      if (statements.hasNext()) {
        Statement statement = statements.next();
        try {
          Literal literalValue = statement.getLiteral();
          return literalValue.getString();
        } catch (Exception e) {
          log.log(Level.WARNING, e, "Display name was invalid in locale {0} for: {1}",
              new Object[]{currentLocale, uri});
        }
      }
    }

    return null;
  }

  @Override
  public String getDataType(String keyUri) {
    Locale currentLocale = localeSupplier.get();
    Model model = getModelForReading(currentLocale);

    if (model != null) {
      Resource resource = model.getResource(keyUri);

      // Grab the first object
      Resource object = ModelQueryUtils.getFirstObjectResource(resource, RtcpRdfConstants.VALUE_TYPE_PROPERTY);
      if (object == null) {
        return null;
      }

      return object.getURI();
    }

    return null;
  }

  @Override
  public String getAggregation(String keyUri) {
    Locale currentLocale = localeSupplier.get();
    Model model = getModelForReading(currentLocale);

    if (model != null) {
      Resource resource = model.getResource(keyUri);

      // Get the aggregation mechanism(s)
      Set<String> objects = ModelQueryUtils.getObjectUris(resource, RtcpRdfConstants.AGGREGATION_PROPERTY);

      // The checks run in a fixed order, so a key carrying several aggregations resolves to Key
      // first, then Summation, then Union. Any other aggregation value gives null.
      if (objects.contains(RtcpRdfConstants.KEY_AGGREGATION)) {
        return RtcpRdfConstants.KEY_AGGREGATION;
      }

      if (objects.contains(RtcpRdfConstants.SUMMATION_AGGREGATION)) {
        return RtcpRdfConstants.SUMMATION_AGGREGATION;
      }

      if (objects.contains(RtcpRdfConstants.UNION_AGGREGATION)) {
        return RtcpRdfConstants.UNION_AGGREGATION;
      }
    }

    return null;
  }

    /**
     * For example, en_US_POSIX misses, is cut at its last underscore to en_US, then to en. Since
     * en has no underscore, the next step is the root locale, whose empty string ends the chain
     * with null when no model was loaded for it.
     */
    private Model getModelForReading(Locale locale) {
        // Scan through the progressively less specific locales for one that fits
        Model model = models.get(locale);
        if (model == null) {
            String localeStr = locale.toString();

            if (localeStr.length() == 0) {
                return null;
            }

            // Look for the last instance of '_'
            int lastSeparator = localeStr.lastIndexOf('_');
            if (lastSeparator == -1) {
                // Did not find one, so use the base
                return getModelForReading(new Locale(""));
            }

            // Cut it off at that spot and use it, split again into language, country and variant
            String[] parts = localeStr.substring(0 , lastSeparator).split("_", 3);

            return getModelForReading(new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""));
        }

        return model;

    }


    /**
     * Creates and stores an empty model the first time a locale is written, so later files for
     * that locale add to the same model.
     */
    private Model getModelForWriting(Locale locale) {
        Model model = models.get(locale);
        if (model == null) {
            model = ModelFactory.createDefaultModel();
            models.put(locale, model);
        }

        return model;
    }
}
