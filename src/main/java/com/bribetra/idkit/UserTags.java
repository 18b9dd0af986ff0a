/*
 * Presents an object's string tags as a java.util.Map by turning each Map operation into calls on
 * six abstract primitives that a subclass implements: tag count, existence check, read, write,
 * name by index, and clear. The Map methods cannot declare the checked IDKitException those
 * primitives throw, so they rethrow it wrapped in a RuntimeException. Null keys and null values
 * are rejected with NullPointerException. Iteration walks tag indexes from 0 up to the count and
 * reads each value by name. Its remove step, like the entry set's clear, expects that clearing a
 * tag moves every later tag down one index.
 */
package com.bribetra.idkit;

/**
 * Map that allows read/write access to property tags of an object such as Card,
 * Document, or TemplateField.
 * 
 * <p>
 * The Map view allows the standard Map access, modification, iteration, etc.
 * </p>
 * Writing a {@code String} value to the map can be done using {@link #put},
 * while {@link #containsKey} or {@link #get} can be used to query existence or
 * value. <br/> A tag can be removed using {@link #remove}, or while iterating
 * by using {@code Iterator.remove}.
 * <p>
 * Tags can be enumerated using {@link #keySet}, {@link #values} or
 * {@link #entrySet}.
 *
 * @see UserTags#entrySet
 */
