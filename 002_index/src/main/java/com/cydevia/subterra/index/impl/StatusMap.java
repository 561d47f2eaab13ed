/*
 * Tracks which command indices are running or have failed, using two concurrent queues, and saves
 * progress to two files under an optional directory. commands.unfinished holds the failed and
 * running indices, each minus one, and commands.done holds the last finished index. With a null
 * directory nothing is written, and the read methods return an empty list or -1. getStatus reads
 * the file, not the in-memory queues, so it shows only what markUnfinishedCommands last wrote.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.jobs.IJobStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusMap
{
   /**
    * A failed index leaves running through addToFailed, so it appears only in failed.
    */
   private final ConcurrentLinkedQueue<Integer> failed = new ConcurrentLinkedQueue<Integer>();
   private final ConcurrentLinkedQueue<Integer> running = new ConcurrentLinkedQueue<Integer>();
   private final File unfinishedCommands;

   private static final Logger log = Logger.getLogger(StatusMap.class);

   private final File commandsLast;

   public StatusMap(@Nullable File dir)
   {
      this.unfinishedCommands = (dir != null) ? new File(dir, "commands.unfinished") : null;
      this.commandsLast = (dir != null) ? new File(dir, "commands.done") : null;
   }

   // can be called in parallel
   public void begin(int idx)
   {
      running.add(idx);
   }

   // can be called in parallel
   public void end(int idx)
   {
      // Removes one occurrence; an index that was never begun leaves the queue unchanged.
      running.remove(Integer.valueOf(idx));
   }

   public void addToFailed(int idx)
   {
      failed.add(idx);
      end(idx);
   }

   @NotNull
   public Collection<Integer> getUnfinishedCommands()
   {
      // Failed indices first, then running ones, sorted in ascending order; an index present in
      // both queues would appear twice.
      List<Integer> result = new ArrayList<Integer>();
      result.addAll(failed);
      result.addAll(running);
      Collections.sort(result);
      return result;
   }

   // writes the unfinished (failed or still running) commands as 0-based indices
   public void markUnfinishedCommands()
   {
      if (unfinishedCommands != null)
      {
         BufferedWriter bw = null;
         try
         {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(unfinishedCommands)));
            for (Integer idx : getUnfinishedCommands())
            {
               // Each index is written one lower, space-separated on a single line: failed {3} and
               // running {1} give "0 2 ".
               bw.write("" + (idx - 1) + " ");
            }
            bw.newLine();
         }
         catch (IOException ioe)
         {
            log.error(ioe.getMessage(), ioe);
         }
         finally
         {
            StreamUtils.safeClose(bw);
         }
      }
   }

   @NotNull
   public Collection<Integer> readUnfinishedCommands()
   {
      if (unfinishedCommands != null)
      {
         BufferedReader br = null;
         try
         {
            Collection<Integer> unfinished = new ArrayList<Integer>();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(unfinishedCommands)));
            // Only the first line is read, and the empty tokens that splitting can yield are
            // skipped. Values are returned as stored, without adding the one back.
            String[] line = br.readLine().split(" ");
            for (String element : line)
            {
               if (element.length() > 0)
               {
                  unfinished.add(Integer.parseInt(element));
               }
            }
            return unfinished;
         }
         catch (FileNotFoundException e)
         {
            // ok, it just does not exist... no failure
         }
         catch (Exception e)
         {
            // Any other read or parse failure is logged and falls through to the empty list.
            log.error(e.getMessage(), e);
         }
         finally
         {
            StreamUtils.safeClose(br);
         }
      }
      return Collections.emptyList();
   }

   @NotNull
   public IJobStatus.JobStatusType getStatus()
   {
      // OK when the saved file lists no index, and also when it is missing or unreadable, since
      // those cases give an empty list too.
      return (readUnfinishedCommands().size() == 0) ? IJobStatus.JobStatusType.STATUS_TYPE_OK : IJobStatus.JobStatusType.STATUS_TYPE_FAILED;
   }

   public void markDone(int last)
   {
      if (commandsLast != null)
      {
         BufferedWriter bw = null;
         try
         {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(commandsLast)));
            // Overwrites any previous value; getFirstToProcess reads it back.
            bw.write(String.valueOf(last));
            bw.newLine();
         }
         catch (IOException ioe)
         {
            log.error(ioe.getMessage(), ioe);
         }
         finally
         {
            StreamUtils.safeClose(bw);
         }
      }
   }

   public int getFirstToProcess()
   {
      if (commandsLast != null)
      {
         BufferedReader br = null;
         try
         {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(commandsLast)));
            String line = br.readLine();
            // A missing file gives -1; other failures, such as a non-numeric line, are logged and
            // also give -1.
            return Integer.parseInt(line);
         }
         catch (FileNotFoundException e)
         {
            // ok, it just does not exist... no failure
            return -1;
         }
         catch (Exception e)
         {
            log.error(e.getMessage(), e);
         }
         finally
         {
            StreamUtils.safeClose(br);
         }
      }
      return -1;
   }
}
