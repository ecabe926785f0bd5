/*
 * Shows the app version and a ranked table of best scores, then opens MainActivity on any touch.
 * onCreate wires the touch listener, writes the version label, points at the "initial" document in
 * the "deviceIDs" Firestore collection and calls getRankings. That call reads the document
 * asynchronously, and its callback adds one row per score to the table on top of the layout's
 * existing rows, or shows a toast on failure.
 */
package com.bratatia.krazykeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;

public class SplashScreen extends AppCompatActivity implements View.OnTouchListener  {
	private static final String TAG = "KrazyKeyboard";  
	private TableLayout ranking_layout;
	private TableRow tr;
	private Context context;
	/**
	 * The Firestore instance is fetched when the activity object is constructed, before onCreate
	 * runs.
	 */
	private FirebaseFirestore db = FirebaseFirestore.getInstance();
	private DocumentReference mInitialDocRef = null;
	private static final String FSBESTSCORE = "Best score";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		context = getApplicationContext();
		
		RelativeLayout fragment_container = findViewById(R.id.fragment_container);
        // Touches anywhere on the container go to onTouch below.
        fragment_container.setOnTouchListener(this);

		tr = new TableRow(context);
		
		//Add version number
		TextView version_text = findViewById(R.id.version);
		version_text.setText(this.getString(R.string.version)+ " " + BuildConfig.VERSION_NAME);
		
		ranking_layout = findViewById(R.id.ranking_layout);
		mInitialDocRef = db.collection("deviceIDs").document("initial");
		getRankings();
		
	}


    /**
     * Reacts to a touch event by starting the main activity
     */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent = new Intent(context, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash screen from the back stack, so Back from MainActivity does
		// not return here.
		finish();
		return false;
	}

	private void getRankings() {
		mInitialDocRef.get()
				.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
					@Override
					public void onComplete(@NonNull Task<DocumentSnapshot> task) {
						if (task.isSuccessful()) {
							DocumentSnapshot document = task.getResult();
							// A document that does not exist leaves the table empty with no
							// message.
							if (document.exists()) {
								// The "Best score" field is cast to a list; if the field is
								// absent, get returns null and a toast is shown.
								ArrayList<?> score_list = (ArrayList<?>) document.get(FSBESTSCORE);
								if (score_list == null) {
									Toast.makeText(context, getText(R.string.rankings_list_error), Toast.LENGTH_LONG).show();
									return;
								}
								TableRow.LayoutParams score_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
								// Margins are in pixels and are shared by both cells of every row.
								score_params.setMargins(25, 10, 15, 5);										

					            // Rows are inserted at the top, so the last rank is added first
					            for (int j=(score_list.size()-1); j >= 0; j--) {
					            	
					    	    	TextView rank_view = new TextView(context);
					    	    	rank_view.setTextSize(20);
					    			rank_view.setGravity(2);
					    	    	rank_view.setText("#" + String.valueOf(j+1));
					    	    	rank_view.setTextColor(getResources().getColor(R.color.colorPrimary));
					    	    	
					    	    	TextView score_view = new TextView(context);
					    	    	score_view.setTextSize(20);
					    			score_view.setGravity(Gravity.RIGHT);
					    			// The list element is shown as-is with " sec." appended, so
					    			// its stored type only affects formatting.
					    			score_view.setText(score_list.get(j) + " sec.");
					    			score_view.setTextColor(getResources().getColor(R.color.colorPrimary));			                    
					                
					                TableRow row = new TableRow(context);
					                row.addView(rank_view, score_params);				                
					                row.addView(score_view, score_params);
					                
					                // Stretching column 1 lets the score column take the spare
					                // width; repeating it on every pass has no further effect.
					                ranking_layout.setColumnStretchable(1, true);
					                // Inserting at index 0 while iterating backwards yields
					                // ascending order: for [12, 15, 20], #3 is added first, then
					                // #2 above it, then #1 on top.
					                ranking_layout.addView(row, 0);
					            }
					            

							}
						} else {
							// Appends the exception's localized message directly after the error
							// text.
							Toast.makeText(context, getText(R.string.rankings_list_error) + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});


	}
	
}
