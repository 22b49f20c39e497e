/*
 * Holds ids of jobs waiting to be updated or deleted in static blocking queues shared by all
 * callers.
 */
package com.drabelia.android.sync;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * I queue the ids of jobs to update or delete.
 * 
 */
public class SyncQueue {

  private static LinkedBlockingQueue<Long> jobsToUpdate = new LinkedBlockingQueue<Long>();
  private static LinkedBlockingQueue<Long> jobsToDelete = new LinkedBlockingQueue<Long>();
			
  public static void addJobToUpdate(Long jobId) {
    jobsToUpdate.add(jobId);
  }

  public static void addJobToDelete(Long jobId) {
    jobsToDelete.add(jobId);
  }

  public static Set<Long> getJobsToUpdate() {
    // Draining moves every queued id into a set and empties the queue, so duplicates collapse: 4,
    // 4, 9 queued yields {4, 9}, and needToUpdate then reports false for them.
    Set<Long> uniqueJobsToDelete = new HashSet<>(jobsToUpdate.size());
    jobsToUpdate.drainTo(uniqueJobsToDelete);
    return uniqueJobsToDelete;
  }
  
  public static boolean needToUpdate(long jobId) {
    return jobsToUpdate.contains(jobId);
  }
  
  public static void addJobsToUpdate(Collection<Long> jobIds) {
    jobsToUpdate.addAll(jobIds);
  }
  
}
