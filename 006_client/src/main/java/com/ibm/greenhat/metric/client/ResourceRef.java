package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.metric.client.util.Check;

/**
 * A resource a tracker works for, such as a stub. A tracker's references form a chain, each one the
 * parent of the next.
 */
public class ResourceRef {

    /** The kind of a resource, sent by its id. */
    public static class Type {
        private final String id;

        public Type(String id) throws IllegalArgumentException {
            Check.notBlank(id, "type id is required");
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final Type type;
    private final String name;
    private final String id;

    public ResourceRef(Type type, String name, String id) throws IllegalArgumentException {
        Check.notNull(type, "type is required");
        this.type = type;
        this.name = name;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /** Refuses a missing array or a missing reference in it. */
    public static void check(ResourceRef... refs) throws IllegalArgumentException {
        Check.notNull(refs, "resource references are required");
        for (ResourceRef ref : refs) {
            Check.notNull(ref, "resource reference is required");
        }
    }
}
