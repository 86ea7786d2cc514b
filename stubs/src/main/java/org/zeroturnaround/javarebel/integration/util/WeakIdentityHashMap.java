/* Stand-in for the host agent's SDK: a map with weak keys compared by identity. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private static final class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object referent, ReferenceQueue<Object> queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      Object referent = get();
      return referent != null && o instanceof Key && ((Key) o).get() == referent;
    }
  }

  /** Drops the entries whose keys were collected. */
  private void expunge() {
    Reference<?> ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public int size() {
    expunge();
    return map.size();
  }

  /** A view whose iterator walks a snapshot of the live entries and cannot remove. */
  @Override
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<Entry<K, V>>() {
      @Override
      public Iterator<Entry<K, V>> iterator() {
        expunge();
        List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>(map.size());
        for (Entry<Key, V> e : map.entrySet()) {
          @SuppressWarnings("unchecked")
          K key = (K) e.getKey().get();
          if (key != null) {
            entries.add(new SimpleEntry<K, V>(key, e.getValue()));
          }
        }
        return Collections.unmodifiableList(entries).iterator();
      }

      @Override
      public int size() {
        return WeakIdentityHashMap.this.size();
      }
    };
  }
}
