/*
 * Wraps an EntityResolver and caches what it resolves, so each entity is read from the delegate
 * once and later requests are served from memory. Lookups are keyed by public id when one is
 * given, otherwise by system id, in two separate maps. A null result from the delegate is cached
 * too, through a shared marker entry. Each cache hit builds a fresh InputSource over the cached
 * text or bytes, carrying the caller's ids.
 */
package com.zalrizo.util.xml;

import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EntityResolverCachingProxy implements EntityResolver {
  public EntityResolverCachingProxy(EntityResolver delegate) {
	super();
	this.delegate = delegate;
  }

  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
	final Map<String, CacheEntry> cache;
	final String id;
	if (null != publicId) {
	  cache = publicIdCache;
	  id = publicId;
	} else if (null != systemId) {
	  cache = systemIdCache;
	  id = systemId;
	} else {
	  // With neither id there is no key, so the call goes straight to the delegate and nothing is
	  // cached.
	  return delegate.resolveEntity(publicId, systemId);
	}

	CacheEntry entry = cache.get(id);
	if (null == entry) {
	  InputSource res = delegate.resolveEntity(publicId, systemId);

	  if (null == res) {
		entry = NULL_ENTRY;
	  } else {
		final Reader sr = res.getCharacterStream();
		if (null != sr) {
		  entry = new CacheEntry(null, UtilityFunctions.stringFromReader(sr));
		} else {
		  final InputStream bs = res.getByteStream();
		  if (null != bs) {
			entry = new CacheEntry(UtilityFunctions.bytesFromStream(bs), null);
			entry.encoding = res.getEncoding();
		  } else {
			// A source with neither a character stream nor a byte stream is passed back as is and
			// left out of the cache, so the delegate is asked again next time.
			return res;
		  }
		}
	  }
	  cache.put(id, entry);
	}

	if (NULL_ENTRY == entry) {
	  return null;
	}

	final InputSource res;
	if (null != entry.str) {
	  res = new InputSource(new StringReader(entry.str));
	} else {
	  res = new InputSource(new ByteArrayInputStream(entry.bytes));
	  res.setEncoding(entry.encoding);
	}

	res.setPublicId(publicId);
	res.setSystemId(systemId);

	return res;
  }

  private static class CacheEntry {
	CacheEntry(byte[] attrBytes, String attrStr) {
	  bytes = attrBytes;
	  str = attrStr;
	}

	final byte[] bytes;
	final String str;
	String encoding;
  }

  private final Map<String, CacheEntry> publicIdCache = new HashMap<String, CacheEntry>();
  private final Map<String, CacheEntry> systemIdCache = new HashMap<String, CacheEntry>();

  private final EntityResolver delegate;

  private static final CacheEntry NULL_ENTRY = new CacheEntry(null, null);
}
