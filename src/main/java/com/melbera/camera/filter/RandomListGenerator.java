/*
 * Hands out the indices 0 to n-1 in random order without repeats. A shuffled list is built for n
 * and one entry is taken per call; a new shuffle starts once the list is used up or n changes.
 * nextRandom is synchronized, so threads sharing one generator draw from the same sequence.
 */
package com.melbera.camera.filter;

import java.util.ArrayList;
import java.util.Random;

import com.ox.component.log.AppLogger;

public class RandomListGenerator
{
    private ArrayList<Integer> shuffledList;
    private int position;
    
    public RandomListGenerator() {
        super();
    }
    
    public synchronized int nextRandom(final int n) {
        int next = 0;
        // For n of 1 or less the result is always 0, and the stored list and position stay as they
        // were.
        if (n > 1) {
            if (this.shuffledList == null || this.position >= shuffledList.size() || this.shuffledList.size() != n) {
                this.shuffledList = this.createShuffledList(n);
                this.position = 0;
            }
            next = this.shuffledList.get(this.position++);
            AppLogger.d("RandomListGenerater", "random next: " + next);
        }
        else {
            next = 0;
        }
        return next;
    }
    
    private static ArrayList<Integer> createShuffledList(final int n) {
        final ArrayList list = new ArrayList<Integer>(n);
        for (int i = 0; i < n; ++i) {
            list.add(i);
        }
        // Move a random element of the not yet shuffled front part to the end
        for (int remaining = n; remaining > 0; --remaining) {
            list.add(list.remove(new Random().nextInt(remaining)));
        }
        AppLogger.d("RandomListGenerater", "random list: " + list.toString());
        return list;
    }
}
