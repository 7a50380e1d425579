/*
 * Moves a ViewPager forward one page on a fixed schedule, wrapping from the last page to the
 * first. A java.util.Timer thread fires the returned task, which posts each page change through a
 * Handler to the thread that set the schedule up. Any tasks passed in are cancelled first, so a
 * caller can pass back the previous task to replace it.
 */
package com.branetra.news.modules.article.media.gallery;

import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

import com.branetra.news.utils.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeTimer {

  private static final String      TAG               = "SwipeTimer";

  public static TimerTask initAutoSwipeTimer(final ViewPager pager, final Timer timer, TimerTask... tasks)
  {
    // The first step comes after 9000 ms, then one every 8000 ms.
    return initScheduler(pager, 9000, timer, tasks);
  }

  private static TimerTask initScheduler(final ViewPager pager, int delay, Timer timer, TimerTask... tasks) {
    // The page count is read once. With 3 pages, max is 2, so the order is 0, 1, 2, 0. The pager
    // must already have an adapter.
    final int max = pager.getAdapter().getCount() - 1;
    final Runnable update = new Runnable() {
      @Override
      public void run() {
        try {
          int cur = pager.getCurrentItem();
          pager.setCurrentItem(cur == max ? 0 : cur + 1);
        } catch (IllegalStateException e){
          Log.e(TAG, "pager content changed!");
        }
      }
    };

    TimerTask scrollScheduledTask = null;
    // The Handler is created on the calling thread, so that thread needs a Looper and runs every
    // page change.
    final Handler handler = new Handler();
    try {
      timer.purge();
      for (TimerTask task : tasks){
        task.cancel();
      }
      timer.purge();

      scrollScheduledTask = new TimerTask() {
        @Override
        public void run() {
          handler.post(update);
        }
      };
      timer.schedule(scrollScheduledTask, delay, 8000);
    } catch (Exception ex) {
      Log.d(TAG, "Scheduling failed: ", ex);
    }

    return scrollScheduledTask;
  }
}
