/*
 * Drives MainActivity under Robolectric through whole games. Each test seeds the shared
 * preferences, the in-memory Firestore documents under deviceIDs, or the billing and Firebase
 * stubs, and starts the activity with a chosen ANDROID_ID. It then clicks keys, menus and dialogs
 * and checks the screen, the preferences and the stored documents. Work posted to the main looper
 * by the activity or the stubs runs only when a helper idles it, so the helpers that wait for a
 * result idle after acting. The document deviceIDs/initial holds the leaderboard list under "Best
 * score", while each other document there holds one device's settings and best score.
 */
package com.bratatia.krazykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/* The game screen's jobs, through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Firestore instance the helpers read and write through; device(id) names documents in its
   * deviceIDs collection.
   */
  private final FirebaseFirestore db = FirebaseFirestore.getInstance();
  /**
   * Every activity started by start or launch, kept so tearDown can destroy it after each test.
   */
  private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

  /**
   * Undoes the shared state tests change: offline mode, owned purchases, and the leaderboard,
   * which leaderboard() with no scores leaves as an empty list.
   */
  @After
  public void tearDown() {
    for (ActivityController<? extends Activity> controller : controllers) {
      controller.destroy();
    }
    FirebaseInstallations.setOffline(false);
    BillingClient.setOwnedPurchases();
    leaderboard();
  }

  /**
   * Replaces the whole initial document with a Best score list of the given seconds, in the given
   * order, and no arguments gives an empty list. Scores passed as ints are expected back as Long,
   * the type Firestore gives whole numbers.
   */
  private void leaderboard(Object... scores) {
    Map<String, Object> data = new HashMap<>();
    data.put("Best score", Arrays.asList(scores));
    device("initial").set(data);
  }

  /**
   * Writes a full device document as if an earlier session had saved it; Order important is always
   * true here, and no DeviceID field is written.
   */
  private void knownDevice(String id, String bestScore, int level, int numWords, int wordLength) {
    Map<String, Object> doc = new HashMap<>();
    doc.put("Best score", bestScore);
    doc.put("Level", level);
    doc.put("Number of words", numWords);
    doc.put("Word length", wordLength);
    doc.put("Order important", true);
    device(id).set(doc);
  }

  /**
   * The activity's settings file; tests fill it before start and read it afterwards to see what
   * was stored.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("KrazyKeyboard settings", Context.MODE_PRIVATE);
  }

  /**
   * Moves the main looper's clock forward, running the timer ticks and any other posted work that
   * falls due within those seconds.
   */
  private static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private DocumentReference device(String id) {
    return db.collection("deviceIDs").document(id);
  }

  /**
   * Reads a document synchronously: the one-slot array lets the lambda hand out the snapshot, and
   * idling runs the success listener. Gives null for a document never written, as getData does
   * when it doesn't exist.
   */
  private Map<String, Object> read(DocumentReference doc) {
    DocumentSnapshot[] snapshot = new DocumentSnapshot[1];
    doc.get().addOnSuccessListener(s -> snapshot[0] = s);
    shadowOf(Looper.getMainLooper()).idle();
    return snapshot[0].getData();
  }

  /**
   * Runs the whole lifecycle from create to visible; used for SettingsActivity, whose Intent
   * Robolectric only records when the menu asks for it and never starts itself.
   */
  private <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    controllers.add(controller);
    return controller.get();
  }

  /**
   * An empty shown score, so only the stored scores compete.
   */
  private MainActivity start(String deviceId) {
    return start(deviceId, "");
  }

  /* Starts the game screen, its best score view already showing the given score when settings load */
  private MainActivity start(String deviceId, String shownScore) {
    // The activity takes its device id from ANDROID_ID, so this picks which deviceIDs document it
    // loads or creates.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, deviceId);
    // Only create() runs at first, so the layout exists to take the text before the rest of the
    // lifecycle goes on.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    controllers.add(controller);
    ((TextView) controller.get().findViewById(R.id.best_score)).setText(shownScore);
    controller.start().postCreate(null).resume().visible();
    // Runs the callbacks posted during startup, so the returned activity already has its settings
    // applied.
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void click(Activity activity, int id) {
    assertTrue(activity.findViewById(id).performClick());
  }

  /**
   * Returns the whole private file level_file as text, which tests expect to be a best-score line
   * such as Master 1 word(s) 3 seconds.
   */
  private static String levelFile(Activity activity) throws Exception {
    try (FileInputStream in = activity.openFileInput("level_file")) {
      return new String(in.readAllBytes());
    }
  }

  /**
   * An empty view gives an empty list, since "".split("\n") would give one empty word.
   */
  private static List<String> words(MainActivity main) {
    String list = main.word_list.getText().toString();
    return list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split("\n"));
  }

  /* Types a word on the krazy keyboard: the key at position i gives char_array[i] */
  private static void type(MainActivity main, String word) {
    for (char letter : word.toCharArray()) {
      // If char_array[3] is "a", typing a clicks letters[3]; a letter missing from the keyboard
      // gives index -1 and an ArrayIndexOutOfBoundsException.
      main.letters[Arrays.asList(main.char_array).indexOf(String.valueOf(letter))].performClick();
    }
  }

  /* Plays one round of the current settings, taking about the given seconds */
  private static void playRound(MainActivity main, int seconds) {
    click(main, R.id.start_timer_button);
    // In these tests the recorded time ends one second above the idled seconds: 4 gives 5 sec., 1
    // gives 2.
    idle(seconds);
    finishRound(main);
  }

  private static void finishRound(MainActivity main) {
    // Ending relies on done removing each typed word from the list; without that the loop would
    // keep typing the same first word.
    while (!words(main).isEmpty()) {
      type(main, words(main).get(0));
      click(main, R.id.done_button);
    }
  }

  /* Opens the settings from the menu, lets change set them, and saves */
  private void saveSettings(MainActivity main, Consumer<SettingsActivity> change) {
    shadowOf(main).clickMenuItem(R.id.action_settings);
    // The started Intent is fed by hand to a new SettingsActivity, and its result goes back
    // through receiveResult, the way onActivityResult gets it on a device.
    Intent opened = shadowOf(main).getNextStartedActivity();
    SettingsActivity settings = launch(SettingsActivity.class, opened);
    change.accept(settings);
    click(settings, R.id.save_button);
    shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    // Lets the saved settings reach the device document before the test reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog shownDialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static void press(AlertDialog dialog, int button) {
    // Idles so that work the button posts, such as the next dialog, runs before the test looks.
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /**
   * Prefs set before start are copied into the new device's document, Word length (never set)
   * arrives as 0, and numbers come back as Long. Level 1 with Number of words 1 appears in the
   * level file as Intermediate 2 word(s), so the stored word count is one below the count dealt.
   */
  @Test
  public void aNewDeviceGetsItsDocumentFromTheSharedPreferences() throws Exception {
    prefs().edit().putInt("Level", 1).putInt("Number of words", 1).putBoolean("Order important", true).commit();
    MainActivity main = start("new-device");

    Map<String, Object> doc = read(device("new-device"));
    assertEquals("", doc.get("Best score"));
    assertEquals(1L, doc.get("Level"));
    assertEquals(1L, doc.get("Number of words"));
    assertEquals(0L, doc.get("Word length"));
    assertEquals(true, doc.get("Order important"));
    assertEquals("new-device", doc.get("DeviceID"));
    assertEquals("180 seconds", text(main, R.id.time_left));
    assertTrue(levelFile(main).startsWith("Intermediate 2 word(s) "));
  }

  @Test
  public void aKnownDeviceTakesItsDocumentsSettingsAndFollowsTheLeaderboard() {
    // The document's values differ from the empty prefs, so prefs matching them after start show
    // that the document was copied in.
    knownDevice("known-device", "Master 4 word(s) 100 seconds", 3, 3, 2);
    leaderboard(20, 30);
    MainActivity main = start("known-device");

    assertEquals("Master 4 word(s) 100 seconds", text(main, R.id.best_score));
    assertEquals("180 seconds", text(main, R.id.time_left));
    assertEquals("Master 4 word(s) 100 seconds", prefs().getString("Best score", ""));
    assertEquals(3, prefs().getInt("Level", 0));
    assertEquals(3, prefs().getInt("Number of words", 0));
    assertEquals(2, prefs().getInt("Word length", 0));
    assertTrue(prefs().getBoolean("Order important", false));
    // allScores mirrors the leaderboard; rewriting it and idling below shows the activity keeps
    // listening for changes instead of reading once.
    assertEquals(Arrays.asList(20L, 30L), main.allScores);

    leaderboard(10, 20, 30);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(10L, 20L, 30L), main.allScores);
  }

  /**
   * The lower seconds win: the 9-second document yields to the shown 5 and is overwritten, the
   * empty one takes the shown score, and the 3-second one replaces the shown score both on screen
   * and in prefs.
   */
  @Test
  public void aScoreShownWhenTheSettingsLoadMeetsTheDocumentsAndTheLowerWins() {
    String shown = "Beginner 1 word(s) 5 seconds";
    knownDevice("slower-doc", "Beginner 1 word(s) 9 seconds", 0, 0, 0);
    knownDevice("unscored-doc", "", 0, 0, 0);
    knownDevice("faster-doc", "Beginner 1 word(s) 3 seconds", 0, 0, 0);

    assertEquals(shown, text(start("slower-doc", shown), R.id.best_score));
    assertEquals(shown, read(device("slower-doc")).get("Best score"));
    start("unscored-doc", shown);
    assertEquals(shown, read(device("unscored-doc")).get("Best score"));
    assertEquals("Beginner 1 word(s) 3 seconds", text(start("faster-doc", shown), R.id.best_score));
    assertEquals("Beginner 1 word(s) 3 seconds", prefs().getString("Best score", ""));
  }

  @Test
  public void withoutATokenTheGameStartsOfflineOnTheLastSessionsSettings() {
    // Without an installation token the activity falls back to the prefs: 2 and 1 there give 360
    // seconds and, below, 3 words of 6 letters.
    FirebaseInstallations.setOffline(true);
    prefs().edit().putInt("Number of words", 2).putInt("Word length", 1).commit();
    MainActivity main = start("offline-device");

    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.firebase_unavailable) + " "));
    // Offline, no device document gets created.
    assertNull(read(device("offline-device")));
    // Saving unchanged settings offline still applies the prefs and leaves them as they were.
    saveSettings(main, settings -> { });
    assertEquals("360 seconds", text(main, R.id.time_left));
    assertEquals(2, prefs().getInt("Number of words", 0));

    click(main, R.id.start_timer_button);
    assertEquals(3, words(main).size());
    assertEquals(6, words(main).get(0).length());
    finishRound(main);
    playRound(main, 1); // a second round, with no level file written
    assertEquals(main.getString(R.string.congrats), message(shownDialog()));
  }

  /**
   * Index 4 deals 5 words and index 5 gives 10 letters, and the HashSet size proves all 5 differ.
   * After 3 seconds the clock reads 597, so the round started at 600.
   */
  @Test
  public void startingARoundDealsDistinctWordsLocksSettingsAndCountsDown() {
    prefs().edit().putInt("Number of words", 4).putInt("Word length", 5).commit();
    MainActivity main = start("round-device");
    click(main, R.id.start_timer_button);

    List<String> words = words(main);
    assertEquals(5, new HashSet<>(words).size());
    for (String word : words) {
      assertTrue(word.matches("[a-z]{10}"));
    }
    assertEquals(View.VISIBLE, main.findViewById(R.id.keyboard_layout).getVisibility());
    assertFalse(main.findViewById(R.id.start_timer_button).isEnabled());
    idle(3);
    assertEquals("597 seconds", text(main, R.id.time_left));

    // While a round runs, settings can open but not be saved.
    shadowOf(main).clickMenuItem(R.id.action_settings);
    SettingsActivity settings = launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    assertFalse(settings.findViewById(R.id.save_button).isEnabled());
  }

  @Test
  public void theKeysTypeScrambledLettersAndDeleteRemovesThem() {
    MainActivity main = start("keys-device");
    click(main, R.id.start_timer_button);
    String[] scrambled = main.char_array;

    main.letters[0].performClick();
    main.letters[1].performClick();
    assertEquals(scrambled[0] + scrambled[1], main.typed_word.getText().toString());
    // The pressed key dims to half alpha (0x80) while untouched keys stay fully opaque (0xFF).
    assertEquals(0x80, main.letters[0].getImageAlpha());
    assertEquals(0xFF, main.letters[2].getImageAlpha());
    click(main, R.id.delete);
    assertEquals(scrambled[0], main.typed_word.getText().toString());
    // A long press on delete clears the whole typed word.
    assertTrue(main.findViewById(R.id.delete).performLongClick());
    assertEquals("", main.typed_word.getText().toString());

    // From a hardware keyboard: letters are scrambled the same way, 'C' is backspace
    main.typed_word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    main.typed_word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
    // KEYCODE_A gave char_array[0] and B gave char_array[1], the same mapping as keys 0 and 1 on
    // screen.
    assertEquals(scrambled[0] + scrambled[1], main.typed_word.getText().toString());
    // META_SHIFT_ON makes this a capital C; the small letters a and b above were typed as letters.
    main.typed_word.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
        KeyEvent.META_SHIFT_ON));
    assertEquals(scrambled[0], main.typed_word.getText().toString());
    // Anything but a small letter is refused
    main.typed_word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
    assertEquals(scrambled[0], main.typed_word.getText().toString());
  }

  @Test
  public void withOrderImportantOnlyTheExactWordSolvesIt() {
    prefs().edit().putInt("Number of words", 1).putBoolean("Order important", true).commit();
    MainActivity main = start("order-device");
    click(main, R.id.start_timer_button);
    String first = words(main).get(0);
    String reversed = new StringBuilder(first).reverse().toString();
    // A palindrome reversed is the same word, so the wrong-order check is skipped for it; the long
    // press clears the reversed attempt before the right word is typed.
    if (!reversed.equals(first)) {
      type(main, reversed);
      assertFalse(main.done_button.isEnabled());
      main.del.performLongClick();
    }
    type(main, first);
    assertTrue(main.done_button.isEnabled());
  }

  /**
   * Number of words index 1 deals two words; the first typed backwards shows in order, enables
   * done, and done leaves only the second, words.subList(1, 2).
   */
  @Test
  public void withoutOrderAnAnagramIsShownInOrderAndDoneRemovesTheWord() {
    prefs().edit().putInt("Number of words", 1).commit();
    MainActivity main = start("anagram-device");
    click(main, R.id.start_timer_button);
    List<String> words = words(main);

    type(main, new StringBuilder(words.get(0)).reverse().toString());
    assertEquals(words.get(0), main.typed_word.getText().toString());
    assertTrue(main.done_button.isEnabled());
    main.done_button.performClick();
    assertEquals(words.subList(1, 2), words(main));
  }

  /**
   * Defaults (Beginner, one word) with 4 idled seconds record 5 seconds; screen, level file and
   * device document take that line and the leaderboard becomes [5].
   */
  @Test
  public void finishingTheListRecordsTheBestScoreWhichOnlyAFasterRoundImproves() throws Exception {
    MainActivity main = start("score-device");
    playRound(main, 4);

    String best = "Beginner 1 word(s) 5 seconds";
    assertEquals("5 sec.", text(main, R.id.elapsed_time));
    assertEquals(main.getString(R.string.congrats), message(shownDialog()));
    assertEquals(best, text(main, R.id.best_score));
    assertEquals(best, levelFile(main));
    assertEquals(best, read(device("score-device")).get("Best score"));
    assertEquals(Arrays.asList(5L), read(device("initial")).get("Best score"));
    assertEquals(View.INVISIBLE, main.findViewById(R.id.keyboard_layout).getVisibility());
    assertTrue(main.findViewById(R.id.start_timer_button).isEnabled());

    // A slower 10-second round changes neither the best score nor the leaderboard.
    playRound(main, 9);
    assertEquals("10 sec.", text(main, R.id.elapsed_time));
    assertEquals(best, text(main, R.id.best_score));
    assertEquals(best, read(device("score-device")).get("Best score"));
    assertEquals(Arrays.asList(5L), read(device("initial")).get("Best score"));

    // A 2-second round improves the best: screen and document change, and 2 is stored ahead of 5,
    // keeping the list ascending.
    playRound(main, 1);
    assertEquals(main.getString(R.string.congrats_improved), message(shownDialog()));
    assertEquals("Beginner 1 word(s) 2 seconds", text(main, R.id.best_score));
    assertEquals("Beginner 1 word(s) 2 seconds", read(device("score-device")).get("Best score"));
    assertEquals(Arrays.asList(2L, 5L), read(device("initial")).get("Best score"));
  }

  /**
   * Defaults give 120 seconds: after 109 the clock shows 11 in red, and 12 more pass the limit,
   * ending the round with the out-of-time dialog and the clock back at 120.
   */
  @Test
  public void runningOutOfTimeEndsTheRound() {
    MainActivity main = start("late-device");
    click(main, R.id.start_timer_button);
    idle(109);
    assertEquals("11 seconds", text(main, R.id.time_left));
    assertEquals(Color.RED, ((TextView) main.findViewById(R.id.time_left)).getCurrentTextColor());

    idle(12);
    assertEquals(main.getString(R.string.out_of_time), message(shownDialog()));
    assertEquals("", main.word_list.getText().toString());
    assertFalse(main.typed_word.isEnabled());
    assertEquals(View.INVISIBLE, main.findViewById(R.id.keyboard_layout).getVisibility());
    assertTrue(main.findViewById(R.id.start_timer_button).isEnabled());
    assertEquals("120 seconds", text(main, R.id.time_left));
  }

  @Test
  public void resetRestoresTheIdleScreenAndQuitCloses() {
    MainActivity main = start("reset-device");
    click(main, R.id.start_timer_button);
    idle(5);
    click(main, R.id.reset_button);

    assertEquals("", main.word_list.getText().toString());
    assertEquals(View.INVISIBLE, main.findViewById(R.id.keyboard_layout).getVisibility());
    assertTrue(main.findViewById(R.id.start_timer_button).isEnabled());
    assertFalse(main.findViewById(R.id.reset_button).isEnabled());
    // Idling again with no change to the clock shows reset also stopped the countdown.
    idle(5);
    assertEquals("120 seconds", text(main, R.id.time_left));

    click(main, R.id.start_timer_button);
    // Quit during a running round finishes the activity.
    click(main, R.id.quit_button);
    assertTrue(main.isFinishing());
  }

  @Test
  public void settingsOpenWithTheCurrentValuesAndOnlySaveAppliesThem() {
    prefs().edit().putInt("Level", 2).putInt("Word length", 3).putBoolean("Order important", true).commit();
    MainActivity main = start("settings-device");

    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent opened = shadowOf(main).getNextStartedActivity();
    SettingsActivity settings = launch(SettingsActivity.class, opened);
    // Spinner positions equal the stored values; Number of words was never set, so it sits at
    // position 0.
    assertEquals(2, ((Spinner) settings.findViewById(R.id.level_list)).getSelectedItemPosition());
    assertEquals(0, ((Spinner) settings.findViewById(R.id.num_words)).getSelectedItemPosition());
    assertEquals(3, ((Spinner) settings.findViewById(R.id.word_length)).getSelectedItemPosition());
    assertTrue(((CheckBox) settings.findViewById(R.id.order_important)).isChecked());
    click(settings, R.id.cancel_button);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    // Cancel sends no data, so the clock keeps the 60 seconds of the stored settings.
    shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
    assertEquals("60 seconds", text(main, R.id.time_left));

    // The same Intent opens a fresh SettingsActivity.
    settings = launch(SettingsActivity.class, opened);
    ((Spinner) settings.findViewById(R.id.level_list)).setSelection(1);
    ((Spinner) settings.findViewById(R.id.num_words)).setSelection(2);
    ((CheckBox) settings.findViewById(R.id.order_important)).setChecked(false);
    click(settings, R.id.save_button);
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();

    // Level 1, words index 2 and length index 3 give 270 seconds and 3 words of 8 letters; the
    // unchanged word length 3 still reaches the document along with the changed fields.
    assertEquals("270 seconds", text(main, R.id.time_left));
    assertEquals(1, prefs().getInt("Level", 0));
    assertEquals(2, prefs().getInt("Number of words", 0));
    assertFalse(prefs().getBoolean("Order important", true));
    Map<String, Object> doc = read(device("settings-device"));
    assertEquals(1L, doc.get("Level"));
    assertEquals(2L, doc.get("Number of words"));
    assertEquals(3L, doc.get("Word length"));
    assertEquals(false, doc.get("Order important"));
    click(main, R.id.start_timer_button);
    assertEquals(3, words(main).size());
    assertEquals(8, words(main).get(0).length());
  }

  @Test
  public void aRoundOnAHigherLevelCongratulatesTheAdvance() throws Exception {
    MainActivity main = start("advance-device");
    // Raising the level from the default to Master (index 3) makes the next result count as an
    // advance; 2 idled seconds record 3.
    saveSettings(main, settings -> ((Spinner) settings.findViewById(R.id.level_list)).setSelection(3));

    playRound(main, 2);
    assertEquals(main.getString(R.string.congrats_advanced), message(shownDialog()));
    assertEquals("Master 1 word(s) 3 seconds", text(main, R.id.best_score));
    assertEquals("Master 1 word(s) 3 seconds", levelFile(main));
  }

  /**
   * After the alert comes an offer dialog whose positive press leaves isPurchased false. Ticking
   * don't-show and pressing negative sets SHOW_REMOVE_ADS false, after which the offer no longer
   * appears.
   */
  @Test
  public void afterAnAlertTheRemoveAdsOfferStaysUnpaidAndCanBeTurnedOff() {
    MainActivity main = start("ads-device");
    playRound(main, 1);
    AlertDialog alert = shownDialog();
    press(alert, AlertDialog.BUTTON_POSITIVE);
    AlertDialog offer = shownDialog();
    assertNotEquals(alert, offer);

    press(offer, AlertDialog.BUTTON_POSITIVE);
    assertFalse(offer.isShowing());
    assertFalse(main.isPurchased);

    playRound(main, 1);
    press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
    // The first offer object shows again, so the dialog is reshown rather than rebuilt each round.
    assertTrue(offer.isShowing());
    ((CheckBox) offer.findViewById(R.id.dont_show_ads)).setChecked(true);
    press(offer, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(offer.isShowing());
    assertFalse(prefs().getBoolean("SHOW_REMOVE_ADS", true));

    playRound(main, 1);
    press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(offer.isShowing());
  }

  /**
   * With no owned purchase nothing is toasted; once ad_free is owned, a fresh start turns on
   * isPurchased, toasts the rank (9 seconds is 2nd of 5, 9, 20) and leaves the purchase
   * acknowledged.
   */
  @Test
  public void onlyAnOwnedPurchaseTurnsOnPaidModeWithTheRank() {
    knownDevice("paid-device", "Beginner 1 word(s) 9 seconds", 0, 0, 0);
    leaderboard(5, 9, 20);

    MainActivity unpaid = start("paid-device");
    assertFalse(unpaid.isPurchased);
    assertNull(ShadowToast.getLatestToast());

    BillingClient.setOwnedPurchases("ad_free");
    MainActivity paid = start("paid-device");
    assertTrue(paid.isPurchased);
    assertEquals(paid.getString(R.string.rank) + "2 out of 3", ShadowToast.getTextOfLatestToast());
    assertTrue(BillingClient.newBuilder(paid).build().queryPurchases(BillingClient.SkuType.INAPP)
        .getPurchasesList().get(0).isAcknowledged());
  }
}
