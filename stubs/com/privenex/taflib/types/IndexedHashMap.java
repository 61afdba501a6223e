package com.privenex.taflib.types;

import java.util.LinkedHashMap;

/**
 * Stand-in for the maker's taflib library, which is not served: a map that keeps its entries in
 * insertion order.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {
}
