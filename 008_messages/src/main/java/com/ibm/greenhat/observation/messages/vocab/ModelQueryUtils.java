/*
 * Static helpers that read the statements hanging off one Jena resource. They can filter a
 * predicate's resource objects by rdf:type, take one literal or resource value, or collect object
 * URIs. None of them change the model. Each returns null or an empty set, rather than throwing,
 * when nothing matches.
 */
package com.ibm.greenhat.observation.messages.vocab;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.HashSet;
import java.util.Set;

public class ModelQueryUtils {

    /**
     * Keeps an object only when one of its own rdf:type statements names exactly objectTypeUri.
     * Literal objects are skipped, and the set drops repeats when the same resource is reached
     * twice.
     */
    public static Set<Resource> findObjectsOfType(Resource subject, Property predicate , String objectTypeUri) {
        Resource typeFilter = ResourceFactory.createResource(objectTypeUri);

        Set<Resource> objects = new HashSet<Resource>();

        StmtIterator statements = subject.listProperties(predicate);
        while (statements.hasNext()) {
            Statement statement = statements.next();

            RDFNode object = statement.getObject();
            if (object.isResource()) {
                Resource objectResource = object.asResource();

                // Scan through the types
                StmtIterator typeStatements = objectResource.listProperties(RDF.type);
                while (typeStatements.hasNext()) {
                    Statement typeStatement = typeStatements.next();
                    Resource type = typeStatement.getResource();
                    // Jena compares resources by URI, so a filter built outside any model still
                    // matches types read from the subject's model. The break stops scanning after
                    // the first hit.
                    if (type.equals(typeFilter)) {
                        objects.add(objectResource);
                        break;
                    }
                }
            }
        }

        return objects;
    }

    /**
     * Returns null both when the predicate is absent and when its value is a resource rather than
     * a literal. When there are several values, the model decides which statement comes back.
     */
    public static String getFirstLiteralValue(Resource subject, Property predicate ) {
        // Grab the first value
        Statement statement = subject.getProperty(predicate);
        if (statement == null) {
            return null;
        }

        // Pull out the literal
        RDFNode object = statement.getObject();
        if (object.isLiteral()) {
            return object.asLiteral().getString();
        }

        return null;
    }

    public static Resource getFirstObjectResource(Resource subject, Property predicate ) {
        // Grab the first value
        Statement statement = subject.getProperty(predicate);
        if (statement == null) {
            return null;
        }

        // Pull out the resource
        RDFNode object = statement.getObject();
        if (object.isResource()) {
            return object.asResource();
        }

        return null;
    }

    /**
     * Literal values are ignored, so a predicate that holds only literals yields an empty set.
     */
    public static Set<String> getObjectUris(Resource subject, Property predicate ) {
        Set<String> uris = new HashSet<String>();

        StmtIterator statements = subject.listProperties(predicate);
        while (statements.hasNext()) {
            Statement statement = statements.next();

            RDFNode object = statement.getObject();
            if (object.isResource()) {
                Resource objectResource = object.asResource();
                uris.add(objectResource.getURI());
            }
        }

        return uris;
    }
}
