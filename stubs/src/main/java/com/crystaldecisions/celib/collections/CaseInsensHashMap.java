// Stand-in for the platform's CaseInsensHashMap class, written from this program's calls.
package com.crystaldecisions.celib.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A hash map whose String keys are compared without regard to case, using the casing rules of
 * the given locale: "bindir" and "BINDIR" name the same entry. Each entry keeps the key as it was
 * first put, which is what keySet() and entrySet() show, in the order the keys were first put.
 * Null keys and values are allowed.
 */
public class CaseInsensHashMap<V> extends AbstractMap<String, V>
{
	private final Locale m_locale;

	// Folded key -> entry holding the original key and the value.
	private final Map<String, SimpleEntry<String, V>> m_map = new LinkedHashMap<String, SimpleEntry<String, V>>();

	public CaseInsensHashMap(Locale locale)
	{
		m_locale = (locale == null) ? Locale.ROOT : locale;
	}

	private Object fold(Object key)
	{
		if (key instanceof String)
			return ((String) key).toUpperCase(m_locale).toLowerCase(m_locale);
		return key;
	}

	@Override
	public int size()
	{
		return m_map.size();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return m_map.containsKey(fold(key));
	}

	@Override
	public V get(Object key)
	{
		SimpleEntry<String, V> e = m_map.get(fold(key));
		return (e == null) ? null : e.getValue();
	}

	@Override
	public V put(String key, V value)
	{
		String folded = (String) fold(key);
		SimpleEntry<String, V> e = m_map.get(folded);
		if (e == null)
		{
			m_map.put(folded, new SimpleEntry<String, V>(key, value));
			return null;
		}
		return e.setValue(value);
	}

	@Override
	public V remove(Object key)
	{
		SimpleEntry<String, V> e = m_map.remove(fold(key));
		return (e == null) ? null : e.getValue();
	}

	@Override
	public void clear()
	{
		m_map.clear();
	}

	@Override
	public Set<Map.Entry<String, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<String, V>>()
		{
			@Override
			public int size()
			{
				return m_map.size();
			}

			@Override
			@SuppressWarnings({"unchecked", "rawtypes"})
			public Iterator<Map.Entry<String, V>> iterator()
			{
				// Each value is the entry with the original key, so it is handed out as it is.
				return (Iterator) m_map.values().iterator();
			}

			@Override
			public boolean contains(Object o)
			{
				if (!(o instanceof Map.Entry))
					return false;
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				SimpleEntry<String, V> mine = m_map.get(fold(e.getKey()));
				return mine != null && Objects.equals(mine.getValue(), e.getValue());
			}

			@Override
			public boolean remove(Object o)
			{
				if (!contains(o))
					return false;
				m_map.remove(fold(((Map.Entry<?, ?>) o).getKey()));
				return true;
			}

			@Override
			public void clear()
			{
				m_map.clear();
			}
		};
	}
}
