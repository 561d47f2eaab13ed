/*
 * Keeps one SimpleCache per index name, all created in the constructor, holding ISparseList
 * results under a key built from the query and sort strings. get, put and clean each find their
 * cache through getCache, which rejects any index name not given to the constructor. get also
 * updates the request, hit and miss counters that toString reports next to each cache's
 * description and a total entry count.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.subterra.index.ISparseList;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Very simple query cache
 * 
 * TODO: make it better, proper sparse list implementation, distributed (JGroups?)
 */
public class QueryCache
{
   private static final int MAX_CACHE_SIZE = 20;  /* TODO: make a property, consider #objects */

   /**
    * Index name to SimpleCache; it is filled only in the constructor, so the set of indices never
    * changes afterwards.
    */
   private final Map caches = new HashMap();

   /**
    * Each get raises requests and exactly one of hits or misses, so hits plus misses always equals
    * requests.
    */
   private int requests;
   private int hits;
   private int misses;
   private int errors;

   /**
    * If a name appears twice in indices, the cache created second replaces the first one in the
    * map.
    */
   public QueryCache(String[] indices)
   {
      for (String indexName : indices)
      {
         SimpleCache cache = new SimpleCache("Index-" + indexName, MAX_CACHE_SIZE);
         caches.put(indexName, cache);
      }
   }

   /**
    * A null return means a miss; keys compare by value, so equal query and sort strings from
    * separate calls find the same entry.
    */
   public ISparseList get(String index, String query, String sort)
   {
      SimpleCache cache = getCache(index);
      ++requests;
      ISparseList element = (ISparseList)cache.get(new CacheKey(query, sort));
      if (null != element)
      {
         ++hits;
         return element; // TODO: proper copy of sparse list via protobuf? MAY be large!!!
      }
      else
      {
         ++misses;
         return null;
      }
   }

   public void put(String index, String query, String sort, ISparseList result)
   {
      SimpleCache cache = getCache(index);
      cache.put(new CacheKey(query, sort), result);
   }

   public void clean(String index)
   {
      SimpleCache cache = getCache(index);
      cache.purge();
   }

   /**
    * Throws a RuntimeException for any index that was not among the constructor's names.
    */
   private SimpleCache getCache(String index)
   {
      SimpleCache cache = (SimpleCache)caches.get(index);
      if (null == cache)
      {
         throw new RuntimeException("[BUG IN CODE] Missing query cache for index " + index);
      }
      return cache;
   }

   private class CacheKey implements Serializable
   {
      private final String query;
      private final String sort;

      CacheKey(String query, String sort)
      {
         this.query = query;
         this.sort = sort;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (!(obj instanceof CacheKey))
         {
            return false;
         }
         CacheKey other = (CacheKey)obj;
         if (equals(query, other.query) && equals(sort, other.sort))
         {
            return true;
         }
         return false;
      }

      /**
       * True when both values are null, or when o1 is non-null and equals o2; a null o1 with a
       * non-null o2 gives false.
       */
      private boolean equals(Object o1, Object o2)
      {
         if ((o1 == null && o2 == null) || (o1 != null && o1.equals(o2)))
         {
            return true;
         }
         return false;
      }

      @Override
      public int hashCode()
      {
         // Null fields count as 0 and sort is weighted by 11, so swapped values usually hash
         // differently: query "a" with sort null gives 97, while query null with sort "a" gives
         // 1067.
         return (((null != query) ? query.hashCode() : 0) + 11 * (null != sort ? sort.hashCode() : 0));
      }
   }

   @Override
   public String toString()
   {
      // Times the building of this report; its text ends the output.
      MeasureTime mt = new MeasureTime();
      // Fractions of all requests, which the percent formatter renders: 3 hits out of 4 requests
      // gives 0.75, shown as 75%.
      double hitRatio = hits / ((double)requests);
      double missRatio = misses / ((double)requests);
      double errRatio = errors / ((double)requests);

      NumberFormat f = NumberFormat.getPercentInstance();

      StringBuffer sb = new StringBuffer();
      sb.append("QueryCache[\n");
      sb.append("requests: " + requests + ",hits: " + hits + " (" + f.format(hitRatio) + "), " + "misses: " + misses + " (" + f.format(missRatio) + "), " + "errors: " + errors + " (" + f.format(errRatio) + ")\n");

      int totalSize = 0;

      for (Iterator iter = caches.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry entry = (Map.Entry)iter.next();
         String index = (String)entry.getKey();
         SimpleCache cache = (SimpleCache)entry.getValue();
         totalSize += cache.size();
         sb.append("  ");
         sb.append(index);
         sb.append(": ");
         sb.append(cache.toString());
         sb.append("\n");
      }

      sb.append("TOTAL: ");
      sb.append(totalSize);
      sb.append("] toString took");
      sb.append(mt.toString());
      sb.append("\n");
      return sb.toString();
   }

}
