/*
 * Country picker screen that lists names with flags, lets the user filter by typed prefix or jump
 * via a touchable side index, and returns the tapped dialing code. onCreate builds the adapter and
 * index from the intent's parallel "country_names"/"country_codes" arrays, falling back to the
 * CountryCodes table when names are missing or empty. The touch listener and
 * SideIndexGestureListener both write the shared sideIndexX/sideIndexY, then call displayListItem
 * to scroll the list. Each keystroke in the search box swaps in a freshly built CountryAdapter.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.dialer.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Country picker that returns the chosen dialing code under COUNTRY_CODE_KEY with RESULT_OK and
 * then finishes. The list and the side index come from the intent extras or from CountryCodes,
 * but the search filter always uses the full CountryCodes table.
 */
public class CountrySelectionActivity extends Activity {
    public final static String COUNTRY_CODE_KEY = "CountryCode";
    /**
     * Static, so it is shared by every instance; onCreate sets it to true and the first onPreDraw
     * clears it, so the side index is loaded once per creation.
     */
    public static boolean drawSideIndex = true;
    /**
     * Last touch position on the side index, written by the touch listener and nudged by onScroll;
     * displayListItem reads only the Y value.
     */
    private static float sideIndexX, sideIndexY;
    private ListView countryList;
    private EditText inputSearch;
    private GestureDetector sideIndexGestureDetector;
    private CustomLinearLayout sideIndex = null;

