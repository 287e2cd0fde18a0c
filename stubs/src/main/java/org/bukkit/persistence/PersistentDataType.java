// Stand-in for Paper 1.21.1's org.bukkit.persistence.PersistentDataType (stubs/): only STRING.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override public Class<String> getComplexType() { return String.class; }
    };

    Class<C> getComplexType();
}
