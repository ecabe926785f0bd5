/*
 * Lets the user edit game settings passed in as intent extras and hands them back as a result.
 * onCreate fills three spinners from array resources and preselects them, and sets the checkbox,
 * from the "Level", "Number of words", "Word length" and "Order important" extras. Save returns
 * the current positions and checkbox state under the same keys with RESULT_OK; Cancel just
 * finishes. One listener class is shared by all three spinners and recomputes base_time from the
 * level and the number of words.
 */
package com.bratatia.krazykeyboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingsActivity extends Activity {
	
	/**
	 * Per-word time factors chosen by Level spinner position: 0 beginner (2000 * 60), 1
	 * intermediate, 2 expert, 3 master.
	 */
	private static final int INTERMEDIATE_TIME = 1500 * 60;
	private static final int EXPERT_TIME = 1000 * 60;
	private static final int MASTER_TIME = 750 * 60;
	private static final int BEGINNER_TIME = 2000 * 60;
	private static final String ENABLE_SETTINGS = "ENABLE_SETTINGS";
	private static final String FSLEVEL = "Level";
	private static final String FSNUMWORDS = "Number of words";
	private static final String FSWORDLEN = "Word length";
	private static final String FSORDER = "Order important";
	
	String[] languages = { "English", "French"};
	Spinner level_spinner;
	ArrayAdapter<CharSequence> level_adapter;
	Spinner word_length_spinner;
	ArrayAdapter<CharSequence> word_length_adapter;
	Spinner num_words_spinner;
	ArrayAdapter<CharSequence> num_words_adapter;
	CheckBox order_important;
	Button cancel_button, save_button;
	/**
	 * Holds the beginner factor until the first selection callback overwrites it.
	 */
	int base_time = BEGINNER_TIME;
	/**
	 * Holds the parsed value of the selected number-of-words entry, filled in by the spinner
	 * listener.
	 */
	Integer tmp_int;
    ArrayAdapter<CharSequence> lang_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		Bundle extras = getIntent().getExtras();
        
	    //Initializing Level spinner  // Colors the dropdown lists
	    level_spinner = findViewById(R.id.level_list);  
	    // The listener reads both num_words_spinner and level_spinner, so both fields must be set
	    // before any selection callback runs.
	    level_spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
	    level_adapter = ArrayAdapter.createFromResource(this, R.array.level_array, android.R.layout.simple_spinner_item);
	    level_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    level_spinner.setAdapter(level_adapter);
	    level_spinner.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
	    // Bundle.getInt returns 0 for a missing key, so an absent extra selects the first entry.
	    level_spinner.setSelection(extras.getInt(FSLEVEL));

	    //Initializing number of words spinner
	    num_words_spinner = findViewById(R.id.num_words);  
	    num_words_spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
	    num_words_adapter = ArrayAdapter.createFromResource(this, R.array.num_words_array, android.R.layout.simple_spinner_item);
	    num_words_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    num_words_spinner.setAdapter(num_words_adapter);
	    num_words_spinner.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
	    num_words_spinner.setSelection(extras.getInt(FSNUMWORDS));

	    //Initializing word length spinner
	    word_length_spinner = findViewById(R.id.word_length);  
	    word_length_spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
	    word_length_adapter = ArrayAdapter.createFromResource(this, R.array.word_length_array, android.R.layout.simple_spinner_item);
	    word_length_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    word_length_spinner.setAdapter(word_length_adapter);
	    word_length_spinner.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
	    word_length_spinner.setSelection(extras.getInt(FSWORDLEN));
	    
	    order_important = findViewById(R.id.order_important);
	    order_important.setChecked(extras.getBoolean(FSORDER));

        cancel_button = findViewById(R.id.cancel_button);  
        // No result is set here, so the caller gets the default cancelled result.
        cancel_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Quit the activity and discard any unsaved changes
            	finish();
            }
        });
        
        save_button = findViewById(R.id.save_button);  
        save_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Return the selected settings in the result intent and finish
            	Intent returnIntent = new Intent();
    			// Spinner positions, not the displayed values, are returned, matching how the
    			// extras were read in, so the caller can send them back unchanged next time.
    			returnIntent.putExtra(FSLEVEL, level_spinner.getSelectedItemPosition());
    			returnIntent.putExtra(FSNUMWORDS, num_words_spinner.getSelectedItemPosition());
    			returnIntent.putExtra(FSWORDLEN, word_length_spinner.getSelectedItemPosition());
    			returnIntent.putExtra(FSORDER, order_important.isChecked());
    			setResult(Activity.RESULT_OK,returnIntent);
               	finish();
            }
        });
        
  	// Bundle.getBoolean returns false for a missing key, so Save stays disabled unless the caller
  	// passes true.
  	if (extras.getBoolean(ENABLE_SETTINGS)) {
        	save_button.setEnabled(true);
        } else {
        	save_button.setEnabled(false);
        }
  	
	}
	
    /**
     * Ignores which spinner fired and recomputes base_time from the current selections of both the
     * level and number-of-words spinners.
     */
    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Parses the selected number-of-words entry as an integer; a non-numeric entry in that
			// array would throw NumberFormatException here.
			tmp_int = Integer.valueOf((String) num_words_spinner.getSelectedItem());
			
			// For example, 5 words at position 1 gives 5 * 90000 = 450000; a position outside 0..3
			// leaves base_time unchanged.
			if (level_spinner.getSelectedItemPosition() == 0) {
				base_time = tmp_int * BEGINNER_TIME;
			}
			if (level_spinner.getSelectedItemPosition() == 1) {
				base_time = tmp_int * INTERMEDIATE_TIME;
			}	
			if (level_spinner.getSelectedItemPosition() == 2) {
				base_time = tmp_int * EXPERT_TIME;
			}	
			if (level_spinner.getSelectedItemPosition() == 3) {
				base_time = tmp_int * MASTER_TIME;
			}	
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    	
    }
    

}
