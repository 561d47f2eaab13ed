/*
 * A list view of one query result that reports the full result size but holds only a window of
 * elements starting at offset. get returns null for any position outside that window.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.ISparseList;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * extremely simple
 */
public class SparseList<E> extends AbstractList<E> implements ISparseList<E>
{
   private final int size; // the size of the _total_ list for a certain query
   private final int offset; // offset of data
   private final E[] data; // the data, that can be obtained from offset to offset+data.length

   /**
    * With size 10 and offset 8, a 3-element array is rejected because 8 + 3 exceeds 10. Null data
    * is accepted only when offset >= size, and it then becomes an empty array.
    */
   public SparseList(int size, int offset, E[] data)
   {
      if (data != null && data.length > 0 && size < offset)
      {
         throw new IllegalArgumentException("Offset must be <= size!");
      }
      this.size = size;
      this.offset = offset;
      if (data == null)
      {
         if (offset < size)
         {
            throw new IllegalArgumentException("null data not allowed.");
         }
         else
         {
            data = (E[])new Object[0];
         }
      }
      if (offset < size && offset + data.length > size)
      {
         throw new IllegalArgumentException("data exceed list size.");
      }
      this.data = data;
   }

   @Override
   public int getOffset()
   {
      return offset;
   }

   @Override
   public int getDataLength()
   {
      return data.length;
   }

   @Override
   @NotNull
   public List getDataList()
   {
      return Arrays.asList(data);
   }

   @Override
   public E get(int index)
   {
      // Shifts the position into the window: with offset 20 and 10 elements, get(25) returns
      // data[5], while get(5) and get(30) return null.
      index -= offset;
      if (index < 0 || index >= data.length)
      {
         return null;
      }
      return data[index];
   }

   @Override
   public int size()
   {
      return size;
   }

}
