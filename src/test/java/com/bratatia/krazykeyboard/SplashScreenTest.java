/*
 * Checks the launch screen, which shows the version and a ranking table built from the Best score
 * list of deviceIDs/initial; a touch on it starts MainActivity and finishes the splash. A
 * leaderboard document without that list instead toasts the rankings error and leaves the table
 * empty. The document is written before each activity is built so the list is in place when it
 * loads, and tearDown leaves it holding an empty list.
 */
package com.bratatia.krazykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/* The start: SplashScreen launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
  /**
   * The same leaderboard document that MainActivityTest rewrites.
   */
  private final DocumentReference initial =
      FirebaseFirestore.getInstance().collection("deviceIDs").document("initial");
  private ActivityController<SplashScreen> controller;

  /**
   * Null leaves the Best score field out entirely, giving a document with no list rather than an
   * empty one.
   */
  private static Map<String, Object> leaderboard(Object scores) {
    Map<String, Object> data = new HashMap<>();
    if (scores != null) {
      data.put("Best score", scores);
    }
    return data;
  }

  @After
  public void tearDown() {
    controller.destroy();
    // Puts back an empty list so later tests start without this test's rankings.
    initial.set(leaderboard(new ArrayList<>()));
  }

  @Test
  public void showsVersionAndRankingsAndATouchStartsTheGame() {
    initial.set(leaderboard(Arrays.asList(7, 12, 30)));
    controller = Robolectric.buildActivity(SplashScreen.class).setup();
    SplashScreen splash = controller.get();

    assertEquals("Version 1.40", ((TextView) splash.findViewById(R.id.version)).getText().toString());
    TableLayout ranking = splash.findViewById(R.id.ranking_layout);
    assertEquals(3, ranking.getChildCount());
    // Each row holds a rank cell "#n" and the score with sec. appended, in stored order.
    String[][] expected = {{"#1", "7 sec."}, {"#2", "12 sec."}, {"#3", "30 sec."}};
    for (int i = 0; i < 3; i++) {
      TableRow row = (TableRow) ranking.getChildAt(i);
      assertEquals(expected[i][0], ((TextView) row.getChildAt(0)).getText().toString());
      assertEquals(expected[i][1], ((TextView) row.getChildAt(1)).getText().toString());
    }

    long now = SystemClock.uptimeMillis();
    // One down event on the fragment container is enough to leave the splash.
    splash.findViewById(R.id.fragment_container).dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    Intent started = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void aLeaderboardWithoutItsListShowsTheError() {
    initial.set(leaderboard(null));
    controller = Robolectric.buildActivity(SplashScreen.class).setup();

    assertEquals(controller.get().getString(R.string.rankings_list_error), ShadowToast.getTextOfLatestToast());
    assertEquals(0, ((TableLayout) controller.get().findViewById(R.id.ranking_layout)).getChildCount());
  }
}
