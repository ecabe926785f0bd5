/*
 * Runs a timed word-typing game on a scrambled on-screen keyboard. Start fills word_list with
 * random letter strings. Each key tap is remapped through the shuffled char_array by the
 * TextWatcher on typed_word. Done removes a matched word and, once the list is empty, scores the
 * round against the level file and the stored best time. Settings and the best score come from a
 * per-device Firestore document keyed by ANDROID_ID, fall back to SharedPreferences when Firebase
 * can't be reached, and are edited in SettingsActivity; billing runs between onResume and onStop
 * to detect the ad-free purchase, and an interstitial follows each result dialog.
 */
package com.bratatia.krazykeyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Serves as the click handler for all 26 letter keys and the delete key, as the long-press handler
 * on delete, and as the listener for purchase updates from the billing client.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener,
    View.OnClickListener, View.OnLongClickListener {
  private static final String TAG = "KrazyKeyboard";
  /**
   * Seconds shown as time used before any round has finished. get_level also treats a stored level
   * line that contains this value between spaces as having no real score.
   */
  private static final String BASE_TIME_USED = "120";
  /**
   * Intent extra key telling SettingsActivity whether changes are allowed; the value is false
   * while a round is running.
   */
  private static final String ENABLE_SETTINGS = "ENABLE_SETTINGS";
  /**
   * Milliseconds allowed per word at each level. calculateTimeRemaining multiplies one of these by
   * the word count, so 3 words at Expert give 60000 * 3 = 180000 ms.
   */
  private static final int BEGINNER_TIME = 120000;
  private static final int INTERMEDIATE_TIME = 90000;
  private static final int EXPERT_TIME = 60000;
  private static final int MASTER_TIME = 45000;
  /**
   * Request code that onActivityResult matches to recognise the result from SettingsActivity.
   */
  private static final int LAUNCH_SECOND_ACTIVITY = 1;
  /**
   * These names serve both as Firestore field names and as SharedPreferences keys, so the offline
   * fallback reads back exactly the names that getSettings writes.
   */
  private static final String FSDEVICEID      = "DeviceID";      // Firestore field names
  private static final String FSBESTSCORE     = "Best score";
  private static final String FSLEVEL         = "Level";
  private static final String FSNUMWORDS      = "Number of words";
  private static final String FSWORDLEN       = "Word length";
  private static final String FSORDER         = "Order important";
  private static final String SHOW_REMOVE_ADS = "SHOW_REMOVE_ADS"; // shared_prefs key name
  /**
   * getSettings compares the start of the exception's localized message with this text to decide
   * whether to create the device document instead of falling back to offline settings.
   */
  private static final String PERMISSION_DENIED = "PERMISSION_DENIED"; // Firebase error status text
  private RelativeLayout keyboard_layout;
  private AcknowledgePurchaseResponseListener myAcknowledgePurchaseResponseListener;
  private BillingClient mBillingClient;
  /**
   * Details of the single in-app product. They are built into flowParams once the product query
   * succeeds, and the remove-ads Yes button needs them before it can launch the purchase flow.
   */
  private SkuDetails skuDetails;
  private FirebaseFirestore db = FirebaseFirestore.getInstance();
  /**
   * Device identifier, used as the Firestore document id and also stored in the document's
   * DeviceID field.
   */
  private String androidID = "";
  /**
   * This device's best time in seconds, as text. It stays empty until a best score is known, and
   * showRelativeRanking is only called once it is non-empty.
   */
  private String myScore = "";
  /**
   * Static so that the static showInterstitial can reach it; a new instance is created in each
   * onStart.
   */
  private static InterstitialAd mInterstitialAd;
  EditText word_list, typed_word;
  Button quit_button, reset_button, start_timer_button, done_button;
  static String word;
  Resources res;
  Activity activity;
  private SharedPreferences sharedPref;
  public SharedPreferences.Editor editor;
  /**
   * Letters written to the screen for each key, indexed by alphabet position. The array is
   * shuffled in place at creation and at every round start, so tapping the key for letter i
   * produces char_array[i].
   */
  String[] char_array = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n",
      "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
  /**
   * Letter-to-index map, filled from char_array while it is still in alphabetical order.
   */
  Hashtable char_t;
  CountDownTimer timer;
  TextView time_left, words_prompt, best_score, best_score_prompt,
      elapsed_time, elapsed_time_prompt;
  /**
   * time_until_done holds the milliseconds left at the last timer tick, index is a scratch indexOf
   * result, and user_level_index is -1 to 3, taken from the level file.
   */
  int time_until_done, index, user_level_index;
  /**
   * The settings fields are indexes into these two arrays, not the values themselves; for example
   * num_words_val 2 selects 3 words and word_length_val 0 selects 5 letters.
   */
  String[] num_words_array = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
  String[] word_length_array = {"5", "6", "7", "8", "9", "10"};
  /**
   * text_str mirrors what the player has typed after remapping, and the TextWatcher treats it as
   * the source of truth for typed_word.
   */
  static String list_text, language, level_data, text_str = "", time_used = BASE_TIME_USED;
  AlertDialog.Builder builder;
  /**
   * One result dialog shared by every outcome; its OK button shows the interstitial.
   */
  static android.app.AlertDialog alert;
  private static android.app.AlertDialog removeAdsDialog;
  Integer tmp_int;
  FirebaseCrashlytics crashlytics;
  /**
   * base_time is the round length in milliseconds, set by calculateTimeRemaining. saved_best_time
   * and saved_num_words come from the level file, and my_rank is recomputed on every ranking.
   */
  int num_words, base_time = BEGINNER_TIME, language_val = 0, num_words_val = 0,
      level_val = 0, word_length_val = 0, my_rank = 1, saved_best_time, saved_num_words, total_players;
  /**
   * Ascending list of best times in seconds, as Long values, from the shared initial document. It
   * stays null until the first snapshot carries the field.
   */
  ArrayList allScores = null;

  ImageButton[] letters = new ImageButton[26];
  ImageButton del;

  /**
   * Set once a result message has been picked for a finished round, so that only one
   * congratulation is shown and onFinish can tell the round was already handled.
   */
  boolean msgShown = false;
  /**
   * Passed to SettingsActivity; it is false from Start until the round ends, is reset or runs out
   * of time.
   */
  boolean enableSettings = true;
  boolean order_important_val = false;
  /**
   * Stays true until the first plain success. Until then the improved-time check is skipped, and
   * get_level reads the best time from the file rather than from the screen.
   */
  boolean firstPass = true;
  boolean isPurchased = false;
  /**
   * Reflects the outcome of the most recent Firebase call or event; a first-ever best score is
   * only uploaded while this is true.
   */
  boolean isConnected = false;
  private String[] productID = new String[]{
      "ad_free"
  };
  /**
   * The shared scores document, plus the device document. The device reference stays null until
   * the installation token succeeds, and the update methods return early while it is null.
   */
  private DocumentReference mInitialDocRef = null;
  private DocumentReference mDevIDDocRef = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.krazykeyboard);
    // Crashlytics log entries are written from the failure paths below and from level-file
    // parsing.
    crashlytics = FirebaseCrashlytics.getInstance();

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    activity = this;
    // ANDROID_ID is the key of this device's Firestore document.
    androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
      }
    });

    words_prompt = findViewById(R.id.words_prompt);

    // Must be assigned before listenScoreChanges runs, because that method attaches its listener
    // to this reference.
    mInitialDocRef = db.collection("deviceIDs").document("initial");

    // Private preferences file holding the offline copy of the settings and best score, plus the
    // remove-ads choice.
    sharedPref = getSharedPreferences(
        "KrazyKeyboard settings", Context.MODE_PRIVATE);
    editor = sharedPref.edit();
    /* Listen for score changes */
    listenScoreChanges();
    // A forced token refresh whose outcome picks the mode. On failure the settings come from the
    // preferences and mDevIDDocRef stays null. On success the device reference is built and
    // getSettings fetches the stored values.
    FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        /* Firebase unavailable so use settings from last session */
        isConnected = false;
        Log.e(TAG, "Listen failed.", task.getException());
        Toast.makeText(MainActivity.this, getText(R.string.firebase_unavailable)
            + " " + Objects.requireNonNull(task.getException()).getLocalizedMessage(), Toast.LENGTH_LONG).show();
        /* Init to previous settings (fallback) */
        level_val = sharedPref.getInt(FSLEVEL, 0);
        num_words_val = sharedPref.getInt(FSNUMWORDS, 0);
        word_length_val = sharedPref.getInt(FSWORDLEN, 0);
        order_important_val = sharedPref.getBoolean(FSORDER, false);
        crashlytics.log(Objects.requireNonNull(task.getException().getMessage()));
        return;
      }
      isConnected = true;
      /* Get id for this device */
      mDevIDDocRef = db.collection("deviceIDs").document(androidID);
      /* Get settings from Firebase */
      getSettings();
    });

    // Get the screen dimensions
    res = getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    int height_pixels = metrics.heightPixels;
    float scale = metrics.density;
    int width_pixels = metrics.widthPixels;
    float density = metrics.density;

    // The keyboard layout is only made visible by Start and is hidden again when the round ends.
    keyboard_layout = findViewById(R.id.keyboard_layout);
    // Set a click handler for each keyboard key
    letters[0] = keyboard_layout.findViewById(R.id.a);
    letters[0].setOnClickListener(this);
    letters[1] = keyboard_layout.findViewById(R.id.b);
    letters[1].setOnClickListener(this);
    letters[2] = keyboard_layout.findViewById(R.id.c);
    letters[2].setOnClickListener(this);
    letters[3] = keyboard_layout.findViewById(R.id.d);
    letters[3].setOnClickListener(this);
    letters[4] = keyboard_layout.findViewById(R.id.e);
    letters[4].setOnClickListener(this);
    letters[5] = keyboard_layout.findViewById(R.id.f);
    letters[5].setOnClickListener(this);
    letters[6] = keyboard_layout.findViewById(R.id.g);
    letters[6].setOnClickListener(this);
    letters[7] = keyboard_layout.findViewById(R.id.h);
    letters[7].setOnClickListener(this);
    letters[8] = keyboard_layout.findViewById(R.id.i);
    letters[8].setOnClickListener(this);
    letters[9] = keyboard_layout.findViewById(R.id.j);
    letters[9].setOnClickListener(this);
    letters[10] = keyboard_layout.findViewById(R.id.k);
    letters[10].setOnClickListener(this);
    letters[11] = keyboard_layout.findViewById(R.id.l);
    letters[11].setOnClickListener(this);
    letters[12] = keyboard_layout.findViewById(R.id.m);
    letters[12].setOnClickListener(this);
    letters[13] = keyboard_layout.findViewById(R.id.n);
    letters[13].setOnClickListener(this);
    letters[14] = keyboard_layout.findViewById(R.id.o);
    letters[14].setOnClickListener(this);
    letters[15] = keyboard_layout.findViewById(R.id.p);
    letters[15].setOnClickListener(this);
    letters[16] = keyboard_layout.findViewById(R.id.q);
    letters[16].setOnClickListener(this);
    letters[17] = keyboard_layout.findViewById(R.id.r);
    letters[17].setOnClickListener(this);
    letters[18] = keyboard_layout.findViewById(R.id.s);
    letters[18].setOnClickListener(this);
    letters[19] = keyboard_layout.findViewById(R.id.t);
    letters[19].setOnClickListener(this);
    letters[20] = keyboard_layout.findViewById(R.id.u);
    letters[20].setOnClickListener(this);
    letters[21] = keyboard_layout.findViewById(R.id.v);
    letters[21].setOnClickListener(this);
    letters[22] = keyboard_layout.findViewById(R.id.w);
    letters[22].setOnClickListener(this);
    letters[23] = keyboard_layout.findViewById(R.id.x);
    letters[23].setOnClickListener(this);
    letters[24] = keyboard_layout.findViewById(R.id.y);
    letters[24].setOnClickListener(this);
    letters[25] = keyboard_layout.findViewById(R.id.z);
    letters[25].setOnClickListener(this);
    // Tapping delete removes the last character, and a long press clears the field through
    // onLongClick.
    del = keyboard_layout.findViewById(R.id.delete);
    del.setOnClickListener(this);
    del.setOnLongClickListener(this);
    word_list = findViewById(R.id.word_list);
    typed_word = findViewById(R.id.typed_word);
    done_button = findViewById(R.id.done_button);
    // Done removes the typed word from the list; when the list becomes empty, it also scores the
    // round.
    done_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        list_text = word_list.getText().toString();
        // Finds the first occurrence of the typed word anywhere in the list text. A result of -1
        // leaves the list as it was.
        index = list_text.indexOf(typed_word.getText().toString());
        if (index != -1) {
          // Remove the word and its trailing newline
          list_text = list_text.substring(0, index)
              + list_text.substring(index + typed_word.getText().toString().length() + 1);
          word_list.setText(list_text);
          typed_word.setText("");
          text_str = "";
        }
        // An empty list means every word has been typed, so the round is over.
        if (list_text.equals("")) {
          // Cancelling stops further ticks and the out-of-time onFinish path; nulling the field
          // makes Reset and Quit skip their timer work.
          timer.cancel();
          timer = null;
          // Rounds the elapsed time up by one second. With base_time 120000 and 95000 ms left at
          // the last tick, (25000 + 1000) / 1000 gives 26.
          time_used = Integer.toString((base_time - time_until_done + 1000) / 1000);
          elapsed_time.setText(time_used + " sec.");
          msgShown = false;
          // Refreshes user_level_index, saved_num_words and saved_best_time from the level file
          // before the comparisons below use them.
          get_level();
          // The level recorded in the file is below the chosen level, or none is recorded (-1).
          // The new level line is then written and shown.
          if (user_level_index < level_val) {
            msgShown = true;
            alert.setMessage(getText(R.string.congrats_advanced));
            alert.show();
            set_level(res.getStringArray(R.array.level_array)[level_val]);
            best_score.setText(level_data);
          }
          // Compares whole seconds per word, using integer division on both sides. For example, 2
          // words taking 60000 ms give 60000 / 2000 = 30, which beats a saved 70 s over 2 words
          // (35).
          tmp_int = Integer.valueOf(num_words_array[num_words_val]);
          if (!msgShown && !firstPass && saved_num_words != 0 && // 0: no level file, so no time to beat
              (((base_time - time_until_done) / (tmp_int * 1000)) <
                  (saved_best_time / saved_num_words))) {
            /* New user's best time */
            msgShown = true;
            alert.setMessage(getText(R.string.congrats_improved));
            alert.show();
            set_level(res.getStringArray(R.array.level_array)[level_val]);
            best_score.setText(level_data);
            // The improved line becomes the stored best score, both locally and in Firestore.
            updateBestScore(best_score.getText().toString());
            typed_word.setText("");
            text_str = "";
            start_timer_button.setEnabled(true);
          }
          // Neither an advance nor an improvement was found, so this is a plain success.
          if (!msgShown) {
            /* User has solved the problems within the time limit */
            alert.setMessage(getText(R.string.congrats));
            alert.show();
            firstPass = false; // update best score when we get it
            // An empty stored best score means this device has none yet. The level line is
            // rewritten with time_used as token 3 and sent as the first best score, but only while
            // Firebase was last reachable.
            if (sharedPref.getString(FSBESTSCORE, "").equals("") && isConnected) {
              /* If this is user's first time through this level, (s)he gets the best score yet */
              set_level(res.getStringArray(R.array.level_array)[level_val]);
              // Assumes the five-token layout written by set_level; tokens 0 to 2 and token 4 are
              // kept, and token 3 is replaced.
              String[] score_array = level_data.split(" ");
              level_data = score_array[0] + " " + score_array[1] + " " +
                  score_array[2] + " " + time_used + " ";
              level_data += score_array[4];
              best_score.setText(level_data);
              updateBestScore(best_score.getText().toString());
            }
          }
          // Clears the round state and restores the pre-round screen, with settings enabled again
          // and all keys at full opacity.
          time_until_done = 0;
          msgShown = false;
          typed_word.setEnabled(false);
          done_button.setEnabled(false);
          keyboard_layout.setVisibility(View.INVISIBLE);
          setUIVisibility(View.VISIBLE);
          word_list.setText("");
          start_timer_button.setEnabled(true);
          reset_button.setEnabled(false);
          enableKeys();
          enableSettings = true;
          time_left.setTextColor(Color.BLACK);
        }
      }
    });

    // Translates every change to typed_word into text_str. A new lowercase letter is remapped
    // through char_array and text_str is written back, which fires this watcher again.
    typed_word.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        before += start; // the new letter's index: setText gives 0 + old length, a hardware key old length + 0
        // Text shorter than the configured word length can't be a whole word, so Done is switched
        // off.
        if (s.length() < Integer.parseInt(word_length_array[word_length_val]))
          done_button.setEnabled(false);

        // Covers the long-press clear and the reset paths, both of which empty the field.
        if (s.length() == 0) {
          text_str = "";
          return;
        }

        // No character was added: either a deletion or this watcher's own write-back, where before
        // equals the new length. text_str simply copies the field, which ends the recursion
        // started by setText below.
        if (s.length() <= before) {
          text_str = s.toString();
          return;
        }

        if (s.charAt(before) == 'C' || s.charAt(before) == 4) {
          // 'C' and CTRL-D (4) act as backspace
          if (text_str.length() > 0)
            text_str = text_str.substring(0, text_str.length() - 1);
          done_button.setEnabled(false);
          typed_word.setText(text_str);
          typed_word.setSelection(text_str.length());
          return;
        }

        // The tapped letter L becomes char_array[L - 'a']. If the shuffle put "q" first, for
        // instance, the a key types "q".
        if (String.valueOf(s.charAt(before)).matches("[a-z]+")) {
          text_str = text_str + char_array[s.charAt(before) - 'a'];
          typed_word.setText(text_str);
          // Moves the cursor to the end, bounded by the field's actual length.
          typed_word.setSelection(Math.min(typed_word.length(), text_str.length()));
          // In ordered mode only an exact match with the first line enables Done.
          if (order_important_val) {
            if (typed_word.getText().toString().equals(
                word_list.getText().toString().substring(0, // up to carriage return
                    word_list.getText().toString().indexOf("\n"))))
              done_button.setEnabled(true);
          } else {
            String word_to_cmp; // Current word to be typed
            // Handles the case where the list text holds no newline, comparing against the whole
            // text.
            if (word_list.getText().toString().indexOf("\n") == -1) {
              // We're down to the last word
              word_to_cmp = word_list.getText().toString();
            } else {
              word_to_cmp = word_list.getText().toString().substring(0, // up to carriage return
                  word_list.getText().toString().indexOf("\n"));
            }
            // isAnagram sorts the arrays it is given, so fresh copies from toCharArray are passed.
            // On a match the field is replaced by the word in list order, so that Done's indexOf
            // can find it.
            if (isAnagram(typed_word.getText().toString().toCharArray(), word_to_cmp.toCharArray())) {
               // Show the word in its correct order
               typed_word.setText(word_list.getText().toString().substring(0, // up to carriage return
                      word_list.getText().toString().indexOf("\n")));
               done_button.setEnabled(true);
            }
          }
        } else {
          // Anything else, such as digits or other capitals, is rejected by restoring the field to
          // text_str.
          typed_word.setText(text_str);
          typed_word.setSelection(text_str.length());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    start_timer_button = findViewById(R.id.start_timer_button);
    time_left = findViewById(R.id.time_left);
    best_score_prompt = findViewById(R.id.best_score_prompt);
    best_score = findViewById(R.id.best_score);
    elapsed_time = findViewById(R.id.elapsed_time);
    elapsed_time_prompt = findViewById(R.id.elapsed_time_prompt);
    reset_button = findViewById(R.id.reset_button);
    // Acts only while a round is running (timer not null). It returns to the start screen without
    // scoring and hides the elapsed time.
    reset_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (timer != null) {
          timer.cancel();
          timer = null;
          start_timer_button.setEnabled(true);
          typed_word.setText("");
          typed_word.setEnabled(false);
          reset_button.setEnabled(false);
          enableKeys();
          keyboard_layout.setVisibility(View.INVISIBLE);
          setUIVisibility(View.VISIBLE);
          elapsed_time_prompt.setVisibility(View.INVISIBLE);
          elapsed_time.setVisibility(View.INVISIBLE);
          word_list.setText("");
          enableSettings = true;
          // Shows the full allowance for the current settings again.
          time_left.setText(calculateTimeRemaining() / 1000 + " " + getString(R.string.seconds));
          time_left.setTextColor(Color.BLACK);
        }
      }
    });
    quit_button = findViewById(R.id.quit_button);
    quit_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancelling first keeps the timer callbacks from touching the views after the activity
        // finishes.
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        finish();
      }
    });
    // Starts a round: swaps the start controls for the keyboard, builds a new word list and starts
    // the countdown over base_time.
    start_timer_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        reset_button.setEnabled(true);
        typed_word.setEnabled(true);
        keyboard_layout = findViewById(R.id.keyboard_layout);
        keyboard_layout.setVisibility(View.VISIBLE);
        setUIVisibility(View.INVISIBLE);
        typed_word.setCursorVisible(true);
        word_list.setText("");
        typed_word.setText("");
        text_str = "";
        start_timer_button.setEnabled(false);
        enableSettings = false;
        // Arrays.asList is backed by the array, so this shuffles char_array itself, giving a new
        // key mapping each round.
        Collections.shuffle(Arrays.asList(char_array));
        num_words = Integer.parseInt(num_words_array[num_words_val]);
        // Draws again whenever the word is already contained in the list text, so no word repeats.
        // The list holds one word per line, each followed by a newline, which Done and the watcher
        // rely on.
        for (int i = 0; i < num_words; i++) {
          do {
            word = genRandomWord();
          } while (word_list.getText().toString().contains(word));
          word_list.setText(word_list.getText().toString() + word + "\n");
        }
        word_list.setSelection(0);
        // Counts down base_time in one-second ticks; Done, Reset and Quit all cancel it.
        timer = new CountDownTimer(base_time, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            time_left.setText(millisUntilFinished / 1000 + " "
                + getString(R.string.seconds));
            // The display turns red once 11000 ms or less remain.
            if (millisUntilFinished <= 11000)
              time_left.setTextColor(Color.RED);
            // Done reads this last tick value to compute time_used.
            time_until_done = (int) millisUntilFinished;
          }

          @Override
          public void onFinish() {

            // A result message was already chosen for this round, so the timeout is not reported.
            if (msgShown) {
              timer.cancel();
              timer = null;
            } else {
              // The out-of-time dialog and the reset are skipped when the activity is already
              // finishing.
              if (!isFinishing()) {
                alert.setMessage(getText(R.string.out_of_time));
                alert.show();
                word_list.setText("");
                typed_word.setText("");
                typed_word.setEnabled(false);
                keyboard_layout.setVisibility(View.INVISIBLE);
                setUIVisibility(View.VISIBLE);
                text_str = "";
                done_button.setEnabled(false);
                start_timer_button.setEnabled(true);
                enableSettings = true;
                reset_button.setEnabled(false);
                enableKeys();
                // Resets the display to the full allowance for the next round.
                time_left.setText(base_time / 1000 + " " + getString(R.string.seconds));
              }
            }
            time_left.setTextColor(Color.BLACK);
          }
        }.start();
      }
    });

    builder = new AlertDialog.Builder(this);
    // The OK button on every result dialog goes on to show the interstitial ad.
    builder.setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            showInterstitial();
          }
        }
    );
    alert = builder.create();

    /* Map each letter to its index */
    char_t = new Hashtable();
    for (int i = 0; i < char_array.length; i++) {
      char_t.put(char_array[i], i);
    }
    // Sets the first round's key mapping; Start reshuffles it for every later round.
    Collections.shuffle(Arrays.asList(char_array));
  }

  /**
   * Keeps allScores in step with the Best score array field of the shared initial document. An
   * error marks the app offline, and each successful event marks it online.
   */
  private void listenScoreChanges() {
    mInitialDocRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
      @Override
      public void onEvent(@Nullable DocumentSnapshot snapshot,
                          @Nullable FirebaseFirestoreException e) {
        if (e != null) {
          /* We have an error of some kind or another */
          isConnected = false;
          Log.w(TAG, "Listen failed.", e);
          return;
        }
        isConnected = true;
        // The source label is only used in the log message below.
        String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
            ? "Local" : "Server";

        if (snapshot != null && snapshot.exists()) {
          // The field is replaced only when the document has data; integers come back from
          // Firestore as Long values.
          if (snapshot.getData().size() != 0)
            allScores = (ArrayList) snapshot.getData().get(FSBESTSCORE);
        } else {
          Log.d(TAG, source + " data: null");
        }
      }
    });
  }

  /**
   * Reads the device document from the server only. On success it merges the best score, adopts
   * the stored settings and mirrors them into SharedPreferences. A missing document or a
   * permission-denied error creates one, and other failures fall back to the preferences.
   */
  private void getSettings() {
    mDevIDDocRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
      @Override
      public void onComplete(@NonNull Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
          DocumentSnapshot document = task.getResult();
          isConnected = true;
          if (document.exists()) {
            // No score on screen yet, so the stored score is adopted as it is.
            if (best_score.getText().toString().equals("")) {
              /* Offline or first time online - use score from Firebase */
              best_score.setText((String)document.get(FSBESTSCORE));
              if(!((String)document.get(FSBESTSCORE)).equals(""))
                myScore = String.valueOf(extractScore((String)document.get(FSBESTSCORE)));
            } else {
              /* Compare Firebase score to saved score - lowest score wins */
              if(((String)document.get(FSBESTSCORE)).equals("") ||
                  extractScore(best_score.getText().toString()) <
                  extractScore((String)document.get(FSBESTSCORE))) {
                // The lower number of seconds wins. A local 40 beats a stored 55, so the local
                // line is uploaded; an empty stored score also loses.
                updateBestScore(best_score.getText().toString());
                myScore = String.valueOf(extractScore(best_score.getText().toString()));
              } else {
                /* Use most recent score from Firebase */
                best_score.setText((String)document.get(FSBESTSCORE));
                if(!((String)document.get(FSBESTSCORE)).equals(""))
                  myScore = String.valueOf(extractScore((String)document.get(FSBESTSCORE)));
              }
            }
            // Firestore returns integers as Long, hence the cast through long before narrowing to
            // int.
            level_val = (int)((long)document.get(FSLEVEL));
            num_words_val = (int)((long)document.get(FSNUMWORDS));
            word_length_val = (int)((long)document.get(FSWORDLEN));
            order_important_val = (boolean)document.get(FSORDER);
            /* Update score, game mode */
            if(isPurchased && myScore.length() != 0) {
              // Ranking is only shown to purchasers who have a known score.
              showRelativeRanking();
            }
            // Mirrors the merged values into the preferences so the offline fallback starts from
            // them next time.
            editor.putString(FSBESTSCORE, best_score.getText().toString());
            editor.putInt(FSLEVEL, level_val);
            editor.putInt(FSNUMWORDS, num_words_val);
            editor.putInt(FSWORDLEN, word_length_val);
            editor.putBoolean(FSORDER, order_important_val);
            editor.commit();
            // Recomputes base_time from the new settings and shows it in seconds.
            time_left.setText(calculateTimeRemaining() / 1000 + " " + getString(R.string.seconds));
            /* Also, set best level text appropriately */
            if(get_level().equals(""))
              set_level(res.getStringArray(R.array.level_array)[level_val]);
          } else {
            // No document exists yet for this device, so one is seeded from the preferences.
            createUserDocument();
          }
        } else {
          // A permission-denied message is treated like a missing document.
          if(task.getException().getLocalizedMessage().startsWith(PERMISSION_DENIED)) {
            createUserDocument();
          } else {
            // Any other failure marks the app offline and reuses the values from the last session.
            isConnected = false;
            Log.e(TAG, "getSettings error" + task.getException());
            crashlytics.log(Objects.requireNonNull(task.getException().getMessage()));
            /* Use previous settings */
            level_val = sharedPref.getInt(FSLEVEL, 0);
            num_words_val = sharedPref.getInt(FSNUMWORDS, 0);
            word_length_val = sharedPref.getInt(FSWORDLEN, 0);
            order_important_val = sharedPref.getBoolean(FSORDER, false);
          }
        }
      }
    });
  }

  /**
   * Seeds a new device document from SharedPreferences, so settings made while offline carry over.
   * The values are applied to the fields and the screen before the asynchronous write, and write
   * failures are only logged.
   */
  private void createUserDocument() {
    Map<String, Object> deviceField = new HashMap<>();
    best_score.setText(sharedPref.getString(FSBESTSCORE, ""));
    deviceField.put(FSBESTSCORE, best_score.getText().toString());
    level_val = sharedPref.getInt(FSLEVEL, 0);
    deviceField.put(FSLEVEL, level_val);
    num_words_val = sharedPref.getInt(FSNUMWORDS, 0);
    deviceField.put(FSNUMWORDS, num_words_val);
    word_length_val = sharedPref.getInt(FSWORDLEN, 0);
    deviceField.put(FSWORDLEN, word_length_val);
    order_important_val = sharedPref.getBoolean(FSORDER, false);
    deviceField.put(FSORDER, order_important_val);
    // Stores the device identifier inside the document as well as using it as the document key.
    deviceField.put(FSDEVICEID, androidID);

    time_left.setText(calculateTimeRemaining() / 1000 + " " + getString(R.string.seconds));
    /* Also, check (and set) best level text appropriately */
    if(get_level().equals(""))
      set_level(res.getStringArray(R.array.level_array)[level_val]);
    // set replaces the whole document with these six fields.
    mDevIDDocRef.set(deviceField)
        .addOnSuccessListener(new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            Log.d(TAG, "DocumentSnapshot successfully written!");
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            Log.w(TAG, "Error writing document", e);
          }
        });
  }

  /**
   * Writes the four settings to the device document. The fields are set again only after Firestore
   * confirms the update, and a failure marks the app offline.
   */
  private void updateUserDocument(final int num_words, final int word_length, final boolean order, final int level) {
    if (mDevIDDocRef == null)
      return; // offline: the settings stay in the shared prefs
    mDevIDDocRef.update(FSNUMWORDS, num_words, FSWORDLEN, word_length, FSORDER, order, FSLEVEL, level)
        .addOnSuccessListener(aVoid -> {
          isConnected = true;
          num_words_val = num_words;
          word_length_val = word_length;
          order_important_val = order;
          level_val = level;
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            isConnected = false;
            Log.e(TAG, "updateUserDocument error: " + e.getMessage());
            crashlytics.log(Objects.requireNonNull(e.getMessage()));
          }
        });
  }

  /**
   * Replaces the entire Best score array in the shared document with the list given.
   */
  private void updateAllScores(ArrayList score_list) {
    mInitialDocRef.update(FSBESTSCORE, score_list)
        .addOnSuccessListener(aVoid -> isConnected = true)
        .addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        isConnected = false;
        Log.e(TAG, "updateAllScores error: " + e.getMessage());
        crashlytics.log(Objects.requireNonNull(e.getMessage()));
      }
    });

  }

  /**
   * Returns the fourth space-separated token of a score line as seconds, so "Expert 3 words 45
   * seconds" gives 45. It throws on a line with fewer tokens or a non-numeric fourth token.
   */
  private long extractScore(final String user_score) {
    String[] srcArray = user_score.split(" ");
    return Long.parseLong(srcArray[3]);
  }

  /**
   * Searches with a Long, matching the Long values that allScores holds.
   */
  private boolean scoreInList(final String user_score) {
    long score = extractScore(user_score);
    return allScores.contains(score);
  }

  /**
   * Saves the score line locally first. When a device reference exists, it uploads the line and,
   * once that succeeds, adds the line's seconds to the shared list if they are not already there.
   */
  private void updateBestScore(final String new_score) {
    editor.putString(FSBESTSCORE, new_score); // as getSettings does, so a later round only improves it
    editor.commit();
    if (mDevIDDocRef == null) {
      isConnected = false;
      Log.e(TAG, "updateBestScore error: mDevIDDocRef is null");
      crashlytics.log("updateBestScore error: mDevIDDocRef or best_score is null");
      return;
    }
    mDevIDDocRef.update(FSBESTSCORE, new_score)
        .addOnSuccessListener(aVoid -> {
          isConnected = true;
          /* Add the score to the shared list if it's not there yet */
          if (!scoreInList(new_score)) {
            // Sorting keeps the list ascending for the ranking count; the whole list is then
            // uploaded.
            allScores.add(extractScore(new_score));
            Collections.sort(allScores);
            updateAllScores(allScores);
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            isConnected = false;
            Log.e(TAG, "updateBestScore error: " + e.getMessage());
            crashlytics.log(Objects.requireNonNull(e.getMessage()));
          }
        });

  }

  /**
   * Restores full opacity on all 26 keys; onClick dims a key to 0x80 when it is tapped.
   */
  private void enableKeys() {
    for(int i = 0; i < 26; i++) {
      letters[i].setImageAlpha(0xFF);
    }
  }

  /**
   * Shows or hides the pre-round controls as one group. Callers pass INVISIBLE when the keyboard
   * appears and VISIBLE when it hides.
   */
  private void setUIVisibility(int visible) {
    start_timer_button.setVisibility(visible);
    best_score_prompt.setVisibility(visible);
    best_score.setVisibility(visible);
    elapsed_time_prompt.setVisibility(visible);
    elapsed_time.setVisibility(visible);
  }

  /**
   * Built when the product query succeeds; the remove-ads Yes button launches the purchase flow
   * with it.
   */
  BillingFlowParams flowParams;

  /**
   * Turns on paid mode for a completed purchase and shows the ranking if a score is known. Pending
   * purchases only get a toast, and any other state changes nothing.
   */
  private void handlePurchase(Purchase purchase) {
    // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      isPurchased = true;
      if(myScore.length() != 0) {
        showRelativeRanking();
      }

      // Acknowledge the purchase if it hasn't already been acknowledged.
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The outcome arrives at the listener that onResume creates.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, myAcknowledgePurchaseResponseListener);
      }
    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      Toast.makeText(MainActivity.this, getText(R.string.purchase_pending), Toast.LENGTH_LONG).show();
    }
  }

  // This listens for updates for ALL purchases done in your app, regardless if it was a normal purchase with the BillingFlowParams or one from queryPurchases
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // An OK result sends each purchase through handlePurchase. A cancel or an unknown code clears
    // isPurchased, and already-owned leaves it unchanged.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      // Process the result.
      for (Purchase purchase : purchases) {
        handlePurchase(purchase);
      }
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      isPurchased = false;
      Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      // No need to do anything
    } else {
      // Handle any other error codes.
      isPurchased = false;
      Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
    }
  }

  /**
   * Builds a new billing client on every resume and connects it; onStop ends the connection.
   */
  @Override
  protected void onResume() {
    super.onResume();
    myAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          isPurchased = true;
        }
      }
    };
    // Pending purchases are enabled so that handlePurchase can see the PENDING state.
    mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
    startGooglePlayConnection();
  }

  /**
   * Creates and loads the interstitial, then builds the remove-ads dialog. After each ad closes, a
   * new ad loads and the dialog appears unless the player opted out.
   */
  @Override
  protected void onStart() {
    super.onStart();
    mInterstitialAd = new InterstitialAd(this);
    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    mInterstitialAd.loadAd(new AdRequest.Builder().build());
    mInterstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        if (sharedPref.getBoolean(SHOW_REMOVE_ADS, true)) {
          // Prompt user to remove ad(s)
          removeAdsDialog.show();
        }
      }
    });
    // The dialog is built here so it exists before any ad can close and try to show it.
    createRemoveAdsDialog();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Close Google Play connection when the Activity stops
    mBillingClient.endConnection();
  }

  /**
   * Connects the billing client. On success it queries the single in-app product, rebuilds
   * flowParams and re-checks owned purchases; a disconnection retries by calling this method
   * again.
   */
  private void startGooglePlayConnection() {
    // Start the connection after initializing the billing client
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          List<String> skuList = new ArrayList<> ();
          // The query names only the first entry of productID.
          skuList.add(productID[0]);
          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
          params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
          mBillingClient.querySkuDetailsAsync(params.build(),
              new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                  isPurchased = false; // Paid mode stays off unless an owned purchase is found
                  // Process the result.
                  switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                      Toast.makeText(MainActivity.this, getText(R.string.service_timeout), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                      Toast.makeText(MainActivity.this, getText(R.string.feature_not_supported), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.OK:
                      skuDetails = skuDetailsList.get(0); // We should only have the "Remove Ads" item
                      // Set skuDetails to flowParams
                      flowParams = BillingFlowParams.newBuilder()
                          .setSkuDetails(skuDetails)
                          .build();
                      // Enable paid mode only for purchases the user actually owns
                      Purchase.PurchasesResult purchasesResult =
                          mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                      // Only a successful local query of owned in-app purchases can switch paid
                      // mode back on.
                      if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                          && purchasesResult.getPurchasesList() != null) {
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                          handlePurchase(purchase);
                        }
                      }
                      break;
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                      Toast.makeText(MainActivity.this, getText(R.string.service_disconnected), Toast.LENGTH_LONG).show();
                      // Try to restart the connection on the next request to
                      // Google Play by calling the startConnection() method.
                      startGooglePlayConnection();
                      break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                      Toast.makeText(MainActivity.this, getText(R.string.user_canceled), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                      Toast.makeText(MainActivity.this, getText(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                      Toast.makeText(MainActivity.this, getText(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                      Toast.makeText(MainActivity.this, getText(R.string.item_unavailable), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                      Toast.makeText(MainActivity.this, getText(R.string.developer_error), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.ERROR:
                      Toast.makeText(MainActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
                      break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                      isPurchased = true;
                      if(myScore.length() != 0) {
                        showRelativeRanking();
                      }
                      break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                      Toast.makeText(MainActivity.this, getText(R.string.item_not_owned), Toast.LENGTH_LONG).show();
                      break;
                  }
                }
              });
        }
      }
      @Override
      public void onBillingServiceDisconnected() {
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
        startGooglePlayConnection();
      }
    });
  }

  /**
   * Shows the ad if it has loaded; otherwise it only logs, so OK never waits for an ad to load.
   */
  public static void showInterstitial() {
    if (mInterstitialAd.isLoaded()) {
      mInterstitialAd.show();
    } else {
      Log.d("TAG", "The interstitial wasn't loaded yet.");
    }
  }

  /**
   * Builds a dialog that can't be cancelled. Yes launches the purchase flow with flowParams and
   * then shows the dialog again if the item is still not purchased and the player has not opted
   * out. No saves the checkbox state into SHOW_REMOVE_ADS.
   */
  private void createRemoveAdsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = this.getLayoutInflater();

    // Inflate the layout for the dialog; the dialog supplies the parent
    View dialogLayout = inflater.inflate(R.layout.remove_ads_layout, null);

    CheckBox dont_show_ads = dialogLayout.findViewById(R.id.dont_show_ads);

    builder.setView(dialogLayout)
        // Add action buttons
        .setCancelable(false)
        .setPositiveButton(getString(R.string.yes),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                crashlytics.log("mBillingClient: " + mBillingClient);
                // Needs flowParams from a successful product query and a connected billing client.
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
                int responseCode = billingResult.getResponseCode();
                switch (responseCode) {
                  case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    Toast.makeText(activity, getText(R.string.service_timeout), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    Toast.makeText(activity, getText(R.string.feature_not_supported), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.OK:
                    // The purchase result is delivered to onPurchasesUpdated()
                    return;
                  case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    Toast.makeText(activity, getText(R.string.service_disconnected), Toast.LENGTH_LONG).show();
                    startGooglePlayConnection();
                    break;
                  case BillingClient.BillingResponseCode.USER_CANCELED:
                    Toast.makeText(activity, getText(R.string.user_canceled), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    Toast.makeText(activity, getText(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    Toast.makeText(activity, getText(R.string.billing_unavailable), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    Toast.makeText(activity, getText(R.string.item_unavailable), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    Toast.makeText(activity, getText(R.string.developer_error), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.ERROR:
                    Toast.makeText(activity, getText(R.string.error), Toast.LENGTH_LONG).show();
                    break;
                  case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    isPurchased = true;
                    break;
                  case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    Toast.makeText(activity, getText(R.string.item_not_owned), Toast.LENGTH_LONG).show();
                    break;
                }
                // Offers the dialog again after any result that left the item unpurchased.
                if(!isPurchased && sharedPref.getBoolean(SHOW_REMOVE_ADS, true))
                  removeAdsDialog.show();
              }
        })
        .setNegativeButton(getString(R.string.no),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // A checked box stores false, which suppresses the dialog after every later ad.
                if (dont_show_ads.isChecked()) {
                  editor.putBoolean(SHOW_REMOVE_ADS, false);
                } else
                  editor.putBoolean(SHOW_REMOVE_ADS, true);
                editor.commit();
                dialog.cancel();
              }
            });
    removeAdsDialog = builder.create();
  }

  /**
   * Rank is one plus the number of shared scores strictly below myScore. With allScores [30, 45,
   * 60] and myScore 45, the toast reads rank 2 out of 3; equal scores share a rank.
   */
  private void showRelativeRanking() {
    my_rank = 1;
    for(int i = 0; i < allScores.size(); i++) {
      if((long)allScores.get(i) < Long.parseLong(myScore)) {
        my_rank++;
      }
    }
    Toast.makeText(activity, getString(R.string.rank) + my_rank + " " +
        getString(R.string.out_of) + " " + allScores.size(), Toast.LENGTH_LONG).show();
  }

  /**
   * Each key appends its own unmapped letter to the field's current text and dims itself; the
   * TextWatcher then swaps in the mapped letter. Delete removes the last character, which the
   * watcher copies into text_str.
   */
  @Override
  public void onClick(View view) {
    StringBuilder tmp_str1 = new StringBuilder(typed_word.getText());
    if (view == letters[0]) {
      tmp_str1.append("a");
      typed_word.setText(tmp_str1);
      letters[0].setImageAlpha(0x80);
    }
    if (view == letters[1]) {
      tmp_str1.append("b");
      typed_word.setText(tmp_str1);
      letters[1].setImageAlpha(0x80);
    }
    if (view == letters[2]) {
      tmp_str1.append("c");
      typed_word.setText(tmp_str1);
      letters[2].setImageAlpha(0x80);
    }
    if (view == letters[3]) {
      tmp_str1.append("d");
      typed_word.setText(tmp_str1);
      letters[3].setImageAlpha(0x80);
    }
    if (view == letters[4]) {
      tmp_str1.append("e");
      typed_word.setText(tmp_str1);
      letters[4].setImageAlpha(0x80);
    }
    if (view == letters[5]) {
      tmp_str1.append("f");
      typed_word.setText(tmp_str1);
      letters[5].setImageAlpha(0x80);
    }
    if (view == letters[6]) {
      tmp_str1.append("g");
      typed_word.setText(tmp_str1);
      letters[6].setImageAlpha(0x80);
    }
    if (view == letters[7]) {
      tmp_str1.append("h");
      typed_word.setText(tmp_str1);
      letters[7].setImageAlpha(0x80);
    }
    if (view == letters[8]) {
      tmp_str1.append("i");
      typed_word.setText(tmp_str1);
      letters[8].setImageAlpha(0x80);
    }
    if (view == letters[9]) {
      tmp_str1.append("j");
      typed_word.setText(tmp_str1);
      letters[9].setImageAlpha(0x80);
    }
    if (view == letters[10]) {
      tmp_str1.append("k");
      typed_word.setText(tmp_str1);
      letters[10].setImageAlpha(0x80);
    }
    if (view == letters[11]) {
      tmp_str1.append("l");
      typed_word.setText(tmp_str1);
      letters[11].setImageAlpha(0x80);
    }
    if (view == letters[12]) {
      tmp_str1.append("m");
      typed_word.setText(tmp_str1);
      letters[12].setImageAlpha(0x80);
    }
    if (view == letters[13]) {
      tmp_str1.append("n");
      typed_word.setText(tmp_str1);
      letters[13].setImageAlpha(0x80);
    }
    if (view == letters[14]) {
      tmp_str1.append("o");
      typed_word.setText(tmp_str1);
      letters[14].setImageAlpha(0x80);
    }
    if (view == letters[15]) {
      tmp_str1.append("p");
      typed_word.setText(tmp_str1);
      letters[15].setImageAlpha(0x80);
    }
    if (view == letters[16]) {
      tmp_str1.append("q");
      typed_word.setText(tmp_str1);
      letters[16].setImageAlpha(0x80);
    }
    if (view == letters[17]) {
      tmp_str1.append("r");
      typed_word.setText(tmp_str1);
      letters[17].setImageAlpha(0x80);
    }
    if (view == letters[18]) {
      tmp_str1.append("s");
      typed_word.setText(tmp_str1);
      letters[18].setImageAlpha(0x80);
    }
    if (view == letters[19]) {
      tmp_str1.append("t");
      typed_word.setText(tmp_str1);
      letters[19].setImageAlpha(0x80);
    }
    if (view == letters[20]) {
      tmp_str1.append("u");
      typed_word.setText(tmp_str1);
      letters[20].setImageAlpha(0x80);
    }
    if (view == letters[21]) {
      tmp_str1.append("v");
      typed_word.setText(tmp_str1);
      letters[21].setImageAlpha(0x80);
    }
    if (view == letters[22]) {
      tmp_str1.append("w");
      typed_word.setText(tmp_str1);
      letters[22].setImageAlpha(0x80);
    }
    if (view == letters[23]) {
      tmp_str1.append("x");
      typed_word.setText(tmp_str1);
      letters[23].setImageAlpha(0x80);
    }
    if (view == letters[24]) {
      tmp_str1.append("y");
      typed_word.setText(tmp_str1);
      letters[24].setImageAlpha(0x80);
    }
    if (view == letters[25]) {
      tmp_str1.append("z");
      typed_word.setText(tmp_str1);
      letters[25].setImageAlpha(0x80);
    }
    if (view == del) {
      // Does nothing on an empty field.
      if(tmp_str1.length() > 0)
        typed_word.setText(tmp_str1.deleteCharAt(tmp_str1.length() - 1));
    }
  }

  /**
   * Clearing the field triggers the watcher's empty-text case, which resets text_str. Returning
   * true consumes the press, so no click follows it.
   */
  @Override
  public boolean onLongClick(View view) {
    typed_word.setText("");
    return true;
  }

  /**
   * Sorts both arrays in place and compares them element by element, so "cab" and "abc" both
   * become "abc" and match. Callers must pass arrays they are willing to have reordered.
   */
  static boolean isAnagram(char[] actual_word, char[] test_word) {
    // Words of different lengths can't be anagrams
    if (actual_word.length != test_word.length)
      return false;

    Arrays.sort(actual_word);
    Arrays.sort(test_word);

    for (int i = 0; i < actual_word.length; i++) {
      if (actual_word[i] != test_word[i])
        return false;
    }
    return true;
  }

  /**
   * Sets base_time to the per-word allowance for level_val times the word count, and returns it. A
   * level_val outside 0 to 3 leaves base_time as it was.
   */
  private int calculateTimeRemaining() {
    tmp_int = Integer.valueOf(num_words_array[num_words_val]);
    if (level_val == 0)
      base_time = BEGINNER_TIME * tmp_int;
    if (level_val == 1)
      base_time = INTERMEDIATE_TIME * tmp_int;
    if (level_val == 2)
      base_time = EXPERT_TIME * tmp_int;
    if (level_val == 3)
      base_time = MASTER_TIME * tmp_int;
    return base_time;
  }

  /**
   * Builds a word of the configured length from letters chosen uniformly at random. Every draw
   * uses the whole array, so the shuffle order does not change the odds; word_length_val 0 gives 5
   * letters.
   */
  public String genRandomWord() {
    StringBuilder tmp_str = new StringBuilder();
    Random randomGenerator = new Random();
    int length_of_word = Integer.parseInt(word_length_array[word_length_val]);
    for (int i = 0; i < length_of_word; i++) {
      tmp_str.append(char_array[randomGenerator.nextInt(char_array.length)]);
    }
    return tmp_str.toString();
  }

  /**
   * Reads the level file and records the parsed word count, best time and level index. It returns
   * the file text unless that text holds the base time, and returns an empty string when the file
   * can't be opened or read.
   */
  public String get_level() {
    String tmp_list_text = "";
    FileInputStream fis;
    byte[] buffer;
    try {
      fis = openFileInput("level_file");
      // Sleeps in one-second steps until at least five bytes are available, then reads everything
      // that is available.
      while (fis.available() < 5) {
        Thread.sleep(1000);
      }
      buffer = new byte[fis.available()];
      fis.read(buffer);
    } catch (Exception e) {
      return tmp_list_text;
    }
    // Puts the level name into the current display language before parsing.
    String stored_level = translateUserLevel(new String(buffer));
    String level;
    index = stored_level.indexOf(" ");
    // A line with no space is taken as a bare level name with no timing data.
    if (index != -1) {
      /* Extract true level text */
      level = stored_level.substring(0, stored_level.indexOf(" "));
      // Extract number of words and time used
      String tmp = stored_level.substring(index + 1);     /* Skip over the level */
      index = tmp.indexOf(" ");
      crashlytics.log("tmp #1 = " + tmp + ", index = " + index);
      saved_num_words = Integer.parseInt(tmp.substring(0, index));
      tmp = tmp.substring(index + 1);                 /* Skip over the saved number of words */
      tmp = tmp.substring(tmp.indexOf(" ") + 1);               /* skip "words" */
      index = tmp.indexOf(" ");
      crashlytics.log("tmp #2 = " + tmp + ", index = " + index);
      // After the first pass, a best time already on screen takes precedence over the one in the
      // file.
      if(!firstPass && !best_score.getText().toString().equals("")) {
        saved_best_time = (int) extractScore(best_score.getText().toString());
      } else {
        saved_best_time = Integer.parseInt(tmp.substring(0, index));
      }
    } else {
      level = stored_level;
    }
    try {
      fis.close();
    } catch(Exception e) {
      alert.setMessage(getText(R.string.error_close_level_file));
      alert.show();
    }
    // Maps the level name to an index from -1 to 3; any other text leaves user_level_index
    // unchanged.
    if(level.equals(""))
      user_level_index = -1;
    if(level.equals("Beginner"))
      user_level_index = 0;
    if(level.equals("Intermediate"))
      user_level_index = 1;
    if(level.equals("Expert"))
      user_level_index = 2;
    if(level.equals("Master"))
      user_level_index = 3;

    // A line containing the base time is reported as empty, as if no score were stored.
    if (!stored_level.contains(" " + BASE_TIME_USED + " "))
      tmp_list_text = stored_level;
    return tmp_list_text;
  }

  /**
   * Rewrites the level name for the current display language. An English locale turns a leading
   * "Novice" into "Beginner", and any other locale turns a leading "Beginner" into "Novice",
   * rebuilding the line from tokens 1 and 3. A line being rewritten needs at least four tokens.
   */
  private String translateUserLevel(String stored_level) {
    String[] levels = stored_level.split(" ");
    String translated_level = stored_level;

    // Check if the user switched device language
    if (Locale.getDefault().getDisplayLanguage().equals("English")) {
      if (levels[0].equals("Novice"))
        translated_level = "Beginner" + " " + levels[1] + " words(s) " + levels[3] + " seconds";
    } else if (levels[0].equals("Beginner"))
      translated_level = "Novice" + " " + levels[1] + " mot(s) " + levels[3] + " secondes";

    return translated_level;
  }

  /**
   * Overwrites the level file with "<level> <word count> <words> <time_used> <seconds>" and keeps
   * that text in level_data for the score display. It updates user_level_index the same way
   * get_level does, and shows the shared alert if the write fails.
   */
  public void set_level(String level) {
    FileOutputStream fos;
    try {
      fos = openFileOutput("level_file", MODE_PRIVATE);
      level_data = level + " " + num_words_array[num_words_val] + " " + getString(R.string.words) +
          " " + time_used + " " + getString(R.string.seconds);
      fos.write(level_data.getBytes());
      fos.close();
    } catch (Exception e) {
      alert.setMessage(getText(R.string.error_open_level_file));
      alert.show();
    }
    if(level.equals(""))
      user_level_index = -1;
    if(level.equals("Beginner"))
      user_level_index = 0;
    if(level.equals("Intermediate"))
      user_level_index = 1;
    if(level.equals("Expert"))
      user_level_index = 2;
    if(level.equals("Master"))
      user_level_index = 3;
  }

  /**
   * Applies the values returned by SettingsActivity: each goes to its field and to
   * SharedPreferences, then to the device document when online, and the time display is
   * recalculated. Other request or result codes are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == LAUNCH_SECOND_ACTIVITY) {
      if (resultCode == Activity.RESULT_OK) {
        num_words_val = data.getExtras().getInt(FSNUMWORDS);
        editor.putInt(FSNUMWORDS, num_words_val);
        word_length_val = data.getExtras().getInt(FSWORDLEN);
        editor.putInt(FSWORDLEN, word_length_val);
        order_important_val = data.getExtras().getBoolean(FSORDER);
        editor.putBoolean(FSORDER, order_important_val);
        level_val = data.getExtras().getInt(FSLEVEL);
        editor.putInt(FSLEVEL, level_val);
        editor.commit();
        updateUserDocument(num_words_val, word_length_val, order_important_val, level_val);
        time_left.setText(calculateTimeRemaining() / 1000 + " " + getString(R.string.seconds));
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  /**
   * Opens SettingsActivity with the current settings and enableSettings, started for a result so
   * that onActivityResult receives the player's choices. Every item is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      Intent mIntent = new Intent(getApplicationContext(), SettingsActivity.class);
      mIntent.putExtra(ENABLE_SETTINGS, enableSettings);
      mIntent.putExtra(FSLEVEL, level_val);
      mIntent.putExtra(FSNUMWORDS, num_words_val);
      mIntent.putExtra(FSWORDLEN, word_length_val);
      mIntent.putExtra(FSORDER, order_important_val);
      startActivityForResult(mIntent, LAUNCH_SECOND_ACTIVITY);
    }
    return true;
  }
}