    private ViewTreeObserver vto = null;
    private RelativeLayout mainWindow = null;
    /**
     * Each entry is read by displayListItem as {label String at [0], list position at [1]}.
     */
    private ArrayList<Object[]> indexList = null;
    private TextView scrollChar = null;
    private CountryAdapter adapter;
    /**
     * Parallel arrays from the intent: codes[i] must exist for every names[i], because
     * setupCountryAdapter indexes codes by names' positions.
     */
    private String[] names, codes;
    private int[] flags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawSideIndex = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_selection);

        mainWindow = findViewById(R.id.main_window);
        sideIndex = findViewById(R.id.side_index);
        scrollChar = findViewById(R.id.scroll_text);
        inputSearch = findViewById(R.id.country_search_edittext);
        countryList = findViewById(R.id.country_list);
        names = getIntent().getStringArrayExtra("country_names");
        codes = getIntent().getStringArrayExtra("country_codes");
        setupCountryAdapter();
        countryList.setAdapter(adapter);

        // Built from the same source the adapter uses, so index positions line up with the
        // unfiltered list.
        ArrayList<String> indexCountryNames = new ArrayList<>(Arrays.asList(names == null || names.length == 0 ? CountryCodes.countryNames : names));
        indexList = sideIndex.createIndex(indexCountryNames);

        vto = mainWindow.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // onPreDraw fires before every frame; the static flag limits the index loading to
                // the first pass, and returning true lets each draw go ahead.
                if (drawSideIndex) {
                    drawSideIndex = false;

                    ArrayList<String> indexCountryNames = new ArrayList<>(Arrays.asList(names == null || names.length == 0 ? CountryCodes.countryNames : names));
                    ArrayList<Object[]> indexList = sideIndex.createIndex(indexCountryNames);
                    sideIndex.loadSideIndex(indexList);
                    scrollChar.setVisibility(View.INVISIBLE);
                }

                return true;
            }
        });

        sideIndexGestureDetector = new GestureDetector(this, new SideIndexGestureListener());

        sideIndex.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stored before the action checks so displayListItem sees this event's position.
                sideIndexX = event.getX();
                sideIndexY = event.getY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                }

                // Runs for down, move and up alike, so a single tap already jumps the list.
                displayListItem();

                if (event.getAction() == MotionEvent.ACTION_UP)
                    scrollChar.setVisibility(View.INVISIBLE);

                // Because SideIndexGestureListener.onDown returns true, the detector reports the
                // down as handled, which keeps later move events coming to this view.
                return sideIndexGestureDetector.onTouchEvent(event);
            }
        });

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Reads from the adapter currently set on the list, so after filtering the
                // position maps into the search adapter, and the value is the dialing code, not
                // the name.
                data.putExtra(COUNTRY_CODE_KEY, (String) countryList.getAdapter().getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });


        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                int textlength = inputSearch.getText().length();
                // The side index is hidden while any text is typed and shown again once the box is
                // empty.
                if (textlength > 0) {
                    sideIndex.setVisibility(View.GONE);
                } else if (textlength == 0) {
                    sideIndex.setVisibility(View.VISIBLE);
                }

                ArrayList<String> tempCountryNamesArrayList = new ArrayList<>();
                ArrayList<Integer> tempFlagResourceArrayList = new ArrayList<>();
                ArrayList<String> tempCountryDialingCodesArrayList = new ArrayList<>();

                tempCountryNamesArrayList.clear();
                tempFlagResourceArrayList.clear();
                tempCountryDialingCodesArrayList.clear();

                // Case-insensitive prefix match on the full CountryCodes table: with text "ge", a
                // name is kept when its first two characters equal "ge" ignoring case; names
                // shorter than the text are skipped. Empty text compares "" with "" and keeps
                // every name.
                for (int i = 0; i < CountryCodes.countryNames.length; i++) {
                    if (textlength <= CountryCodes.countryNames[i].length()) {
                        CharSequence first2Letters = CountryCodes.countryNames[i].subSequence(0, textlength);
                        if (inputSearch.getText().toString().equalsIgnoreCase((String) first2Letters)) {
                            tempCountryNamesArrayList.add(CountryCodes.countryNames[i]);
                            tempFlagResourceArrayList.add(CountryCodes.countryFlags[i]);
                            tempCountryDialingCodesArrayList.add(CountryCodes.countryDialingCodes[i]);
                        }
                    }
                }

                // A new adapter per keystroke replaces whatever the list held, including the
                // intent-based one from onCreate.
                CountryAdapter tempSearchAdapter = new CountryAdapter(tempCountryNamesArrayList,
                        tempFlagResourceArrayList,
                        tempCountryDialingCodesArrayList);
                countryList.setAdapter(tempSearchAdapter);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });


    }

    /**
     * With intent names, each flag is looked up from the code at the same index, giving three
     * arrays of names.length; otherwise the CountryCodes arrays are used directly.
     */
    private void setupCountryAdapter() {
        if (names == null || names.length == 0) {
            adapter = new CountryAdapter(CountryCodes.countryNames, CountryCodes.countryFlags, CountryCodes.countryDialingCodes);
        } else {
            flags = new int[names.length];
            for (int i = 0; i < names.length; i++)
                flags[i] = CountryCodes.getCountryFlagFromCountryDialingCode(codes[i]);
            adapter = new CountryAdapter(names, flags, codes);
        }
    }

    /**
     * Maps sideIndexY to an index entry by equal slices of the side index height. Example: height
     * 520 px and 26 entries give 20 px each; Y = 105 gives entry 5, Y past the bottom clamps to
     * 25, and Y = -25 gives -1, clamped to 0. Shows the entry's label and scrolls the list to its
     * stored position.
     */
    public void displayListItem() {
        // compute number of pixels for every side index item
        if (indexList.size() <= 0) return;
        double pixelPerIndexItem = (double) sideIndex.getHeight()
                / indexList.size();
        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
        if (itemPosition >= indexList.size()) {
            itemPosition = indexList.size() - 1;
            Log.d("itemPosition converted", "" + itemPosition);
        }

        if (itemPosition < 0) {
            Log.d("itemPosition converted", "" + 0);
            itemPosition = 0;
        }

        Log.d("Index Item Position", "" + itemPosition);

        Object[] item = indexList.get(itemPosition);
        String indexItem = (String) item[0];
        scrollChar.setVisibility(View.VISIBLE);
        scrollChar.setText(indexItem);
        // Parsed from toString, so the stored position may be an Integer or a numeric String.
        int localitemPosition = Integer.parseInt(item[1].toString());

        if (localitemPosition < 0)
            localitemPosition = 0;

        countryList.setSelection(localitemPosition);

    }

    /**
     * onDown must return true for GestureDetector to go on reporting scrolls.
     */
    private class SideIndexGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // The distance is the previous position minus the current one, so subtracting moves
            // the stored point to where the finger now is.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // Negative coordinates, from dragging above or left of the view, leave the list where
            // it is.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }

            if (e1.getAction() == MotionEvent.ACTION_UP
                    || e2.getAction() == MotionEvent.ACTION_UP)
                scrollChar.setVisibility(View.INVISIBLE);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * Cached row subviews, stored as the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView countryNameTextView;
        public ImageView countryFlagImageView;
    }

    /**
     * Three parallel arrays indexed by list position; getItem yields the dialing code, which is
     * what the click handler returns.
     */
    private class CountryAdapter extends BaseAdapter {
        private String[] countryNames, countryDialingCodes;
        private int[] countryImageResources;

        public CountryAdapter(String[] countryNames, int[] countryImageResources, String[] countryDialingCodes) {
            this.countryNames = countryNames;
            this.countryImageResources = countryImageResources;
            this.countryDialingCodes = countryDialingCodes;
        }

        /**
         * Copies the lists into arrays sized from each list but loops over the names list, so all
         * three must have equal lengths.
         */
        public CountryAdapter(ArrayList<String> countryNamesArrayList,
                              ArrayList<Integer> countryImageResourcesArrayList,
                              ArrayList<String> countryDialingCodesArrayList) {
            this.countryNames = new String[countryNamesArrayList.size()];
            this.countryImageResources = new int[countryImageResourcesArrayList.size()];
            this.countryDialingCodes = new String[countryDialingCodesArrayList.size()];

            for (int i = 0; i < countryNamesArrayList.size(); i++) {
                this.countryNames[i] = countryNamesArrayList.get(i);
                this.countryImageResources[i] = countryImageResourcesArrayList.get(i);
                this.countryDialingCodes[i] = countryDialingCodesArrayList.get(i);
            }
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public String getItem(int position) {
            return countryDialingCodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Inflates only when the ListView offers no recycled row; otherwise the holder from
            // the tag is reused and only text and image change.
            if (convertView == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(R.layout.country_list_row_layout, null);

                holder = new ViewHolder();
                holder.countryNameTextView = v.findViewById(R.id.country_name_textview);
                holder.countryFlagImageView = v.findViewById(R.id.country_flag_imageview);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            String countryName = countryNames[position];
            holder.countryNameTextView.setText(countryName);

            int countryImageResource = countryImageResources[position];
            holder.countryFlagImageView.setImageResource(countryImageResource);

            return v;
        }
    }

}