public abstract class UserTags
        extends java.util.AbstractMap<String, String> {

    @Override
    public boolean containsKey(
            final Object key
    ) {
        // A null key throws instead of answering false, so a null lookup fails loudly rather than
        // looking like a missing tag.
        if (key == null) {
            throw new NullPointerException();
        }
        // Only Strings can name tags, so other key types answer false without calling the
        // subclass.
        if (!(key instanceof String)) {
            return false;
        }
        try {
            return hasTag((String) key);
        } catch (IDKitException ex) {
            // Map.containsKey cannot declare IDKitException, so the checked failure is rethrown
            // unchecked; the other methods wrap it the same way.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String get(
            final Object key
    ) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (!(key instanceof String)) {
            return null;
        }
        try {
            return getStringValue((String) key);
        } catch (IDKitException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets property value for given tag name.
     */
    @Override
    public String put(
            final String key,
            final String value
    ) {
        // Rejecting null values means a stored tag never reads back as null through put, so remove
        // can treat a null from get as absence.
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        // The current value is read before the write so the method can return the previous value,
        // as Map.put requires.
        final String oldValue = get(key);
        try {
            setStringValue(key, value);
        } catch (IDKitException ex) {
            throw new RuntimeException(ex);
        }
        return oldValue;
    }

    @Override
    public String remove(
            final Object key
    ) {
        // get rejects a null key and returns null for a non-String key, so the String cast below
        // is reached only for a String key with a value. For example, remove(42) returns null
        // without touching any tag.
        final String value = get(key);
        if (value != null) {
            try {
                clearTag((String) key);
            } catch (IDKitException ex) {
                throw new RuntimeException(ex);
            }
        }
        return value;
    }

    @Override
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        return new java.util.AbstractSet<Entry<String, String>>() {
            @Override
            public java.util.Iterator<java.util.Map.Entry<String, String>> iterator() {
                return new java.util.Iterator<Entry<String, String>>() {
                    // Index of the tag the next call to next() will read, counted from 0.
                    private int next = 0;
                    // size of the enclosing entry set when iteration starts, reduced by each remove
                    private int count = size();
                    // Whether the tag most recently returned by next() may still be removed.
                    private boolean removable = false;

                    @Override
                    public boolean hasNext() {
                        // The count is taken once when the iterator is created, so iteration stops
                        // at that many tags even if tags are added meanwhile.
                        return this.next < this.count;
                    }

                    @Override
                    public Entry<String, String> next() {
                        if (this.next >= this.count) {
                            throw new java.util.NoSuchElementException();
                        }
                        final String name, value;
                        try {
                            // The name is looked up by position, then the value by that name, so
                            // each step makes two subclass calls.
                            name = UserTags.this.getTagName(this.next);
                        } catch (IDKitException ex) {
                            throw new RuntimeException(ex);
                        }
                        try {
                            value = UserTags.this.getStringValue(name);
                        } catch (IDKitException ex) {
                            throw new RuntimeException(ex);
                        }
                        ++this.next;
                        this.removable = true;
                        // The entry keeps the name and value read here, so getValue shows the
                        // value as of this step, not later writes.
                        return new Entry<String, String>() {
                            @Override
                            public String getKey() {
                                return name;
                            }

                            @Override
                            public String getValue() {
                                return value;
                            }

                            @Override
                            public String setValue(
                                    final String value
                            ) {
                                // Writes through to the underlying tag and returns its stored
                                // value. This entry's getValue still reports the value captured at
                                // creation.
                                final String oldValue = UserTags.this.get(name);
                                try {
                                    UserTags.this.setStringValue(name, value);
                                } catch (IDKitException ex) {
                                    throw new RuntimeException(ex);
                                }
                                return oldValue;
                            }

                            @Override
                            public boolean equals(
                                    final Object o
                            ) {
                                if (!(o instanceof java.util.Map.Entry)) {
                                    return false;
                                }
                                final java.util.Map.Entry<?, ?> e = (java.util.Map.Entry<?, ?>) o;
                                // Equality and hash follow the Map.Entry contract, so these
                                // entries compare equal to entries from other Map implementations
                                // with the same key and value.
                                return (name == null ? e.getKey() == null : name.equals(e.getKey()))
                                        && (value == null ? e.getValue() == null : value.equals(e.getValue()));
                            }

                            @Override
                            public int hashCode() {
                                return (name == null ? 0 : name.hashCode())
                                        ^ (value == null ? 0 : value.hashCode());
                            }

                            @Override
                            public String toString() {
                                return name + "=" + value;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        if (!this.removable) {
                            throw new IllegalStateException("next() was not yet called");
                        }
                        try {
                            // The tag just returned sits at index next - 1. After it is cleared,
                            // next and count both drop by one, so the tag that moved into that
                            // slot is read next. For tags a, b, c: next() returns a (next becomes
                            // 1), remove clears index 0 (next becomes 0, count 2), and the
                            // following next() reads b at index 0.
                            UserTags.this.clearTag(UserTags.this.getTagName(this.next - 1));
                        } catch (IDKitException ex) {
                            throw new RuntimeException(ex);
                        }
                        --this.next;
                        --this.count;
                        // Resetting the flag makes a second remove without an intervening next()
                        // throw IllegalStateException instead of clearing another tag.
                        this.removable = false;
                    }
                };
            }

            @Override
            public int size() {
                try {
                    // The count is read live on every call, so it reflects tags set or cleared
                    // since the last call.
                    return UserTags.this.getTagCount();
                } catch (IDKitException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public boolean contains(
                    final Object o
            ) {
                if (o == null) {
                    throw new NullPointerException();
                }
                // Membership means the tag named by the entry's key has a value equal to the
                // entry's value, compared with the null-tolerant helper below.
                @SuppressWarnings("unchecked")
                final Entry<String, String> entry = (Entry<String, String>) o;
                final String key = entry.getKey();
                final String value = entry.getValue();
                final String existing;
                try {
                    existing = UserTags.this.getStringValue(key);
                } catch (IDKitException ex) {
                    throw new RuntimeException(ex);
                }
                return this.equals(value, existing);
            }

            @Override
            public void clear() {
                // Always clears whatever tag is at index 0 and re-reads the count. This finishes
                // only because each clear lowers the count by one.
                while (this.size() > 0) {
                    try {
                        UserTags.this.clearTag(UserTags.this.getTagName(0));
                    } catch (IDKitException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean remove(
                    final Object o
            ) {
                if (o == null) {
                    throw new NullPointerException();
                }
                final Entry<String, String> entry = (Entry<String, String>) o;
                final String key = entry.getKey();
                final String value = entry.getValue();
                final String existing;
                try {
                    existing = UserTags.this.getStringValue(key);
                } catch (IDKitException ex) {
                    throw new RuntimeException(ex);
                }
                // The tag is cleared only when its current value still matches the entry's value,
                // so an entry whose tag has since changed removes nothing and returns false.
                if (this.equals(value, existing)) {
                    try {
                        UserTags.this.clearTag(key);
                        return true;
                    } catch (IDKitException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                return false;
            }

            // Null-tolerant equality: two nulls are equal, and otherwise the first argument's
            // equals decides.
            private boolean equals(
                    final Object obj1,
                    final Object obj2
            ) {
                if (obj1 == null) {
                    return obj2 == null;
                } else {
                    return obj1.equals(obj2);
                }
            }
        };
    }

    /**
     * Number of tags. getTagName accepts indexes from 0 up to one less than this count.
     */
    protected abstract int getTagCount() throws IDKitException;

    protected abstract boolean hasTag(
            String key
    ) throws IDKitException;

    protected abstract void setStringValue(
            String key,
            String value
    ) throws IDKitException;

    /**
     * Returns property value for tag of the given name as {@code String}.
     */
    public abstract String getStringValue(
            String key
    ) throws IDKitException;

    /**
     * Name of the tag at the given position; the iterator and clear both depend on positions
     * closing up after a tag is cleared.
     */
    protected abstract String getTagName(
            int index
    ) throws IDKitException;

    /**
     * Removes the named tag. The map methods call this only with a String key, and only after a
     * value has been found for it or its name has been read by index.
     */
    protected abstract void clearTag(
            String key
    ) throws IDKitException;
}
