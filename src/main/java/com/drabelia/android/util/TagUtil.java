package com.drabelia.android.util;

import com.drabelia.android.model.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Matching of workers against the tags (skills and qualifications) a job requires. A worker has a
 * tag at a given time when one of the worker's taggings holds the tag and has not expired by then.
 */
public class TagUtil {

    /**
     * The workers, in their given order, who hold every tag in tagIds at the given time (now when
     * no time is given). With no required tags the list is returned as it is; a null list gives
     * null. The "no worker" placeholder (id -1) is kept, since choosing nobody needs no tags.
     */
    public static List<Worker> findMatchingWorkers(List<Worker> workers, Collection<Long> tagIds, Date time) {
        if (workers == null || tagIds == null || tagIds.isEmpty()) {
            return workers;
        }

        List<Worker> matching = new ArrayList<>(workers.size());
        for (Worker worker : workers) {
            if ((worker.id != null && worker.id == -1L) || workerHasTagsAtTime(worker, tagIds, time)) {
                matching.add(worker);
            }
        }
        return matching;
    }

    /**
     * True when the worker holds every tag in tagIds at the given time (now when no time is
     * given). A tagging without an expiry never expires; one that expires exactly at the time no
     * longer counts. No required tags is always true.
     */
    public static boolean workerHasTagsAtTime(Worker worker, Collection<Long> tagIds, Date time) {
        if (tagIds == null || tagIds.isEmpty()) {
            return true;
        }

        Date at = time == null ? new Date() : time;
        Map<Long, Date> expiries = worker.getTagExpiryMap();
        for (Long tagId : tagIds) {
            if (!expiries.containsKey(tagId)) {
                return false;
            }
            Date expiresAt = expiries.get(tagId);
            if (expiresAt != null && !expiresAt.after(at)) {
                return false;
            }
        }
        return true;
    }
}
